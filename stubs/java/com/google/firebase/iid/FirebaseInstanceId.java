// Stand-in for Firebase's FirebaseInstanceId (needs Google Play services): one random token per process.
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * The token is made locally from 32 random bytes as 64 hex digits, without contacting Firebase,
 * and is never null.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        token = sb.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
