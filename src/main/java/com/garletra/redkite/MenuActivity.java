/*
 * Base screen for the app's activities: it lays out a content area beside a left navigation
 * drawer, with a cover view that catches taps while the drawer is open. The drawer calls back into
 * this activity for its open and close steps and for the user's choices. The open and close
 * callbacks show and hide the cover and dismiss the keyboard. onItemChosen turns a
 * NavigationItem's ActionType into a new activity started as the root of a fresh task, a parent
 * portal screen, a logout, or a parent/staff switch request. The switch request stores the
 * server's answer in UserSettings and then restarts MainActivity. UserSettings, built from the
 * application context at each use, is the state these paths read and write. Subclasses add their
 * content after calling onCreate and can override the menuAboutToOpen and currentPage hooks.
 */
package com.garletra.redkite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garletra.redkite.compounds.LeftMenuSidebar;
import com.garletra.redkite.compounds.LinearLayoutStopEvent;
import com.garletra.redkite.data.ActionType;
import com.garletra.redkite.data.Kids;
import com.garletra.redkite.data.NavigationItem;
import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.data.UserSettingsLogoutAction;
import com.garletra.redkite.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements LeftMenuSidebar.LeftMenuSidebarListener {

    protected Toolbar toolbar;
    /**
     * Set in onCreate and used by the cover click, the toolbar home button and hideMainMenu;
     * subclasses such as NotificationsActivity also hand it to their web view client, so it is
     * only valid after super.onCreate has run.
     */
    protected LeftMenuSidebar drawer;
    protected int myOrientation;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // menu_layout must contain main_fullscreen_content, menucover and main_left_drawer,
        // because every findViewById in this class looks those ids up in it.
        setContentView(R.layout.menu_layout);

        // Stored so onConfigurationChanged can tell a real rotation from other configuration
        // changes; updated there on each rotation.
        myOrientation = getResources().getConfiguration().orientation;

        LinearLayout contentLayout = findViewById(R.id.main_fullscreen_content);

        LinearLayoutStopEvent cover = findViewById(R.id.menucover);
        // drawer is assigned below this listener. That only works because the cover is
        // clicked after onCreate has finished.
        cover.setOnClickEvent(new LinearLayoutStopEvent.LinearLayoutStopEventClick() {
            @Override
            public void onClick() {
                drawer.toggleDrawer(false);
            }
        });

        drawer = findViewById(R.id.main_left_drawer);

        // Hands the drawer this activity, which implements its listener interface, together with
        // the content layout it sits beside.
        drawer.initialize(this, contentLayout, true, false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the toolbar's home/up button; it flips the drawer from its current
        // state, so an open drawer closes and a closed one opens.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("TAG", "Show Drawer Open");
                drawer.toggleDrawer(!drawer.drawerIsOpen());
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus; when nothing has focus getCurrentFocus
     * returns null and there is no window token to hide, so the call is skipped.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();

        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Collapses the menu: the content frame's margins go to 0 and its width to MATCH_PARENT so it
     * fills the screen again, then the drawer is removed from layout with GONE. The cast needs the
     * content's parent to be a FrameLayout, or getLayoutParams is not a FrameLayout.LayoutParams
     * and the cast throws.
     */
    public void hideMainMenu() {
        LinearLayout contentFrame = findViewById(R.id.main_fullscreen_content);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;

        contentFrame.setLayoutParams(params);

        drawer.setVisibility(View.GONE);
    }

    /**
     * Runs before the drawer slides in, so the keyboard is not left covering the drawer.
     */
    @Override
    public void drawerWillOpen() {

        hideKeyboard();

    }

    @Override
    public void drawerDidOpen() {
        // looks out for events which should close the current side menu
        //

        menuAboutToOpen();

        // The cover goes visible after the subclass hook runs, so while the drawer is open taps on
        // the content land on the cover, whose click handler from onCreate closes the drawer.
        findViewById(R.id.menucover).setVisibility(View.VISIBLE);

    }

    /**
     * Empty hook that subclasses override to act just before the cover appears.
     */
    protected void menuAboutToOpen() {

    }

    // return the current ActionType of the open view, nil / null for none
    public ActionType currentPage() {
        // The base class reports no current page; subclasses can override this.
        return null;
    }

    @Override
    public void drawerWillClose() {

    }

    @Override
    public void drawerDidClose() {

        // Removing the cover lets the content receive touches again.
        findViewById(R.id.menucover).setVisibility(View.GONE);
    }

    @Override
    public void onItemChosen(NavigationItem item) {

        // Actions without a case here, such as SELECT_CHILD, do nothing in the switch and only
        // reach the check after it.
        switch (item.action) {
            case HOME: {

                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the target as the root of a fresh task
                // and finishes the current stack, so Back cannot return to this screen;
                // NO_ANIMATION drops the transition. The other menu cases use the same flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            case HOMEWORK: {

                Intent intent = new Intent(MenuActivity.this, HomeworkActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            case TIMETABLE: {

                Intent intent = new Intent(MenuActivity.this, TimetableActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            case NOTIFICATION: {

                Intent intent = new Intent(MenuActivity.this, NotificationsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            case USERS: {

                Intent intent = new Intent(MenuActivity.this, UserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            case CLEAR_USER: {
                // Going back to Home after sudo

                // Need to reset all sudo settings
                UserSettings us = new UserSettings(getApplicationContext());
                // Blanking the sudo user, type and selected child makes the app act as the
                // logged-in user again. The next two lines copy the class flag and the
                // teacher/parent switch flag back from their login-time getters.
                us.setSudoUser("");
                us.setSudoType("");
                us.setKidSelectedID("");
                us.setKidSelectedName("");
                us.setHasClasses(us.hasLoginClasses());
                us.setSwitchTeacherParent(us.loginSwitchTeacherParent());

                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            break;

            // ATTENDANCE and PARENT_PORTAL share one case and open the same portal view.
            case ATTENDANCE:
            case PARENT_PORTAL: {
                showParentPortalScreen("Attendance", "attendance");
            }
            break;

            case BEHAVIOUR: {
                showParentPortalScreen("Behaviour", "behaviour");
            }
            break;

            case REPORTS: {
                showParentPortalScreen("Reports", "reports");
            }
            break;

            case REPORT_SETTINGS: {
                showParentPortalScreen("Reports Settings", "report_settings");
            }
            break;

            case MY_TEACHER: {
                showParentPortalScreen("Teachers", "childteacher");
            }
            break;

            case SCORE: {
                // &latest=1 is passed along inside the view field
                showParentPortalScreen("Termly Reports", "score&latest=1");

            }
            break;

            case SWiTCH_TEACHER_PARENT: {
                // The switch is asynchronous: the screen only changes when the server's response
                // arrives, while the menu is still hidden at once by the check below.
                switchParentStaff();
            }
            break;

            case LOGOUT: {
                UserSettings us = new UserSettings(getApplicationContext());
                // The move to LoginActivity is inside the callback, so it happens only when
                // UserSettings.logout invokes doLogoutAction.
                us.logout(MenuActivity.this, new UserSettingsLogoutAction() {
                    @Override
                    public void doLogoutAction() {
                        Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);

                    }
                });
            }
            break;
        }

        // LOGOUT and SELECT_CHILD leave the cover and drawer as they are; every other action,
        // handled by the switch or not, hides the cover and collapses the menu.
        if (item.action != ActionType.LOGOUT && item.action != ActionType.SELECT_CHILD) {
            findViewById(R.id.menucover).setVisibility(View.GONE);
            hideMainMenu();
        }
    }

    /**
     * Asks the server to switch the current identity between parent and staff. Both branches send
     * the same GET request with the session and the encoded sudo user. For an "admin" login the
     * reply fills the sudo fields, so the admin keeps their own login and acts as the returned
     * user. For any other login the reply overwrites the login type and name.
     */
    private void switchParentStaff() {

        UserSettings us = new UserSettings(getApplicationContext());

        if (us.loginType().equals("admin")) {

            // The sudo user id is URL-encoded so characters such as & or spaces cannot break the
            // query string.
            String strSudoUser = Utils.encodeURIComponent(us.sudoUser());

            // The request sends the raw session value and the encoded sudoUser to
            // switch_parent_staff.cfm.
            String requestString = "https://portal.example/appv4/" + "switch_parent_staff.cfm?"
                    + "session=" + us.session() + "&sudoUser=" + strSudoUser;

            JsonObjectRequest adminRequest = new JsonObjectRequest(Request.Method.GET, requestString, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TAG", response.toString());

                            try {

                                // Only SUCCESS "1" changes anything. getString throws
                                // JSONException on a missing key, and that is caught below and
                                // only printed, so a reply lacking any of the five keys read next
                                // leaves settings untouched and the screen unchanged.
                                if (response.getString("SUCCESS").equals("1")) {

                                    String strType = response.getString("TYPE");
                                    String strName = response.getString("NAME");
                                    String strSimsID = response.getString("SIMSID");
                                    String strUserName = response.getString("USERNAME");

                                    // The count is kept only when the returned USERNAME equals the
                                    // email in settings. For example, a switch to an account with
                                    // a different username stores "0".
                                    String strNotifications = response.getString("NOTIFICATONS_COUNT");
                                    if (!strUserName.equals(us.email())) {
                                        strNotifications = "0";
                                    }

                                    us.setSudoType(strType);
                                    us.setSudoUserName(strName);
                                    us.setSudoUser(strSimsID);
                                    us.setSudoUserEmail(strUserName);
                                    us.setKidSelectedName("");
                                    us.setKidSelectedID("");
                                    us.setNotifications(strNotifications);

                                    // The reply's own feature flag is the default and is "0" when
                                    // absent; for a parent with exactly one child it is replaced
                                    // by that child's flag below.
                                    if (response.has("FEATURE_TERMLY_REPORTS")) {
                                        us.setFeatureTermlyReports(response.getString("FEATURE_TERMLY_REPORTS"));
                                    } else {
                                        us.setFeatureTermlyReports("0");
                                    }

                                    if (strType.equals("parent")) {
                                        JSONArray kidsObjs = response.getJSONArray("CHILDREN");

                                        // The whole child list is stored. The selected child was
                                        // already cleared above, so with zero or two or more
                                        // children the selection stays empty and the user picks
                                        // one later.
                                        us.setKidsFromJsonArray(kidsObjs);

                                        //Set default to the user
                                        if (kidsObjs.length() == 1) {
                                            // With exactly one child, that child becomes the
                                            // selection, with its NAME, ID and its own
                                            // termly-reports flag.
                                            JSONObject kidInfo = kidsObjs.getJSONObject(0);
                                            us.setKidSelectedName(kidInfo.getString("NAME"));
                                            us.setKidSelectedID(kidInfo.getString("ID"));

                                            if (kidInfo.has("FEATURE_TERMLY_REPORTS")) {
                                                us.setFeatureTermlyReports(kidInfo.getString("FEATURE_TERMLY_REPORTS"));
                                            } else {
                                                us.setFeatureTermlyReports("0");
                                            }
                                        }
                                    } else {
                                        // Non-parent types have no children, so the stored list is
                                        // cleared with null.
                                        us.setKidsFromJsonArray(null);
                                    }

                                    // In this branch HASCLASSES is read only when the returned
                                    // type is "admin"; in the non-admin branch it is read for
                                    // every non-parent type.
                                    if (strType.equals("admin")) {
                                        us.setHasClasses(response.getString("HASCLASSES"));
                                    }


                                    //---- GO HOME!
                                    //---------------------------------------------------------
                                    Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                                    // Unlike the menu navigations, this restart of MainActivity
                                    // keeps the transition animation.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Add the request to the RequestQueue.
            AppController.getInstance().addToRequestQueue(adminRequest);


        } else {
            // Non-admin path: same request, but the reply replaces the user's own login type and
            // name instead of the sudo fields.
            String strSudoUser = Utils.encodeURIComponent(us.sudoUser());

            String requestString = "https://portal.example/appv4/" + "switch_parent_staff.cfm?"
                    + "session=" + us.session() + "&sudoUser=" + strSudoUser;

            JsonObjectRequest adminRequest = new JsonObjectRequest(Request.Method.GET, requestString, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TAG", response.toString());

                            try {

                                if (response.getString("SUCCESS").equals("1")) {

                                    String strType = response.getString("TYPE");
                                    String strName = response.getString("NAME");
                                    // SIMSID is not stored on this path, but the key must still be
                                    // present or getString throws and nothing is saved.
                                    response.getString("SIMSID");
                                    String strUserName = response.getString("USERNAME");
                                    String strNotification = response.getString("NOTIFICATONS_COUNT");

                                    if (!strUserName.equals(us.email())) {
                                        strNotification = "0";
                                    }

                                    // Storing the new login type changes the branch taken next
                                    // time. If the reply's TYPE is "admin", the next
                                    // switchParentStaff call takes the admin branch above.
                                    us.setLoginType(strType);
                                    us.setName(strName);
                                    us.setKidSelectedName("");
                                    us.setKidSelectedID("");
                                    us.setNotifications(strNotification);

                                    if (response.has("FEATURE_TERMLY_REPORTS")) {
                                        us.setFeatureTermlyReports(response.getString("FEATURE_TERMLY_REPORTS"));
                                    } else {
                                        us.setFeatureTermlyReports("0");
                                    }

                                    // The child handling matches the admin branch: the list is
                                    // stored, and a single child is preselected along with its
                                    // feature flag.
                                    if (strType.equals("parent")) {

                                        JSONArray kidsObjs = response.getJSONArray("CHILDREN");

                                        us.setKidsFromJsonArray(kidsObjs);

                                        //Set default to the user
                                        if (kidsObjs.length() == 1) {
                                            JSONObject kidInfo = kidsObjs.getJSONObject(0);

                                            us.setKidSelectedName(kidInfo.getString("NAME"));
                                            us.setKidSelectedID(kidInfo.getString("ID"));

                                            if (kidInfo.has("FEATURE_TERMLY_REPORTS")) {
                                                us.setFeatureTermlyReports(kidInfo.getString("FEATURE_TERMLY_REPORTS"));
                                            } else {
                                                us.setFeatureTermlyReports("0");
                                            }
                                        }

                                    } else {
                                        us.setKidsFromJsonArray(null);
                                        // Here every non-parent type must supply HASCLASSES, or
                                        // JSONException aborts after the earlier setters have
                                        // already run.
                                        us.setHasClasses(response.getString("HASCLASSES"));
                                    }



                                    //---- GO HOME!
                                    //---------------------------------------------------------
                                    Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Add the request to the RequestQueue.
            AppController.getInstance().addToRequestQueue(adminRequest);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d("TAG", "orientation=" + newConfig.orientation);
        // Only a real orientation change acts here; other configuration changes just reach the
        // super call. The stored value is updated so the next rotation is compared against the new
        // orientation.
        if (newConfig.orientation != this.myOrientation) {
            Log.v("TAG", "rotated");
            this.myOrientation = newConfig.orientation;
            // On rotation the cover is hidden and the menu collapsed to full-width content.
            findViewById(R.id.menucover).setVisibility(View.GONE);
            hideMainMenu();
        }

        // The framework's own handling runs after the menu has been reset.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stores the chosen child's id, name and termly-reports flag; the flag replaces whatever value
     * the last switch stored. It then collapses the menu and restarts MainActivity, so the home
     * screen loads for that child.
     */
    @Override
    public void SelectChild(Kids kid) {
        UserSettings us = new UserSettings(getApplicationContext());

        us.setKidSelectedID(kid.id);
        us.setKidSelectedName(kid.name);

        us.setFeatureTermlyReports(kid.feature_termly_reports);

        findViewById(R.id.menucover).setVisibility(View.GONE);

        hideMainMenu();

        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Opens ParentPortalActivity as a fresh task. screenView goes verbatim into the "view" extra
     * and screenName into "title", with no encoding applied.
     */
    void showParentPortalScreen(String screenName, String screenView) {

        Intent intent = new Intent(MenuActivity.this, ParentPortalActivity.class);
        intent.putExtra("view", screenView);
        intent.putExtra("title", screenName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

}
