/*
 * Handles incoming Firebase Cloud Messaging messages. Every data key/value is copied into a
 * Bundle. When the message also has a notification part, a system notification is posted whose tap
 * opens LoadingNotification with those extras. The notification id comes from the "noteid" or
 * "homeworkid" data value, so a later message with the same id replaces the earlier notification.
 * On Android O and later the app's channel is created first if it does not exist yet.
 */
package com.garletra.redkite;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garletra.redkite.data.UserSettings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived remoteMessage" + remoteMessage.toString());

        // Used both for the extras loop and for the id lookups below.
        Map<String, String> data = remoteMessage.getData();

        Bundle extras = new Bundle();

        // Each data pair becomes a string extra, so LoadingNotification receives the same payload
        // the server sent.
        if (remoteMessage.getData().size() > 0) {
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {

                extras.putString(entry.getKey(), entry.getValue());

                Log.d(TAG, "MSG " + entry.getKey() + entry.getValue());

            }
        }

        // Messages that carry only data stop after the copy and post nothing.
        if (remoteMessage.getNotification() != null) {
            String strTitle = remoteMessage.getNotification().getTitle();
            String strMsg = remoteMessage.getNotification().getBody();


            // homeworkid is checked after noteid, so it wins when both are present. Worked ids
            // after the +200 in sendNotification: noteid "7" gives 207, homeworkid "12" gives 312
            // and then 512, neither gives 200. A non-numeric homeworkid throws here, outside the
            // try in sendNotification.
            String notificationID = "0";

            if (data.containsKey("noteid")) {
                notificationID = data.get("noteid");
            }

            if (data.containsKey("homeworkid")) {
                notificationID = String.valueOf(Integer.parseInt(data.get("homeworkid")) + 300);
            }

            // the id of the notification is the noteid, or the homeworkid offset by 300 (default 0)

            extras.putString("alert", strMsg);

            // The body is also put in the extras under "alert", replacing any data value with that
            // key.
            sendNotification(strTitle, strMsg, extras, notificationID);
        }
    }

    /**
     * Create and show a simple notification containing the received message.
     */
    private void sendNotification(String title, String message, Bundle data, String noteID) {

        // A noteID that does not parse as an int, such as a non-numeric noteid, falls back to a
        // unique id from UserSettings instead of the 200 offset.
        int notificationID;

        try {
            notificationID = 200 + Integer.parseInt(noteID);
        } catch (NumberFormatException e) {
            notificationID = new UserSettings(getApplicationContext()).getUnqNotificationID();
        }

        // The copied extras ride on the intent, and the flags reuse an existing
        // LoadingNotification on top of its task rather than stacking a new one.
        Intent intent = new Intent(getApplicationContext(), LoadingNotification.class);
        intent.putExtras(data);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id doubles as the request code, so different ids get separate
        // PendingIntents; with FLAG_UPDATE_CURRENT a repeat of the same id updates the extras of
        // the existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id comes from the same string resource that createChannel uses. With
        // setAutoCancel(false), tapping the notification does not remove it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setAutoCancel(false)
                        .setSound(soundUri)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.BLUE, 3000, 3000)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // If we're devices supporting oreo or higher, we need a notification channel

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 (O); older versions ignore the channel id.
            createChannel(notificationManager);
        }

        Notification newNotification = notificationBuilder.build();

        // add some defaults
        newNotification.defaults |= Notification.DEFAULT_VIBRATE;
        // These default flags are OR-ed onto the built notification next to the explicit sound,
        // vibration pattern and light settings.
        newNotification.defaults |= Notification.DEFAULT_SOUND;
        newNotification.defaults |= Notification.DEFAULT_LIGHTS;

        // Posting with an id already showing replaces that notification instead of adding another.
        notificationManager.notify(notificationID, newNotification);
    }

    /**
     * The resource string serves as both channel id and visible name. A channel that already
     * exists is left as it is, so changes to these settings do not reach devices where it was
     * created earlier.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager) {
        String name = getString(R.string.default_notification_channel_id);
        String description = "Messages for Red Kite";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        if (notificationManager.getNotificationChannel(name) == null) {

            NotificationChannel mChannel = new NotificationChannel(name, name, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
