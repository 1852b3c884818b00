/*
 * Shows a navigation drawer: a list of menu entries picked from the stored user settings, which on
 * phones slides a separate content container aside to open or close. The constructors inflate the
 * layout and bind an adapter to one shared list, then initialize must supply the listener and
 * content view; on non-tablets it also builds the slide animation. toggleDrawer starts that
 * animation, whose start rebuilds the menu through initMenu (and adminMenu for admin logins) and
 * whose end reports the result or hides the drawer. Row taps and child picks are passed on to the
 * listener.
 */
package com.garletra.redkite.compounds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garletra.redkite.R;
import com.garletra.redkite.adapters.NavigationAdapter;
import com.garletra.redkite.adapters.NavigationAdapterAction;
import com.garletra.redkite.data.ActionType;
import com.garletra.redkite.data.Kids;
import com.garletra.redkite.data.NavigationItem;
import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.util.PanelSlideAnimation;
import com.garletra.redkite.util.Utils;

import java.util.ArrayList;

/**
 * The view's visibility doubles as its open state, so only the animation listener and drawerClosed
 * should change it.
 */
public class LeftMenuSidebar extends LinearLayout {
    private Context context;
    private PanelSlideAnimation drawerAnimation;
    private LeftMenuSidebarListener _delegate;
    private ViewGroup _fullscreen_content;
    private boolean _onLeftSide;
    private boolean _isTablet;
    /**
     * Owned here and shared by reference with the adapter, so menu rebuilds must mutate this
     * instance in place rather than replace it.
     */
    ArrayList<NavigationItem> list;
    private ListView listview;
    NavigationAdapter adapter;

    /**
     * Callbacks the host receives: the will-callbacks come from the animation start and the
     * did-callbacks from its end, in that order.
     */
    public interface LeftMenuSidebarListener {
        public void drawerWillOpen();

        public void drawerWillClose();

        public void drawerDidOpen();

        public void drawerDidClose();

        public void onItemChosen(NavigationItem item);

        public void SelectChild(Kids kid);
    }

    /**
     * Shared setup for every constructor; it runs before initialize, so _delegate is still null at
     * this point.
     */
    private void inflate(Context context) {
        this.context = context;
        list = new ArrayList<NavigationItem>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views directly to the sidebar,
        // which findViewById then relies on.
        inflater.inflate(R.layout.fragment_navigation_drawer, this);
        listview = this.findViewById(R.id.left_menu);
        // Both scroll callbacks are empty, so this listener changes no behaviour.
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        setUpToolbar();

        // The adapter gets the same list object that initMenu later fills, so a
        // notifyDataSetChanged call is enough to show new entries.
        adapter = new NavigationAdapter(getContext(), new NavigationAdapterAction() {
            @Override
            public void SelectChild(Kids kid) {
                // _delegate is only set in initialize, so a child must not be picked through the
                // adapter before that call.
                _delegate.SelectChild(kid);
            }
        }, R.layout.row_navigation_row, list);
        listview.setAdapter(adapter);
    }

    public LeftMenuSidebar(Context context) {
        super(context);
        inflate(context);
    }

    public LeftMenuSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    @SuppressLint("NewApi")
    public LeftMenuSidebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * Must be called once after construction and after the view has FrameLayout layout params,
     * since setDirection casts them. On tablets no animation is created and setDirection is
     * skipped, and toggleDrawer depends on drawerAnimation, so it is only usable when isTablet is
     * false.
     */
    public void initialize(LeftMenuSidebarListener delegate, ViewGroup fullscreen_content, boolean onLeftSide,
                           boolean isTablet) {
        this._delegate = delegate;
        this._fullscreen_content = fullscreen_content;
        this._isTablet = isTablet;

        if (!isTablet) {
            setDirection(onLeftSide);
            // The margin constant follows the drawer side, so the content container is offset from
            // the edge where the drawer sits.
            drawerAnimation = new PanelSlideAnimation(_fullscreen_content,
                    onLeftSide ? PanelSlideAnimation.LEFT_MARGIN : PanelSlideAnimation.RIGHT_MARGIN);
            drawerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The drawer becomes visible at the start of both opening and closing so it
                    // stays on screen while it slides; it is hidden again only in drawerClosed.
                    setVisibility(VISIBLE);

                    // A non-zero target offset means the panel is opening; toggleDrawer always
                    // uses 0 as the closing target.
                    if (drawerAnimation.endOffset != 0) {
                        // willOpen rebuilds the menu here, so the entries reflect current settings
                        // each time the drawer opens.
                        willOpen();
                    } else {
                        willClose();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Same endOffset test as at start, so each animation yields a matching
                    // willOpen/drawerOpened or willClose/drawerClosed pair.
                    if (drawerAnimation.endOffset == 0) {
                        drawerClosed();
                    } else {
                        drawerOpened();
                    }
                }
            });
        }
    }

    public void willClose() {
        this._delegate.drawerWillClose();
    }


    /**
     * Narrows the drawer on wide screens by setting the margin on the side facing the content.
     * Example: 1600 px wide at density 2 is 800 dp, above 700, so gutter = 1600 - 600 = 1000 px,
     * leaving 600 px (300 dp) for the drawer.
     */
    private void setDirection(boolean onLeftSide) {
        this._onLeftSide = onLeftSide;

        Point screenSize = Utils.getScreenSize(getContext());
        int screenWidth = screenSize.x;
        float screenDensity = Utils.getScreenDensity(getContext());

        // On wide screens, limit the drawer to 300dp by pushing the opposite margin in
        if (screenWidth / screenDensity > 700) {
            int gutter = (int) (300 * screenDensity);
            gutter = screenWidth - gutter;
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) this.getLayoutParams();

            // A left-side drawer takes its gutter on the right, and a right-side drawer on the
            // left.
            if (this._onLeftSide)
                fl.rightMargin = gutter;
            else
                fl.leftMargin = gutter;

            // Passes the margins just assigned back through setMargins; no new values are
            // introduced here.
            fl.setMargins(fl.leftMargin, fl.topMargin, fl.rightMargin, fl.bottomMargin);
        }
    }

    public boolean drawerIsOpen() {
        return this.getVisibility() == VISIBLE;
    }

    public void toggleDrawer() {
        toggleDrawer(!drawerIsOpen());
    }

    /**
     * Does nothing when the drawer is already in the requested state, which keeps repeated calls
     * from restarting the animation.
     */
    public void toggleDrawer(boolean willOpen) {
        if (willOpen == drawerIsOpen()) {
            return;
        }

        Log.d("DRAWER", "drawer will " + (willOpen ? "OPEN" : "CLOSE"));

        // The current measured width sets the slide distance: opening runs from 0 to the width,
        // closing from the width back to 0.
        int width = this.getMeasuredWidth();
        float start = 0;
        float end = 0;

        if (willOpen) {
            end = width;
            start = 0;
        } else {
            end = 0;
            start = width;
        }

        // The animation moves the content container given in initialize, not this view.
        drawerAnimation.prepareForAnimation(200, start, end);
        this.startAnimation(drawerAnimation);
    }

    /**
     * The menu is rebuilt before the listener hears drawerWillOpen, so the host sees the new
     * entries.
     */
    public void willOpen() {
        initMenu();
        this._delegate.drawerWillOpen();
    }

    public void drawerOpened() {
        this._delegate.drawerDidOpen();
    }

    public void drawerClosed() {
        this._delegate.drawerDidClose();

        // Tablets keep the drawer permanently visible, so only phones hide it after closing.
        if (!_isTablet)
            this.setVisibility(GONE);
    }

    /**
     * Appends admin entries according to sudoType without clearing the list; initMenu calls it
     * after Home and before Logout, so the list is already reset. Each branch ends with Users and,
     * when the acting user's email differs from the account email, Clear User.
     */
    public void adminMenu() {

        // Settings are read fresh on every call, so menu changes follow whatever is stored at that
        // moment.
        final UserSettings us = new UserSettings(getContext().getApplicationContext());
        String sudoType = us.sudoType();

        if (sudoType.equals("staff")) {
            if (us.switchTeacherParent().equals("1"))
                list.add(new NavigationItem(true, "Switch to Parent View", "0", "", R.drawable.menu_switch_staff,
                        ActionType.SWiTCH_TEACHER_PARENT));

            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
            list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));

            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));

            list.add(new NavigationItem(true, "Users", "0", "", R.drawable.menu_user, ActionType.USERS));

            // Inside this branch sudoType is already "staff", so only the email comparison can
            // change the outcome; the same holds for the named branches below.
            if (!sudoType.equals("") && !us.sudoUserEmail().equals(us.email()))
                list.add(new NavigationItem(false, "Clear User", "0", "", R.drawable.menu_clearuser, ActionType.CLEAR_USER));

        } else if (sudoType.equals("temp_staff")) {
            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
            list.add(new NavigationItem(true, "Users", "0", "", R.drawable.menu_user, ActionType.USERS));

            if (!sudoType.equals("") && !us.sudoUserEmail().equals(us.email()))
                list.add(new NavigationItem(false, "Clear User", "0", "", R.drawable.menu_clearuser, ActionType.CLEAR_USER));
        } else if (sudoType.equals("student")) {
            // Student entries pass us.homework() as an extra value to the Homework item, unlike
            // the other branches.
            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK, us.homework()));
            list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
            list.add(new NavigationItem(true, "Parent Portal", "0", "", R.drawable.menu_parent_portal, ActionType.PARENT_PORTAL));
            list.add(new NavigationItem(false, "Attendance", "0", "", R.drawable.menu_attendance, ActionType.ATTENDANCE));
            list.add(new NavigationItem(false, "Behaviour", "0", "", R.drawable.menu_behaviour, ActionType.BEHAVIOUR));
            if (us.featureTermlyReports().equals("1"))
                list.add(new NavigationItem(false, "Termly Report", "0", "", R.drawable.menu_termly_reports, ActionType.SCORE));
            list.add(new NavigationItem(false, "Teachers", "0", "", R.drawable.menu_teachers, ActionType.MY_TEACHER));

            list.add(new NavigationItem(true, "Users", "0", "", R.drawable.menu_user, ActionType.USERS));
            if (!sudoType.equals("") && !us.sudoUserEmail().equals(us.email()))
                list.add(new NavigationItem(false, "Clear User", "0", "", R.drawable.menu_clearuser, ActionType.CLEAR_USER));

        } else if (sudoType.equals("parent")) {
            // The parent view mirrors initMenu's parent menu but adds Users and Clear User.
            if (us.switchTeacherParent().equals("1"))
                list.add(new NavigationItem(true, "Switch to Staff View", "0", "", R.drawable.menu_switch_staff, ActionType.SWiTCH_TEACHER_PARENT));

            list.add(new NavigationItem(true, "Select Child", "0", "", R.drawable.menu_select_child, ActionType.SELECT_CHILD));

            // Child-specific entries appear only when a child id is stored. Example: with no child
            // and the switch flag off this branch adds Select Child, Messages and Users.
            if (!us.kidSelectedID().equals("")) {
                list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
                list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
            }

            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));

            if (!us.kidSelectedID().equals("")) {
                list.add(new NavigationItem(true, "Parent Portal", "0", "", R.drawable.menu_parent_portal, ActionType.PARENT_PORTAL));
                list.add(new NavigationItem(false, "Attendance", "0", "", R.drawable.menu_attendance, ActionType.ATTENDANCE));
                list.add(new NavigationItem(false, "Behaviour", "0", "", R.drawable.menu_behaviour, ActionType.BEHAVIOUR));
                if (us.featureTermlyReports().equals("1"))
                    list.add(new NavigationItem(false, "Termly Report", "0", "", R.drawable.menu_termly_reports, ActionType.SCORE));
                list.add(new NavigationItem(false, "Teachers", "0", "", R.drawable.menu_teachers, ActionType.MY_TEACHER));
            }


            list.add(new NavigationItem(true, "Users", "0", "", R.drawable.menu_user, ActionType.USERS));
            if (!sudoType.equals("") && !us.sudoUserEmail().equals(us.email()))
                list.add(new NavigationItem(false, "Clear User", "0", "", R.drawable.menu_clearuser, ActionType.CLEAR_USER));


        } else {

            if (us.switchTeacherParent().equals("1"))
                list.add(new NavigationItem(true, "Switch to Parent View", "0", "", R.drawable.menu_switch_staff,
                        ActionType.SWiTCH_TEACHER_PARENT));

            // Homework, Timetable and Messages are shown here only when hasClasses is "1".
            if (us.hasClasses().equals("1")) {
                list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
                list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
                list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
            }

            list.add(new NavigationItem(true, "Users", "0", "", R.drawable.menu_user, ActionType.USERS));
            // This branch also covers an empty sudoType, where the empty check blocks Clear User
            // regardless of the emails.
            if (!sudoType.equals("") && !us.sudoUserEmail().equals(us.email()))
                list.add(new NavigationItem(false, "Clear User", "0", "", R.drawable.menu_clearuser, ActionType.CLEAR_USER));

        }

    }

    /**
     * Rebuilds the whole menu for the stored loginType: Home first, Logout last, and role-specific
     * entries between. Any loginType other than staff, admin, temp_staff or student gets the
     * child-based menu.
     */
    public void initMenu() {

        final UserSettings us = new UserSettings(getContext().getApplicationContext());

        String loginType = us.loginType();

        // Clearing rather than reallocating keeps the list the adapter holds.
        list.clear();

        list.add(new NavigationItem(true, "Home", "0", "", R.drawable.menu_home, ActionType.HOME));

        if (loginType.equals("staff")) {
            if (us.switchTeacherParent().equals("1"))
                list.add(new NavigationItem(true, "Switch to Parent View", "0", "", R.drawable.menu_switch_staff,
                        ActionType.SWiTCH_TEACHER_PARENT));

            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
            list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
        } else if (loginType.equals("admin")) {
            // Admins get entries chosen by sudoType instead of loginType.
            adminMenu();
        } else if (loginType.equals("temp_staff")) {
            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
        } else if (loginType.equals("student")) {
            list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK, us.homework()));
            list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
            list.add(new NavigationItem(true, "Parent Portal", "0", "", R.drawable.menu_parent_portal, ActionType.PARENT_PORTAL));
            list.add(new NavigationItem(false, "Attendance", "0", "", R.drawable.menu_attendance, ActionType.ATTENDANCE));
            list.add(new NavigationItem(false, "Behaviour", "0", "", R.drawable.menu_behaviour, ActionType.BEHAVIOUR));
            if (us.featureTermlyReports().equals("1"))
                list.add(new NavigationItem(false, "Termly Report", "0", "", R.drawable.menu_termly_reports, ActionType.SCORE));
            list.add(new NavigationItem(false, "Teachers", "0", "", R.drawable.menu_teachers, ActionType.MY_TEACHER));
            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));
        } else {

            // Each entry in this branch that depends on a selected child is skipped while
            // kidSelectedID is empty.
            if (us.switchTeacherParent().equals("1"))
                list.add(new NavigationItem(true, "Switch to Staff View", "0", "", R.drawable.menu_switch_staff, ActionType.SWiTCH_TEACHER_PARENT));

            list.add(new NavigationItem(true, "Select Child", "0", "", R.drawable.menu_select_child, ActionType.SELECT_CHILD));

            if (!us.kidSelectedID().equals("")) {
                list.add(new NavigationItem(true, "Homework", "0", "", R.drawable.menu_homework, ActionType.HOMEWORK));
                list.add(new NavigationItem(true, "Timetable", "0", "", R.drawable.menu_timetable, ActionType.TIMETABLE));
            }

            list.add(new NavigationItem(true, "Messages", "0", "", R.drawable.menu_note, ActionType.NOTIFICATION, us.notifications()));

            if (!us.kidSelectedID().equals("")) {
                list.add(new NavigationItem(true, "Parent Portal", "0", "", R.drawable.menu_parent_portal, ActionType.PARENT_PORTAL));
                list.add(new NavigationItem(false, "Attendance", "0", "", R.drawable.menu_attendance, ActionType.ATTENDANCE));
                list.add(new NavigationItem(false, "Behaviour", "0", "", R.drawable.menu_behaviour, ActionType.BEHAVIOUR));
                if (us.featureTermlyReports().equals("1"))
                    list.add(new NavigationItem(false, "Termly Report", "0", "", R.drawable.menu_termly_reports, ActionType.SCORE));
                list.add(new NavigationItem(false, "Teachers", "0", "", R.drawable.menu_teachers, ActionType.MY_TEACHER));
            }


        }

        // Logout is appended after every branch, so it is always the last row.
        list.add(new NavigationItem(true, "Logout", "0", "", R.drawable.menu_logout, ActionType.LOGOUT));

        // Replaced on every rebuild; only one listener is active at a time.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reads the item back from the list view, so the position maps to the entry
                // currently in the shared list.
                NavigationItem ni = (NavigationItem) listview.getItemAtPosition(position);
                _delegate.onItemChosen(ni);
            }
        });

        // The badge count is read from settings again here, separately from the per-item values
        // added above.
        adapter.setMessagesBadge(us.notifications());
        // Needed because the shared list was changed directly; without it the list view could show
        // stale rows.
        adapter.notifyDataSetChanged();
    }

    private void setUpToolbar() {
    }

}
