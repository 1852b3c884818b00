/*
 * Robolectric tests of the home screen's left drawer. Each test writes UserSettings fields or
 * signs in against the portal server, then builds a fresh MainActivity. It feeds the page's menu
 * link to the WebViewClient and idles the main looper, so the drawer's ListView reflects the
 * settings written just before. Menu titles and rows are read back through the list's adapter.
 * Choosing a row, tapping the cover or rotating the screen then shows up as the next started
 * Intent, as changed settings, or as visibility and margin changes.
 */
package com.garletra.redkite;

import static com.garletra.redkite.Portal.assertStarted;
import static com.garletra.redkite.Portal.navigate;
import static com.garletra.redkite.Portal.nextStarted;
import static com.garletra.redkite.Portal.settings;
import static com.garletra.redkite.Portal.signIn;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garletra.redkite.data.ActionType;
import com.garletra.redkite.data.NavigationItem;
import com.garletra.redkite.data.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Kept so a later configurationChange can be applied to the same activity that openMenu built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void startPortal() throws Exception {
        // Starts the portal server before each test, so sign-in, child and switch requests get
        // replies.
        Portal.start();
    }

    private static void idle() {
        // Advances the main looper's clock by one second, so delayed tasks queued by the link
        // handling or the drawer run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.left_menu);
    }

    /** Opens home and its drawer as the page's menu link does, and answers the menu's titles. */
    private List<String> openMenu() {
        // setup() runs the activity through create, start and resume. Each call replaces
        // controller and home, so view() and list() afterwards read only the newest activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        // The activity is fresh, so its drawer starts closed; one menu link opens it, and a second
        // link would close it again.
        navigate((WebView) view(R.id.vwAdminWebview), "showhomeworkmenu://open");
        idle();
        return titles();
    }

    /** The row that the list shows for a title. */
    private View row(String title) {
        // Builds a new row with a null convertView. If the title is missing, indexOf gives -1 and
        // the adapter is asked for position -1.
        return list().getAdapter().getView(titles().indexOf(title), null, list());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // The cast requires every adapter item to be a NavigationItem.
            titles.add(((NavigationItem) list().getItemAtPosition(i)).title);
        }
        return titles;
    }

    private void choose(String title) {
        // Clicks by the title's position; the idle lets any screen start or settings change queued
        // by the click finish first.
        list().performItemClick(null, titles().indexOf(title), 0);
        idle();
    }

    /**
     * Arguments are loginType, sudoType, the switch-view flag, the selected kid id and the
     * termly-report flag. hasClasses is always set to "1", and a sudo email is stored only when a
     * sudoType is given, as for an admin acting as another user.
     */
    private static void as(String loginType, String sudoType, String switchView, String kid, String termly) {
        UserSettings us = settings();
        us.setLoginType(loginType);
        us.setSudoType(sudoType);
        us.setSwitchTeacherParent(switchView);
        us.setKidSelectedID(kid);
        us.setFeatureTermlyReports(termly);
        us.setHasClasses("1");
        us.setEmail("ada.admin@school.example");
        us.setSudoUserEmail(sudoType.isEmpty() ? "" : "someone@school.example");
    }

    @Test
    public void theMenuFollowsTheLoginType() {
        as("staff", "", "1", "", "1");
        assertEquals(asList("Home", "Switch to Parent View", "Homework", "Timetable", "Messages", "Logout"), openMenu());
        as("temp_staff", "", "0", "", "1");
        assertEquals(asList("Home", "Homework", "Messages", "Logout"), openMenu());
        // A student with the termly flag "0" gets no Termly Report row.
        as("student", "", "0", "", "0");
        assertEquals(asList("Home", "Homework", "Timetable", "Parent Portal", "Attendance", "Behaviour", "Teachers",
                "Messages", "Logout"), openMenu());
        as("parent", "", "1", "", "1");
        assertEquals(asList("Home", "Switch to Staff View", "Select Child", "Messages", "Logout"), openMenu());
        as("parent", "", "0", "K1", "1");
        assertEquals(asList("Home", "Select Child", "Homework", "Timetable", "Messages", "Parent Portal", "Attendance",
                "Behaviour", "Termly Report", "Teachers", "Logout"), openMenu());

        // An admin acting under a sudoType gets that type's menu, with the Users and Clear User
        // rows added before Logout.
        as("admin", "staff", "1", "", "1");
        assertEquals(asList("Home", "Switch to Parent View", "Homework", "Timetable", "Messages", "Users", "Clear User",
                "Logout"), openMenu());
        as("admin", "temp_staff", "0", "", "1");
        assertEquals(asList("Home", "Homework", "Messages", "Users", "Clear User", "Logout"), openMenu());
        as("admin", "student", "0", "", "1");
        assertEquals(asList("Home", "Homework", "Timetable", "Messages", "Parent Portal", "Attendance", "Behaviour",
                "Termly Report", "Teachers", "Users", "Clear User", "Logout"), openMenu());
        as("admin", "parent", "1", "", "1");
        assertEquals(asList("Home", "Switch to Staff View", "Select Child", "Messages", "Users", "Clear User", "Logout"),
                openMenu());
        // With no sudo user there is no Clear User row. Setting hasClasses to "0" then also
        // removes Homework, Timetable and Messages.
        as("admin", "", "0", "", "1");
        assertEquals(asList("Home", "Homework", "Timetable", "Messages", "Users", "Logout"), openMenu());
        settings().setHasClasses("0");
        assertEquals(asList("Home", "Users", "Logout"), openMenu());

        settings().setHasClasses("1");
        settings().setNotifications("6");
        openMenu();
        View messages = row("Messages");
        TextView badge = messages.findViewById(R.id.txtBadgeCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("6", badge.getText().toString());
        assertEquals(R.drawable.menu_note, shadowOf(((ImageView) messages.findViewById(R.id.iconClearUser))
                .getDrawable()).getCreatedFromResId());
        TextView title = messages.findViewById(R.id.txtheader);
        assertEquals("Messages", title.getText().toString());
        // The legacy typeface shadow records the font file the Typeface was created from, so the
        // row's title font can be checked by file name.
        ShadowLegacyTypeface font = Shadow.extract(title.getTypeface());
        assertEquals("Lato-Regular.ttf", font.getFontDescription().getFamilyName());
        settings().setNotifications("0");
        openMenu();
        assertEquals(View.GONE, row("Messages").findViewById(R.id.txtBadgeCount).getVisibility());
    }

    @Test
    public void theDrawerOpensAndClosesByTheCoverAndByARotation() {
        as("staff", "", "0", "", "1");
        openMenu();
        assertEquals(View.VISIBLE, view(R.id.main_left_drawer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menucover).getVisibility());
        // While the drawer is open, the content's left margin equals the drawer's width, so the
        // content is pushed aside by exactly the drawer.
        assertEquals(view(R.id.main_left_drawer).getWidth(), contentOffset());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point form a tap on the cover, which closes the drawer and
        // returns the margin to 0.
        view(R.id.menucover).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view(R.id.menucover).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals(View.GONE, view(R.id.main_left_drawer).getVisibility());
        assertEquals(View.GONE, view(R.id.menucover).getVisibility());
        assertEquals(0, contentOffset());

        // The drawer is reopened first, so the rotation below has an open drawer to close.
        navigate((WebView) view(R.id.vwAdminWebview), "showhomeworkmenu://open");
        idle();
        assertEquals(View.VISIBLE, view(R.id.main_left_drawer).getVisibility());
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the change to landscape, the drawer and the cover are GONE and the margin is 0.
        controller.configurationChange(landscape);
        assertEquals(View.GONE, view(R.id.main_left_drawer).getVisibility());
        assertEquals(View.GONE, view(R.id.menucover).getVisibility());
        assertEquals(0, contentOffset());
    }

    /** How far the content has slid aside for the drawer. */
    private int contentOffset() {
        return ((FrameLayout.LayoutParams) view(R.id.main_fullscreen_content).getLayoutParams()).leftMargin;
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // An admin acting as a student. The login-level hasLoginClasses "1" and switch flag "0"
        // differ from the current values, so the checks after Clear User show which values get
        // restored.
        as("admin", "student", "1", "", "1");
        settings().setSudoUser("stu.dent@school.example");
        settings().setHasLoginClasses("1");
        settings().setLoginSwitchTeacherParent("0");
        settings().setHasClasses("0");
        openMenu();
        String[][] screens = {{"Home", "MainActivity"}, {"Homework", "HomeworkActivity"},
                {"Timetable", "TimetableActivity"}, {"Messages", "NotificationsActivity"}, {"Users", "UserActivity"}};
        for (String[] screen : screens) {
            choose(screen[0]);
            Intent intent = nextStarted();
            assertEquals("com.garletra.redkite." + screen[1], intent.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK makes each chosen screen replace the back stack instead of
            // stacking on home.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
        // These rows all open ParentPortalActivity and differ only in the view and title extras;
        // Parent Portal and Attendance carry the same pair.
        String[][] views = {{"Parent Portal", "attendance", "Attendance"}, {"Attendance", "attendance", "Attendance"},
                {"Behaviour", "behaviour", "Behaviour"}, {"Termly Report", "score&latest=1", "Termly Reports"},
                {"Teachers", "childteacher", "Teachers"}};
        for (String[] view : views) {
            choose(view[0]);
            Intent intent = nextStarted();
            assertEquals(ParentPortalActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(view[1], intent.getStringExtra("view"));
            assertEquals(view[2], intent.getStringExtra("title"));
        }
        // Reports and Report Settings have no row for this user, so onItemChosen is called
        // directly with a built item.
        home.onItemChosen(new NavigationItem(false, "Reports", "0", "", 0, ActionType.REPORTS));
        assertEquals("reports", nextStarted().getStringExtra("view"));
        home.onItemChosen(new NavigationItem(false, "Report Settings", "0", "", 0, ActionType.REPORT_SETTINGS));
        assertEquals("Reports Settings", nextStarted().getStringExtra("title"));

        // Clear User restarts home, blanks the sudo user and sudo type, and copies hasLoginClasses
        // and the login switch flag back into hasClasses and switchTeacherParent.
        choose("Clear User");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        UserSettings us = settings();
        assertEquals("", us.sudoUser());
        assertEquals("", us.sudoType());
        assertEquals("1", us.hasClasses());
        assertEquals("0", us.switchTeacherParent());
    }

    @Test
    public void selectChildListsTheChildrenAndStoresTheChosenOne() throws Exception {
        // Signs in with a parent account for which the portal returns two children, so the child
        // list is filled from the reply.
        signIn("pat.parent@home.example", "kitchen-9");
        openMenu();
        View select = row("Select Child");
        assertEquals("Select Child", ((TextView) select.findViewById(R.id.txtheader)).getText().toString());
        LinearLayout names = select.findViewById(R.id.pick_child);
        ImageView arrow = select.findViewById(R.id.iconRight);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // The arrow toggles the name list: the first click shows it and the second hides it.
        arrow.performClick();
        assertEquals(View.VISIBLE, names.getVisibility());
        arrow.performClick();
        assertEquals(View.GONE, names.getVisibility());
        assertEquals(2, names.getChildCount());
        // Each name row shows only the first word of the child's name, while the stored name below
        // is the full one.
        assertEquals("Kim", ((TextView) names.getChildAt(0)).getText().toString());

        // Choosing a child stores its id, full name and termly-report flag, then restarts home.
        names.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("K1", settings().kidSelectedID());
        assertEquals("Kim Anne Parent", settings().kidSelectedName());
        assertEquals("1", settings().featureTermlyReports());

        // After the choice, the header shows the chosen child's short name and the list leaves
        // that child out, so one name is left.
        openMenu();
        select = row("Select Child");
        assertEquals("Kim", ((TextView) select.findViewById(R.id.txtheader)).getText().toString());
        names = select.findViewById(R.id.pick_child);
        assertEquals(1, names.getChildCount());
        assertEquals("Lee", ((TextView) names.getChildAt(0)).getText().toString());
    }

    @Test
    public void switchingViewStoresTheOtherRoleAndARefusalChangesNothing() throws Exception {
        // A staff account switching to parent view becomes a parent login with a selected child
        // and that child's termly flag.
        signIn("sam.staff@school.example", "chalk-42");
        openMenu();
        choose("Switch to Parent View");
        assertStarted(MainActivity.class);
        assertEquals("parent", settings().loginType());
        assertEquals("C7", settings().kidSelectedID());
        assertEquals("1", settings().featureTermlyReports());

        // An admin acting as staff keeps loginType "admin"; only the sudo fields move to the
        // parent account the portal returns.
        signIn("ada.admin@school.example", "ledger-7");
        as("admin", "staff", "1", "", "1");
        settings().setSudoUser("sam.staff@school.example");
        openMenu();
        choose("Switch to Parent View");
        assertStarted(MainActivity.class);
        assertEquals("admin", settings().loginType());
        assertEquals("parent", settings().sudoType());
        assertEquals("P100", settings().sudoUser());
        assertEquals("C7", settings().kidSelectedID());

        signIn("tia.temp@school.example", "supply-3");
        openMenu();
        // The portal refuses this account. The one-second settle lets the reply arrive, after
        // which nothing has started and the login type is unchanged.
        home.onItemChosen(new NavigationItem(true, "Switch", "0", "", 0, ActionType.SWiTCH_TEACHER_PARENT));
        Portal.settle();
        assertEquals("temp_staff", settings().loginType());
        assertNull(nextStarted());
    }

    @Test
    public void logoutClearsTheLoginAndOpensSignIn() throws Exception {
        signIn("stu.dent@school.example", "satchel-5");
        openMenu();
        choose("Logout");
        // assertStarted waits for the start, because sign-out finishes only after the main looper
        // has run the reply.
        assertStarted(LoginActivity.class);
        assertEquals("", settings().session());
        assertEquals("", settings().loginType());
        assertEquals("", settings().name());
    }
}
