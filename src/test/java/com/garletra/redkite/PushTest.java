/*
 * Tests of push handling. A RemoteMessage given to MyFirebaseMessagingService is posted on the
 * app's notification channel, and its tap intent targets LoadingNotification with the data fields
 * as extras. LoadingNotification then chooses a screen from those extras and the stored sign-in. A
 * token refresh starts RegistrationIntentService, which stores a token from the portal, and the
 * sign-in page's URL then carries that token.
 */
package com.garletra.redkite;

import static com.garletra.redkite.Portal.await;
import static com.garletra.redkite.Portal.nextStarted;
import static com.garletra.redkite.Portal.settings;
import static com.garletra.redkite.Portal.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private NotificationManager notifications;

    @Before
    public void startPortal() throws Exception {
        Portal.start();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void push(String title, String body, String... data) {
        Map<String, String> fields = new HashMap<>();
        // Data comes as key, value pairs; an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            fields.put(data[i], data[i + 1]);
        }
        // A new service is set up for each push.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(fields, title, body));
    }

    private Intent tapIntent(int id) {
        Notification posted = shadowOf(notifications).getNotification(id);
        assertNotNull("notification " + id, posted);
        // The saved intent is the one the notification's PendingIntent would send when tapped.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageBecomesANotificationThatOpensItsItem() {
        push("New message", "Trip letter", "noteid", "41", "sender", "office");
        assertNotNull(notifications.getNotificationChannel("Red Kite"));
        // The test expects a notification for note 41 under id 241; the homework push is expected
        // under id 509, and the note with a non-numeric id under id 1.
        Notification posted = shadowOf(notifications).getNotification(241);
        assertEquals("Red Kite", posted.getChannelId());
        assertEquals("New message", shadowOf(posted).getContentTitle().toString());
        Intent tap = tapIntent(241);
        assertEquals(LoadingNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals("41", tap.getStringExtra("noteid"));
        assertEquals("office", tap.getStringExtra("sender"));
        // The message body is carried to the tap intent as the alert extra.
        assertEquals("Trip letter", tap.getStringExtra("alert"));

        push("Homework set", "Essay", "homeworkid", "9");
        assertEquals("9", tapIntent(509).getStringExtra("homeworkid"));

        push("Note", "Odd id", "noteid", "a1b2");
        assertEquals("a1b2", tapIntent(1).getStringExtra("noteid"));

        // A push with no title and no body posts nothing, so three notifications remain.
        push(null, null, "noteid", "42");
        assertEquals(3, shadowOf(notifications).size());
    }

    private static Intent tap(String... extras) {
        // setup() runs the activity with the given extras, and the screen it starts next is
        // returned.
        Robolectric.buildActivity(LoadingNotification.class, Portal.intent(LoadingNotification.class, extras)).setup();
        return nextStarted();
    }

    @Test
    public void aTapOpensTheItemWhenSignedIn() {
        // With no email or session stored, a tap leads to sign-in instead of the item.
        assertEquals(LoginActivity.class.getName(), tap("noteid", "41").getComponent().getClassName());

        settings().setEmail("sam.staff@school.example");
        settings().setSession("session-1");
        // Once signed in, a noteid opens NotificationsActivity with edit_id, a homeworkid opens
        // HomeworkActivity, and an alert alone opens SplashActivity.
        Intent note = tap("noteid", "41", "alert", "Trip letter");
        assertEquals(NotificationsActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("41", note.getStringExtra("edit_id"));
        Intent homework = tap("homeworkid", "9");
        assertEquals(HomeworkActivity.class.getName(), homework.getComponent().getClassName());
        assertEquals("9", homework.getStringExtra("homeworkid"));
        assertEquals(SplashActivity.class.getName(), tap("alert", "Hello").getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenRegistersTheDeviceAndTheSignInPageCarriesItsToken() throws Exception {
        settings().setLastUserID("S100");
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The token arrives from a portal reply, so the test waits until it is stored.
        await(() -> !settings().c4Token().isEmpty());
        String c4token = settings().c4Token();
        assertNotEquals("", c4token);

        WebView page = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.webView_DetailView);
        // The sign-in page is loaded with the stored token appended as the c4token parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("login_process.cfm?l=1&c4token=" + c4token));

        settings().setLastUserID("");
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        settle();
        assertEquals(c4token, settings().c4Token());
    }
}
