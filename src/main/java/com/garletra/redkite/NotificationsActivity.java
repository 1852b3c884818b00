/*
 * Shows the portal's messages page in a WebView inside the MenuActivity layout. onCreate inflates
 * activity_main into the layout's stub, sets up the WebView with JavaScript, a
 * MainJavascriptHandler client and a bridge named "Android", then loads the page. reloadWebView
 * sets the session, sudo user and selected child as cookies from UserSettings and adds optional
 * type, edit and notify parameters from the launching intent to the URL. The page calls the bridge
 * to switch pull-to-refresh on or off by its width and to ask for a reload.
 */
package com.garletra.redkite;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.util.MainJavascriptHandler;
import com.garletra.redkite.util.Utils;

public class NotificationsActivity extends MenuActivity {
    /**
     * Kept in fields because the JavaScript bridge's refreshPage reloads with these same objects.
     */
    WebView vwWebview;

    UserSettings userSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it sets the menu layout and the drawer field that the web view client
        // below receives.
        super.onCreate(savedInstanceState);

        userSettings = new UserSettings(getApplicationContext());

        // The stub is null once it has already been inflated and replaced, and then the web view
        // is expected to be in the layout already.
        ViewStub stub = findViewById(R.id.containerStud);
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_main);
            stub.inflate();
        }

        vwWebview = findViewById(R.id.vwAdminWebview);
        vwWebview.setBackgroundColor(Color.parseColor("#FFFFFF"));
        vwWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        vwWebview.getSettings().setJavaScriptEnabled(true);
        vwWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        vwWebview.setWebChromeClient(new WebChromeClient());
        View loadingView = findViewById(R.id.loadingView);

        // The client gets the drawer, the settings and the loading view.
        vwWebview.setWebViewClient(new MainJavascriptHandler(this, drawer, userSettings, loadingView));
        // Page scripts reach the StatusBarSize methods as Android.resizeBarEnabled and
        // Android.refreshPage.
        vwWebview.addJavascriptInterface(new StatusBarSize(), "Android");
        vwWebview.getSettings().setJavaScriptEnabled(true);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped right after loadUrl is called, not when the page
                        // finishes loading.
                        reloadWebView(vwWebview, userSettings);
                        swipeLayout.setRefreshing(false);

                    }
                });

        // Disable Refresh
        swipeLayout.setEnabled(false);
        // Pull-to-refresh starts off and is only switched on when the page reports a width under
        // 766 through resizeBarEnabled.
        swipeLayout.setRefreshing(false);

        reloadWebView(vwWebview, userSettings);
    }

    public void reloadWebView(WebView vwWebview, UserSettings us) {

        // The domain resource is both the cookie domain and the URL prefix, so it must end with
        // "/" before "appv4/" is appended.
        String domain = getResources().getString(R.string.domain);
        String strURL = domain + "appv4/logged_in.cfm?view=messages";

        String tempSudoUser = us.sudoUser();
        String tempKidSelected = us.kidSelectedID();

        // Cookies are set before loadUrl so the first request already carries the session.
        CookieManager.getInstance().setCookie(domain, "appversion=1.45");
        CookieManager.getInstance().setCookie(domain, "appsession=" + us.session());
        Log.d("TAG", strURL);

        // An empty sudo user or child is still written as an empty cookie, replacing a value left
        // by an earlier load. sudoUser() and kidSelectedID() are compared with equals, so they
        // must not return null.
        if (!tempSudoUser.equals("")) {
            CookieManager.getInstance().setCookie(domain, "sudoUser=" + Utils.encodeURIComponent(tempSudoUser));
        } else {
            CookieManager.getInstance().setCookie(domain, "sudoUser=");
        }
        if (!tempKidSelected.equals("")) {
            // add kidSelected
            CookieManager.getInstance().setCookie(domain, "kidSelected=" + Utils.encodeURIComponent(tempKidSelected));
        } else {
            CookieManager.getInstance().setCookie(domain, "kidSelected=");
        }

        // Third-party cookie acceptance per WebView exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(vwWebview, true);
        }

        // Each extra is added only when non-empty and unencoded, and edit_id is sent as editid.
        // For example, type "homework" and edit_id "5" give
        // ...view=messages&type=homework&editid=5.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {

            String strType = bundle.getString("type", "");
            if (!strType.equals("")) {
                strURL = strURL + "&type=" + bundle.getString("type");
            }

            String strEditID = bundle.getString("edit_id", "");
            if (!strEditID.equals("")) {
                strURL = strURL + "&editid=" + bundle.getString("edit_id");
            }

            String strNotifyID = bundle.getString("notify_id", "");
            if (!strNotifyID.equals("")) {
                strURL = strURL + "&notify_id=" + bundle.getString("notify_id");
            }
        }

        Log.d("TAG", strURL);
        vwWebview.loadUrl(strURL);
    }

    /**
     * Methods exposed to page JavaScript. They are called on a WebView background thread, which is
     * why each one hands its work to the UI thread.
     */
    public class StatusBarSize {

        @JavascriptInterface
        public void resizeBarEnabled(final String theWidth) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final SwipeRefreshLayout swipeLayout = NotificationsActivity.this.findViewById(R.id.swipe_container);

                    Log.d("TAG", theWidth);
                    // theWidth must be an integer string; a value such as "765.5" makes valueOf
                    // throw on the UI thread.
                    int width = Integer.valueOf(theWidth);

                    Log.d("TAG", "theWidth1=" + width);

                    // Narrow layouts get pull-to-refresh: 700 enables it, while 766 or more
                    // disables it. Both paths stop any refresh already in progress.
                    if (width < 766) {
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setEnabled(true);
                    } else {
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setEnabled(false);
                    }
                }
            });
        }

        @JavascriptInterface
        public void refreshPage() {
            NotificationsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reload reads the launching intent again, so the type, edit and notify
                    // parameters are kept.
                    NotificationsActivity.this.reloadWebView(vwWebview, userSettings);
                }
            });
        }
    }
}
