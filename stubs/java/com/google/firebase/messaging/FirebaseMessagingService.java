/*
 * Stand-in for Firebase Cloud Messaging's service (not served by the registry): the push host
 * hands each message to onMessageReceived. Here a test plays the push host.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
