/*
 * Robolectric tests of signing in against the test portal, which Portal.start brings up before
 * each test. A sign-in screen is opened after a system property fixes whether the portal offers
 * fingerprint sign-in, and the test waits until that answer is stored in the settings. Form fields
 * are then passed with the page's address to submit, and the result is handed to navigate with the
 * web view to see what is stored and which screen starts. Fingerprint tests enrol a finger through
 * Robolectric's ShadowFingerprintManager and drive readings and dialogs by hand. The Microsoft
 * tests pass results between the two sign-in activities as the platform would.
 */
package com.garletra.redkite;

import static com.garletra.redkite.Portal.await;
import static com.garletra.redkite.Portal.assertStarted;
import static com.garletra.redkite.Portal.navigate;
import static com.garletra.redkite.Portal.nextStarted;
import static com.garletra.redkite.Portal.settings;
import static com.garletra.redkite.Portal.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.dialog.FingerPrintDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Address the password sign-in page loads, with an empty token; the Microsoft step-2 address
     * below extends it with query parameters.
     */
    private static final String SIGN_IN_PAGE = "https://portal.example/appv4/login_process.cfm?l=1&c4token=";

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    private static WebView page(Activity activity) {
        // Both sign-in activities host their page in the view with this id.
        return activity.findViewById(R.id.webView_DetailView);
    }

    private static String url(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * Makes the fingerprint check pass for any screen that asks: hardware present and one finger
     * enrolled, the two conditions RxFingerprint.isAvailable tests.
     */
    private static ShadowFingerprintManager enrolFinger() {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    /** A sign-in page whose onResume has stored the portal's fingerprint answer. */
    private static LoginActivity openSignIn(String bio) throws Exception {
        // The property is set before the screen is built because the screen asks on resume; the
        // await keeps the test from reading the settings before the answer arrives.
        System.setProperty(PortalServer.BIO_SETTING, bio);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        await(() -> settings().serverSupportsBiometric().equals(bio));
        return login;
    }

    private static void answer(int button) throws Exception {
        // The newest dialog must be the fingerprint offer, still showing; the button is chosen by
        // its DialogInterface constant.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(button).performClick();
    }

    @Test
    public void passwordSignInStoresTheLoginAndOpensHome() throws Exception {
        WebView page = page(openSignIn("0"));
        assertEquals(SIGN_IN_PAGE, url(page));
        // The form result is kept so it can be replayed with two different current pages.
        String result = submit(url(page), "username", "ada.admin@school.example", "password", "ledger-7");

        // With a page outside the portal current, the result is not applied: navigate still
        // returns true, but no session is stored.
        page.loadUrl("https://elsewhere.example/");
        assertTrue(navigate(page, result));
        assertEquals("", settings().session());

        // Only with the sign-in page current does the result sign in and fill the settings checked
        // below.
        page.loadUrl(SIGN_IN_PAGE);
        assertTrue(navigate(page, result));
        UserSettings us = settings();
        assertEquals("admin", us.loginType());
        assertEquals("Ada Admin", us.name());
        assertEquals("ada.admin@school.example", us.email());
        assertNotEquals("", us.session());
        assertEquals("A1", us.lastUserID());
        assertEquals("1", us.hasClasses());
        assertEquals("1", us.hasLoginClasses());
        assertEquals("5", us.notifications());
        assertEquals("0", us.switchTeacherParent());
        assertEquals("0", us.loginSwitchTeacherParent());
        assertEquals("1", us.featureTermlyReports());
        assertEquals(0, us.kids().size());
        assertStarted(MainActivity.class);
    }

    @Test
    public void emptyPasswordStaysOnTheSignInPage() throws Exception {
        WebView page = page(openSignIn("0"));
        // An empty password leaves both session and login type empty and starts no screen.
        assertTrue(navigate(page, submit(url(page), "username", "ada.admin@school.example", "password", "")));
        assertEquals("", settings().session());
        assertEquals("", settings().loginType());
        assertNull(nextStarted());
    }

    @Test
    public void signInOffersTheFingerprintOnBothSignInPages() throws Exception {
        // The fingerprint offer needs enrolled hardware and the portal's answer 1.
        enrolFinger();
        WebView page = page(openSignIn("1"));
        navigate(page, submit(url(page), "username", "sam.staff@school.example", "password", "chalk-42"));
        // Accepting the offer stores a biometric id, and the loop below fails if any log message
        // contains it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertStarted(MainActivity.class);
        assertTrue(settings().useBiometric());
        String bioId = settings().biometricID();
        assertNotEquals("", bioId);
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(bioId));
        }
        assertEquals("staff", settings().loginType());

        // In the second round, on the Microsoft page, declining the offer clears both the flag and
        // the id stored above.
        Login365Activity microsoft = Robolectric.setupActivity(Login365Activity.class);
        navigate(page(microsoft), submit(url(page(microsoft)), "email", "sam.staff@school.example"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertStarted(MainActivity.class);
        assertFalse(settings().useBiometric());
        assertEquals("", settings().biometricID());
    }

    @Test
    public void microsoftSignInReturnsAnUnknownAccountToThePasswordPage() throws Exception {
        LoginActivity login = openSignIn("0");
        // This scheme on the password page opens the Microsoft screen for a result instead of
        // loading an address.
        assertTrue(navigate(page(login), "loginvia365://microsoft"));
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Login365Activity.class.getName(), forResult.intent.getComponent().getClassName());

        // The Microsoft screen is built from the very intent the password page started, and its
        // address adds loginUsingMicrosoft=1.
        Login365Activity unknown = Robolectric.buildActivity(Login365Activity.class, forResult.intent).setup().get();
        assertEquals("https://portal.example/appv4/login365.cfm?l=1&c4token=&loginUsingMicrosoft=1", url(page(unknown)));
        // An address the portal doesn't know finishes the Microsoft screen with a result. Handing
        // that result back makes the password page load step 2 with the address percent-encoded (@
        // as %40), and no session is stored yet.
        navigate(page(unknown), submit(url(page(unknown)), "email", "new.parent@home.example"));
        assertTrue(unknown.isFinishing());
        Intent step = shadowOf(unknown).getResultIntent();
        shadowOf(login).receiveResult(forResult.intent, shadowOf(unknown).getResultCode(), step);
        assertEquals(SIGN_IN_PAGE + "&step=2&userPrincipalName=new.parent%40home.example", url(page(login)));
        assertEquals("", settings().session());

        // A known address signs in straight from the Microsoft screen and stores its login type
        // and name.
        Login365Activity known = Robolectric.setupActivity(Login365Activity.class);
        navigate(page(known), submit(url(page(known)), "email", "tia.temp@school.example"));
        assertStarted(MainActivity.class);
        assertEquals("temp_staff", settings().loginType());
        assertEquals("Tia Temp", settings().name());
        assertNotEquals("", settings().session());
    }

    @Test
    public void fingerprintSignInShowsEachReadingAndSignsInOnAMatch() throws Exception {
        ShadowFingerprintManager sensor = enrolFinger();
        WebView page = page(openSignIn("1"));
        navigate(page, submit(url(page), "username", "sam.staff@school.example", "password", "chalk-42"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertStarted(MainActivity.class);
        // The session is cleared and hasLoginClasses set to 0, so the fingerprint sign-in below
        // has to restore them.
        settings().setSession("");
        settings().setHasLoginClasses("0");

        openSignIn("1");
        // The fingerprint dialog appears only after the screen has resumed and heard from the
        // portal, hence the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof FingerPrintDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView status = dialog.findViewById(R.id.txt_status);
        // Each reading shows in the status line: a failure as Not recognized, help text as given,
        // a match as Success.
        sensor.authenticationFails();
        assertEquals("Not recognized", status.getText().toString());
        // The help reading is sent through the callback kept in the shadow's pendingCallback
        // field, next to the shadow's own fail and succeed calls.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationHelp(1, "Press a little harder");
        assertEquals("Press a little harder", status.getText().toString());
        sensor.authenticationSucceeds();
        assertEquals("Success", status.getText().toString());
        assertStarted(MainActivity.class);
        assertFalse(dialog.isShowing());
        assertEquals("staff", settings().loginType());
        assertNotEquals("", settings().session());
        // Both values read 1 after the match, even though hasLoginClasses was set to 0 above.
        assertEquals("1", settings().hasLoginClasses());
        assertEquals("1", settings().switchTeacherParent());

        openSignIn("1");
        // Comparing with the earlier dialog tells the new one apart, because getLatestDialog
        // returns the old dialog until the screen shows another.
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void aFingerprintSignInThePortalRefusesOrCannotAnswerFallsBackToThePassword() throws Exception {
        ShadowFingerprintManager sensor = enrolFinger();
        // A stored biometric id that the portal is expected not to accept.
        settings().setUseBiometric(true);
        settings().setBiometricID("forgotten-id");
        // The first round runs with the portal up but refusing the id, the second with it stopped
        // so no answer comes. Both must show the same error title and sign nobody in.
        for (boolean online : new boolean[]{true, false}) {
            Dialog before = ShadowDialog.getLatestDialog();
            openSignIn("1");
            await(() -> ShadowDialog.getLatestDialog() != before);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!online) {
                // The portal is stopped only after the dialog shows, so the fingerprint reading
                // itself still runs and only the sign-in request fails.
                PortalServer.stop();
            }
            sensor.authenticationSucceeds();
            await(() -> !dialog.isShowing());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            // The title view belongs to the support library's AlertDialog layout, so its id comes
            // from the appcompat R class.
            TextView title = error.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals("Touch Sensor has failed", title.getText().toString());
            assertEquals("", settings().session());
            assertNull(nextStarted());
        }
    }
}
