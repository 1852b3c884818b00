/*
 * Stand-in for Firebase's instance-id service (not served by the registry): the push host calls
 * onTokenRefresh when this install's token changes. Here a test plays the push host.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
