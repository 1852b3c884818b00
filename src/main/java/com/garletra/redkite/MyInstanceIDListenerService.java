/*
 * On each Firebase token refresh, logs the new token and starts RegistrationIntentService; the
 * token is only logged here and not put into the intent.
 */
package com.garletra.redkite;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";


    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The service is started with a bare intent and no extras.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
