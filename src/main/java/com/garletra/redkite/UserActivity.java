/*
 * Shows the server's users page in a WebView and passes the stored login state as cookies.
 * onCreate inflates the shared web layout, attaches a MainJavascriptHandler client with the drawer
 * and loading view, registers StatusBarSize as the script object "Android" and sets a
 * pull-to-refresh listener before the first load. reloadWebView handles all loads: the first one,
 * each swipe and each refreshPage call from the page. The page's resizeBarEnabled call decides
 * whether swiping is allowed.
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

/**
 * Shows the server users page in a web view.
 */
public class UserActivity extends MenuActivity {

    WebView vwWebview;
    UserSettings userSettings;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        userSettings = new UserSettings(getApplicationContext());

        ViewStub viewStub = findViewById(R.id.containerStud);

        // The stub is inflated only on the first lookup; after that it is gone from the hierarchy
        // and findViewById returns null.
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
        vwWebview.setWebViewClient(new MainJavascriptHandler(UserActivity.this, drawer, userSettings, loadingView));

        // Registered before loadUrl, because an added interface becomes visible to scripts only
        // from the next page load.
        vwWebview.addJavascriptInterface(new StatusBarSize(), "Android");

        vwWebview.getSettings().setJavaScriptEnabled(true);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWebView(vwWebview, userSettings);
                // Stops the spinner immediately after the reload starts, so it does not wait for
                // the page to finish.
                swipeLayout.setRefreshing(false);
            }
        });

        // The first load happens after every client and listener above is attached.
        reloadWebView(vwWebview, userSettings);
    }

    /**
     * Builds domain + "appv4/logged_in.cfm?view=users", refreshes the session cookies for the
     * domain and loads that URL. The same URL is used on every call.
     */
    public void reloadWebView(WebView webView, UserSettings userSettings){
        String domain = getResources().getString(R.string.domain);
        String url = domain+"appv4/logged_in.cfm?view=users";
        String sudoUser = userSettings.sudoUser();
        String kidSelected = userSettings.kidSelectedID();

        CookieManager.getInstance().setCookie(domain, "appversion=1.45");
        CookieManager.getInstance().setCookie(domain, "appsession="+userSettings.session());
        Log.d("TAG", url);

        // When a value is stored it is passed through Utils.encodeURIComponent. When it is empty,
        // "sudoUser=" overwrites any earlier cookie.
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

        // Guarded because setAcceptThirdPartyCookies was added in API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        Log.d("TAG", url);
        webView.loadUrl(url);
    }

    public class StatusBarSize {

        @JavascriptInterface
        public void resizeBarEnabled(final String theWidth) {

            // Calls from page scripts arrive off the UI thread, so the layout change is posted to
            // it.
            runOnUiThread(new Runnable() {
                public void run() {

                    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
                    Log.d("TAG", theWidth);
                    // theWidth has to parse as an int; for example, "765.5" makes Integer.valueOf
                    // throw.
                    int width = Integer.valueOf(theWidth);
                    Log.d("TAG", "theWidth1="+width);
                    // Below 766 pull-to-refresh is enabled.
                    if (width<766) {
                        // The spinner is cleared on both branches, so switching the layout never
                        // leaves it spinning.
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
            runOnUiThread(new Runnable() {
                public void run() {
                    // A page-triggered reload also rewrites the cookies, so changed settings reach
                    // the server.
                    reloadWebView(vwWebview, userSettings);
                }
            });

        }
    }

}
