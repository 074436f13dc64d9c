// Stand-in for Google Play services' Status: a status code, success when 0.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
