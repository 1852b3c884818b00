/*
 * Shows the server's timetable page in a WebView and hands the stored login state to the server as
 * cookies. onCreate inflates the shared web layout, attaches a MainJavascriptHandler client,
 * exposes StatusBarSize to page scripts as "Android", sets the pull-to-refresh listener and then
 * loads the page. Every load goes through reloadWebView, whether it comes from onCreate, from a
 * swipe or from the page's refreshPage call. resizeBarEnabled lets the page switch pull-to-refresh
 * on or off by width.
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

public class TimetableActivity extends MenuActivity {

    WebView vwWebview;
    UserSettings userSettings;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        userSettings = new UserSettings(getApplicationContext());

        ViewStub viewStub = findViewById(R.id.containerStud);

        // Inflates only while the stub is still in the hierarchy; once inflated, it is replaced
        // and this lookup returns null.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.activity_main);
            viewStub.inflate();
        }

        vwWebview = findViewById(R.id.vwAdminWebview);
        vwWebview.setBackgroundColor(Color.parseColor("#FFFFFF"));
        vwWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        vwWebview.getSettings().setJavaScriptEnabled(true);
        vwWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        vwWebview.setWebChromeClient(new WebChromeClient());
        View loadingView = findViewById(R.id.loadingView);
        vwWebview.setWebViewClient(new MainJavascriptHandler(TimetableActivity.this, drawer, userSettings, loadingView));

        // A script interface takes effect only on the next page load, so it is attached before the
        // first loadUrl.
        vwWebview.addJavascriptInterface(new StatusBarSize(), "Android");

        vwWebview.getSettings().setJavaScriptEnabled(true);

        // Lookup the swipe container view
        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWebView(vwWebview, userSettings);
                // The spinner is hidden at once and does not follow the load, which continues in
                // the WebView.
                swipeLayout.setRefreshing(false);
            }
        });

        // Runs last, so the client and the "Android" object are both in place when the page first
        // loads.
        reloadWebView(vwWebview, userSettings);
    }

    /**
     * Always requests domain + "appv4/logged_in.cfm?view=timetable" and sets the appversion,
     * appsession, sudoUser and kidSelected cookies on the domain first.
     */
    public void reloadWebView(WebView webView, UserSettings userSettings){
        String domain = getResources().getString(R.string.domain);
        String url = domain+"appv4/logged_in.cfm?view=timetable";
        String sudoUser = userSettings.sudoUser();
        String kidSelected = userSettings.kidSelectedID();

        CookieManager.getInstance().setCookie(domain, "appversion=1.45");
        CookieManager.getInstance().setCookie(domain, "appsession="+userSettings.session());
        Log.d("TAG", url);

        // An empty sudoUser writes an empty cookie, so an earlier value is overwritten rather than
        // kept.
        if (!sudoUser.equals("")) {
            CookieManager.getInstance().setCookie(domain, "sudoUser="+Utils.encodeURIComponent(sudoUser));
        } else {
            CookieManager.getInstance().setCookie(domain, "sudoUser=");
        }

        if (!kidSelected.equals("")) {
            CookieManager.getInstance().setCookie(domain, "kidSelected="+Utils.encodeURIComponent(kidSelected));
        } else {
            CookieManager.getInstance().setCookie(domain, "kidSelected=");
        }

        // setAcceptThirdPartyCookies exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        Log.d("TAG", url);
        webView.loadUrl(url);
    }

    public class StatusBarSize {

        @JavascriptInterface
        public void resizeBarEnabled(final String theWidth) {

            // JavascriptInterface methods run on a WebView thread, and SwipeRefreshLayout must be
            // changed on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {

                    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
                    Log.d("TAG", theWidth);
                    // The page must pass a whole-number string, and text such as "800px" throws
                    // NumberFormatException.
                    int width = Integer.valueOf(theWidth);
                    Log.d("TAG", "theWidth1="+width);
                    // For example, a width of 600 turns pull-to-refresh on and 900 turns it off.
                    if (width<766) {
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
            Log.d("TAG", "TIMETABLE RELOAD");
            runOnUiThread(new Runnable() {
                public void run() {
                    reloadWebView(vwWebview, userSettings);
                }
            });

        }
    }

}
