/*
 * Robolectric tests for the signed-in web screens. Each test builds a screen activity from an
 * intent carrying string extras, then checks the URL its web view last loaded, the cookies set for
 * the portal host and the pull-to-refresh behaviour. A session is stored in the shared settings
 * before every test, so each screen starts signed in. The helpers chain from building the activity
 * to reading what it loaded. The launch test instead touches the splash activity and inspects the
 * intent it starts next.
 */
package com.garletra.redkite;

import static com.garletra.redkite.Portal.awaitStarted;
import static com.garletra.redkite.Portal.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Base of every page URL the screens are expected to load; tests append each view's query, for
     * example PAGES + "?view=timetable".
     */
    private static final String PAGES = "https://portal.example/appv4/logged_in.cfm";

    @Before
    public void signedIn() {
        // Runs before each test so every screen sees a non-empty session; the refresh test later
        // replaces it with session-2, session-3 and session-4 to see each new value reach the
        // cookies.
        settings().setSession("session-1");
    }

    /**
     * setup drives the activity through create, start and resume, so by return the screen has
     * already loaded its page. Extras are given as name, value pairs, as every call here shows.
     */
    private static Activity open(Class<? extends Activity> screen, String... extras) {
        return Robolectric.buildActivity(screen, Portal.intent(screen, extras)).setup().get();
    }

    private static WebView page(Activity screen) {
        return screen.findViewById(R.id.vwAdminWebview);
    }

    private static String loaded(Class<? extends Activity> screen, String... extras) {
        // The URL comes from Robolectric's shadow, which records each loadUrl call. It is null
        // when the screen loaded nothing, which the parent portal test relies on.
        return shadowOf(page(open(screen, extras))).getLastLoadedUrl();
    }

    private static String cookies() {
        // Cookies for the portal's root URL come back as one string of name=value pairs joined by
        // "; ", in the order the assertions expect.
        return CookieManager.getInstance().getCookie("https://portal.example/");
    }

    /**
     * Builds the splash screen with the given extras and touches it, then waits for the intent it
     * starts; the tests here expect the touch to be what moves the splash screen on.
     */
    private static Intent route(String... extras) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                Portal.intent(SplashActivity.class, extras)).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return awaitStarted();
    }

    @Test
    public void launchRoutesASessionByTheMessageItCameWith() throws Exception {
        // A non-empty noteid sends the session to messages with the note passed on as edit_id,
        // even though a homework id is also present.
        Intent note = route("noteid", "41", "homeworkid", "9");
        assertEquals(NotificationsActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("41", note.getStringExtra("edit_id"));

        // An empty noteid counts as absent, so the homework id decides the screen instead.
        Intent homework = route("noteid", "", "homeworkid", "9");
        assertEquals(HomeworkActivity.class.getName(), homework.getComponent().getClassName());
        assertEquals("9", homework.getStringExtra("homeworkid"));

        // Extras that name neither kind of message fall back to the home screen.
        assertEquals(MainActivity.class.getName(), route("other", "x").getComponent().getClassName());
    }

    /** Records whether a screen turns on remote debugging of its pages. */
    @Implements(WebView.class)
    public static class ShadowDebuggedWebView extends ShadowWebView {
        /**
         * Boxed, so null means the screen never called the method, which is distinct from turning
         * debugging off.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggedWebView.class)
    public void homeLoadsTheDashboardWithTheSessionCookies() {
        // Both values hold characters that are escaped in the cookie: @ becomes %40 and / becomes
        // %2F in the expected string below.
        settings().setSudoUser("sam.staff@school.example");
        settings().setKidSelectedID("K1/2024");
        assertEquals(PAGES + "?view=dashboard", loaded(MainActivity.class));
        assertEquals("appsession=session-1; appversion=1.45; sudoUser=sam.staff%40school.example; kidSelected=K1%2F2024",
                cookies());
        // The shadow holds FALSE only if the home screen called the method, and called it with
        // false.
        assertEquals(Boolean.FALSE, ShadowDebuggedWebView.debugging);
    }

    @Test
    public void homeworkLoadsTheDashboardWithItsExtras() {
        // Only extras with non-empty values reach the query, so all_status is dropped, and
        // homeworkid is renamed homework_id; the dashboard view and hidenoticearea=1 come first.
        assertEquals(PAGES + "?view=dashboard&hidenoticearea=1&type=due&q=fractions&homework_id=77"
                        + "&classes=7B&current_date=2026-12-01&selected_current_date=2026-12-02",
                loaded(HomeworkActivity.class, "type", "due", "q", "fractions", "homeworkid", "77", "classes", "7B",
                        "current_date", "2026-12-01", "selected_current_date", "2026-12-02", "all_status", ""));
        // No sudo user or selected kid was stored in this test, so both cookies are present with
        // empty values.
        assertTrue(cookies().contains("sudoUser=; kidSelected="));
    }

    @Test
    public void messagesLoadWithTheirExtras() {
        // The edit_id extra reaches the query as editid.
        assertEquals(PAGES + "?view=messages&type=add-message&editid=41&notify_id=K2",
                loaded(NotificationsActivity.class, "type", "add-message", "edit_id", "41", "notify_id", "K2"));
    }

    @Test
    public void parentPortalLoadsTheViewItIsGiven() {
        // The view extra goes into the query unescaped, so its own & adds a second parameter,
        // latest=1.
        assertEquals(PAGES + "?view=score&latest=1", loaded(ParentPortalActivity.class, "view", "score&latest=1"));
        // With no view extra the screen loads no page at all, and the last loaded URL stays null.
        assertNull(loaded(ParentPortalActivity.class));
    }

    @Test
    public void timetableAndUsersLoadTheirViews() {
        assertEquals(PAGES + "?view=timetable", loaded(TimetableActivity.class));
        assertEquals(PAGES + "?view=users", loaded(UserActivity.class));
    }

    @Test
    public void thePageSetsPullToRefreshByItsWidthAndReloads() {
        // The page talks back through the object the screen registered as the JavaScript interface
        // named Android.
        Activity screen = open(NotificationsActivity.class);
        WebView page = page(screen);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        NotificationsActivity.StatusBarSize android =
                (NotificationsActivity.StatusBarSize) shadowOf(page).getJavascriptInterface("Android");
        // Pull-to-refresh starts disabled. The page reports its width as a string: 765 enables
        // refresh and 766 disables it, so the limit lies between them.
        assertFalse(swipe.isEnabled());
        android.resizeBarEnabled("765");
        assertTrue(swipe.isEnabled());
        android.resizeBarEnabled("766");
        assertFalse(swipe.isEnabled());

        View loading = screen.findViewById(R.id.loadingView);
        // The loading view shows until the page has finished; it is checked as GONE only after the
        // main looper has run its pending work.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Both the page's refreshPage call and the swipe listener must pick up the session current
        // at refresh time, so each change has to show in the cookies.
        settings().setSession("session-2");
        android.refreshPage();
        assertTrue(cookies().contains("appsession=session-2"));
        settings().setSession("session-3");
        // The listener is read from SwipeRefreshLayout's private field because there is no public
        // way to fire a refresh here.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(cookies().contains("appsession=session-3"));
        // A refresh reloads the same messages URL.
        assertEquals(PAGES + "?view=messages", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());

        // The user screen must set fresh cookies on refresh in the same way.
        SwipeRefreshLayout users = open(UserActivity.class).findViewById(R.id.swipe_container);
        settings().setSession("session-4");
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(users, "mListener").onRefresh();
        assertTrue(cookies().contains("appsession=session-4"));
    }
}
