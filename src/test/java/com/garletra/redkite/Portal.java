package com.garletra.redkite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garletra.redkite.data.UserSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import portal.PortalServer;

/** The tests' shared fixture: the portal stand-in, and the parts a page or the device would play. */
final class Portal {

    private Portal() {
    }

    static void start() throws Exception {
        PortalServer.start();
        // Set on every start, so no test inherits another test's value.
        System.setProperty(PortalServer.BIO_SETTING, "0");
    }

    static UserSettings settings() {
        // A new object on every call. Tests read and write the stored settings through it.
        return new UserSettings(RuntimeEnvironment.getApplication());
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Hands a URL that the page navigates to to the page's WebViewClient, as the WebView would. */
    static boolean navigate(WebView page, String url) {
        // Calls the client directly. A true return means the app handled the URL instead of
        // loading it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Signs in on the sign-in page as its user would, and leaves the home screen's start taken. */
    static void signIn(String username, String password) throws Exception {
        WebView page = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.webView_DetailView);
        // Posts the sign-in form to the URL the page loaded, then hands the portal's redirect back
        // to the page.
        navigate(page, submit(shadowOf(page).getLastLoadedUrl(), "username", username, "password", password));
        assertStarted(MainActivity.class);
    }

    /** An intent for the screen, carrying the extras given as name, value pairs. */
    static Intent intent(Class<?> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // An odd number of extras throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Awaits the next screen that the app starts, and checks that it is the one given. */
    static void assertStarted(Class<?> screen) throws Exception {
        assertEquals(screen.getName(), awaitStarted().getComponent().getClassName());
    }

    /** Awaits the next screen that the app starts. */
    static Intent awaitStarted() throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array, because the lambda cannot assign a local variable.
        await(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Idles the main looper until the condition holds, as the device would while a reply comes. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s of real time. After the loop, one last check either
        // passes or fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        assertTrue("timed out", condition.call());
    }

    /** Idles the main looper for a second of real time, long enough for a reply that changes nothing. */
    static void settle() throws Exception {
        // 50 × 20 ms is one second.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Posts a page's form as the page would, and answers where the portal sends the page next. */
    static String submit(String url, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only the values are URL-encoded, not the names. The first pair gets no "&".
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be read. getResponseCode sends
        // the request.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c.getHeaderField("Location");
    }
}
