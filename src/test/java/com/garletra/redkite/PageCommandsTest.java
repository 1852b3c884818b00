/*
 * Robolectric tests of the link schemes that a screen's WebViewClient takes over. Each test opens
 * a screen and hands a URL to shouldOverrideUrlLoading through Portal.navigate. It then checks the
 * started Intent, the stored UserSettings, a dialog or toast, or the JavaScript URL loaded back
 * into the page. Links that wait on a portal reply are awaited with awaitStarted or settle, since
 * the reply comes back through the main looper.
 */
package com.garletra.redkite;

import static com.garletra.redkite.Portal.awaitStarted;
import static com.garletra.redkite.Portal.navigate;
import static com.garletra.redkite.Portal.nextStarted;
import static com.garletra.redkite.Portal.settings;
import static com.garletra.redkite.Portal.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.garletra.redkite.compounds.LeftMenuSidebar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    private Activity screen;
    private WebView page;

    @Before
    public void startPortal() throws Exception {
        Portal.start();
        // Gives each screen a session, as a signed-in user would have one.
        settings().setSession("session-1");
    }

    private void open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        // Every screen class opened here must contain a WebView with this id.
        page = screen.findViewById(R.id.vwAdminWebview);
    }

    /** The page navigates to the link; answers the screen that the app then starts. */
    private Intent follow(String link) {
        // The link itself is the failure message, so a link the client does not claim is named in
        // the failure.
        assertTrue(link, navigate(page, link));
        return nextStarted();
    }

    /**
     * Extras come as name, expected value pairs; an odd count makes extras[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void assertOpens(Class<?> screen, Intent intent, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    @Test
    public void linksOpenTheirScreens() {
        open(MainActivity.class);
        assertOpens(MainActivity.class, follow("gotohome:"));
        // The path segment after the host becomes edit_id, while in the createnotification link
        // the host itself becomes notify_id.
        assertOpens(NotificationsActivity.class, follow("loadnotification://x/55"), "edit_id", "55");
        assertOpens(NotificationsActivity.class, follow("createnotification://K2"), "type", "add-message", "notify_id", "K2");
        // The host picks the screen and the path picks the type, so homework/overdue opens
        // HomeworkActivity with type "overdue".
        assertOpens(HomeworkActivity.class, follow("switchtab://homework/overdue"), "type", "overdue");
        assertOpens(NotificationsActivity.class, follow("switchtab://messages/sent"), "type", "sent");
        assertOpens(HomeworkActivity.class, follow("https://portal.example/appv4/dohomeworksearch?q=volcanoes"),
                "q", "volcanoes");
        // Each query parameter is copied under its own name as a string extra.
        assertOpens(HomeworkActivity.class,
                follow("homeworkbyclass://x?classes=9R2&current_date=2026-12-07&selected_current_date=2026-12-09&all_status=1"),
                "classes", "9R2", "current_date", "2026-12-07", "selected_current_date", "2026-12-09", "all_status", "1");
        // Other portal pages return false, so the WebView loads them itself and no screen starts.
        assertFalse(navigate(page, "https://portal.example/appv4/logged_in.cfm?view=timetable"));
    }

    @Test
    public void sudoUserActsAsTheChosenUserAndARefusalChangesNothing() throws Exception {
        signIn("ada.admin@school.example", "ledger-7");
        open(MainActivity.class);
        // The portal is asked about the user, so the restart is awaited. The sudo fields, switch
        // flag, count and selected child all come from its reply.
        assertTrue(navigate(page, "sudouser://x/P100"));
        assertOpens(MainActivity.class, awaitStarted());
        assertEquals("P100", settings().sudoUser());
        assertEquals("parent", settings().sudoType());
        assertEquals("Sam Staff", settings().sudoUsername());
        assertEquals("sam.staff@school.example", settings().sudoUserEmail());
        assertEquals("1", settings().switchTeacherParent());
        assertEquals("0", settings().notifications());
        assertEquals("C7", settings().kidSelectedID());
        assertEquals("1", settings().featureTermlyReports());

        // For an unknown user the portal's reply is waited out; nothing starts and the earlier
        // sudo user stays.
        assertTrue(navigate(page, "sudouser://x/nobody@school.example"));
        Portal.settle();
        assertNull(nextStarted());
        assertEquals("P100", settings().sudoUser());
    }

    @Test
    public void swapStudentSelectsAStoredChildOnly() throws Exception {
        // Only kids stored in this list can be chosen, and each carries its own termly-report
        // flag.
        settings().setKidsFromJsonArray(new JSONArray(
                "[{\"ID\":\"K1\",\"NAME\":\"Kim Parent\",\"FEATURE_TERMLY_REPORTS\":\"1\"},"
                        + "{\"ID\":\"K2\",\"NAME\":\"Lee Parent\",\"FEATURE_TERMLY_REPORTS\":\"0\"}]"));
        open(MainActivity.class);
        assertOpens(MainActivity.class, follow("swapstudent://x/K2"));
        assertEquals("K2", settings().kidSelectedID());
        assertEquals("Lee Parent", settings().kidSelectedName());
        assertEquals("0", settings().featureTermlyReports());

        // K9 is not stored, so no screen starts and the K2 selection stays.
        assertNull(follow("swapstudent://x/K9"));
        assertEquals("K2", settings().kidSelectedID());
    }

    @Test
    public void thePageSetsTheCountAndOpensTheMenu() {
        open(MainActivity.class);
        navigate(page, "setnotecount://x/7");
        assertEquals("7", settings().notifications());

        LeftMenuSidebar drawer = screen.findViewById(R.id.main_left_drawer);
        // The same link toggles the drawer, and each one-second idle lets the toggle finish before
        // its state is checked.
        navigate(page, "showhomeworkmenu:");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.drawerIsOpen());
        navigate(page, "showhomeworkmenu:");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawer.drawerIsOpen());
    }

    @Test
    public void linksLeaveTheAppForTheBrowserMailAndPrinting() {
        open(NotificationsActivity.class);
        // The ext prefix is dropped and the rest is opened with ACTION_VIEW, for both https and
        // http.
        Intent browser = follow("exthttps://museum.example/visit?day=3");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://museum.example/visit?day=3", browser.getDataString());
        assertEquals("http://museum.example/", follow("exthttp://museum.example/").getDataString());

        // The comma-separated addresses become an EXTRA_EMAIL array, and the body is
        // percent-decoded, so "Bring%20lunch" becomes "Bring lunch".
        Intent chooser = follow("mailto:office@school.example,nurse@school.example?subject=Trip&body=Bring%20lunch");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"office@school.example", "nurse@school.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Trip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bring lunch", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Printing is claimed but not done; only a toast is shown.
        assertTrue(navigate(page, "doprint:"));
        assertEquals("Mobile device doesn't support printing.  Please print on Desktop.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertsRunTheirActionAndOfferCancelOnlyWithOne() {
        open(MainActivity.class);
        // The message is percent-decoded to "Save changes?". Confirming loads javascript:saveAll()
        // into the page, and a cancel button is shown.
        navigate(page, "alerts://x?msg=Save%20changes%3F&jsAction=saveAll");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save changes?", shadowOf(alert).getMessage().toString());
        assertTrue(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:saveAll()", shadowOf(page).getLastLoadedUrl());

        navigate(page, "alerts://x?msg=Saved&jsAction=done&hideCancel=1");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        navigate(page, "alerts://x?msg=Hello");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void kickoffSignsOut() throws Exception {
        signIn("stu.dent@school.example", "satchel-5");
        open(MainActivity.class);
        // kickoff clears the session and login type and then starts LoginActivity, which is
        // awaited because the start comes later.
        assertTrue(navigate(page, "kickoff:"));
        assertOpens(LoginActivity.class, awaitStarted());
        assertEquals("", settings().session());
        assertEquals("", settings().loginType());
    }

    @Test
    public void aPickedFileIsAddedToThePage() {
        for (Class<? extends Activity> screenClass : new Class[]{MainActivity.class, HomeworkActivity.class}) {
            open(screenClass);
            assertTrue(navigate(page, "onedrivepicker:"));
            ShadowActivity.IntentForResult picking = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picking.intent.getAction());
            // The result URI's last segment is passed still encoded as the name, the second
            // argument is empty, and the whole URI is encoded so that ":" becomes %3A, "/" becomes
            // %2F and "%" becomes %25.
            shadowOf(screen).receiveResult(picking.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://docs.example/files/Field%20trip.pdf")));
            assertEquals("javascript:addOneDriveLink('Field%20trip.pdf','','content%3A%2F%2Fdocs.example%2Ffiles%2FField%2520trip.pdf')",
                    shadowOf(page).getLastLoadedUrl());
        }
    }
}
