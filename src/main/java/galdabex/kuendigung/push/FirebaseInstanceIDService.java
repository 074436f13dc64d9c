/*
 * When Firebase issues a new instance-ID token, stores it in preferences through UserAddress and
 * then asks Api to upload it; the save comes first, and the upload call is given only the context,
 * not the token.
 */
package galdabex.kuendigung.push;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.UserAddress;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        //INFO: save to shared prefs and upload it
        UserAddress.setPushToken(this, token);
        Api.uploadPushToken(this);
    }
}
