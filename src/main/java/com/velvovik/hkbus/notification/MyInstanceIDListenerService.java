/*
 * When Firebase reports a new instance-ID token, the code saves it in the app's shared
 * preferences. It then posts the token, the device UUID and the platform name to the server's
 * device-token endpoint. The preferences object is fetched in onTokenRefresh and kept in a field,
 * so sendRegistrationToServer relies on onTokenRefresh having run first.
 */
package com.velvovik.hkbus.notification;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.utilities.HttpPostRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private UserPreferences pref;

    @Override
    public void onTokenRefresh() {
        pref = ((MainApplication)getApplicationContext()).sharedPref;
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        pref.setGCMRegistrationID(refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", pref.getUUID());
        params.put("device_token", token);
        params.put("platform", "android");

        HttpPostRequest task = new HttpPostRequest(this, "https://hkbus.example/api/user/update_device_token", params);
        task.disableProgressBar();
        task.disableAsyncClient();
        // Both result callbacks are empty, so the outcome of the upload changes nothing; the token
        // is already saved in preferences before the request starts.
        task.setOnFinishListener(new HttpPostRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {

            }

            @Override
            public void onFailed(String result) {

            }
        });
        task.execute();
    }
}
