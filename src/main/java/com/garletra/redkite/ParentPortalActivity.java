/*
 * Shows one server page, chosen by the launching intent's "view" extra, in a WebView and passes
 * the stored login state to the server as cookies. onCreate inflates the shared web layout,
 * attaches a MainJavascriptHandler client and exposes StatusBarSize to page scripts as "Android".
 * Every load goes through reloadWebView, whether it comes from onCreate, from pull-to-refresh or
 * from the page's refreshPage call. The page's resizeBarEnabled call turns pull-to-refresh on or
 * off.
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

public class ParentPortalActivity extends MenuActivity {

    WebView vwWebview;
    UserSettings userSettings;

    /**
     * Holds the "view" extra so that every reload requests the same page. It is assigned only when
     * the extra is present and non-empty.
     */
    String view;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        userSettings = new UserSettings(getApplicationContext());

        ViewStub viewStub = findViewById(R.id.containerStud);

        // After inflation the stub leaves the hierarchy and findViewById returns null, so the
        // layout is inflated only while the stub is still there.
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
        vwWebview.setWebViewClient(new MainJavascriptHandler(ParentPortalActivity.this, drawer, userSettings, loadingView));

        vwWebview.addJavascriptInterface(new StatusBarSize(), "Android");

        vwWebview.getSettings().setJavaScriptEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key and an empty string both equal the default "". In either case no page
            // loads and no refresh listener is set.
            if(!extras.getString("view", "").equals("")) {

                view = extras.getString("view");
                reloadWebView(vwWebview, userSettings, view);

                // Lookup the swipe container view
                final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
                // Setup refresh listener which triggers new data loading
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadWebView(vwWebview, userSettings, view);
                        swipeLayout.setRefreshing(false);
                    }
                });
                // Pull-to-refresh stays off until the page reports a narrow width
                swipeLayout.setEnabled(false);
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Appends url_view unencoded to domain + "appv4/logged_in.cfm?view=". It then writes the
     * cookies and loads the URL, so a view of "abc" requests a URL ending in
     * "logged_in.cfm?view=abc".
     */
    public void reloadWebView(WebView webView, UserSettings userSettings, String url_view){
        String domain = getResources().getString(R.string.domain);
        String url = domain+"appv4/logged_in.cfm?view="+url_view;
        String sudoUser = userSettings.sudoUser();
        String kidSelected = userSettings.kidSelectedID();

        // The cookies are written before loadUrl so that the request already carries them.
        CookieManager.getInstance().setCookie(domain, "appversion=1.45");
        CookieManager.getInstance().setCookie(domain, "appsession="+userSettings.session());
        Log.d("TAG", url);

        // An empty stored value still writes "sudoUser=". This replaces a value left from an
        // earlier load instead of sending it again.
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        Log.d("TAG", url);
        webView.loadUrl(url);
    }

    /**
     * The WebView calls these methods on its own background thread, so each view change is posted
     * with runOnUiThread.
     */
    public class StatusBarSize {

        @JavascriptInterface
        public void resizeBarEnabled(final String theWidth) {

            runOnUiThread(new Runnable() {
                public void run() {

                    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
                    Log.d("TAG", theWidth);
                    // theWidth must be a whole-number string, because Integer.valueOf throws
                    // NumberFormatException on text such as "765.5".
                    int width = Integer.valueOf(theWidth);
                    Log.d("TAG", "theWidth1="+width);
                    // For example, "480" enables pull-to-refresh and "1024" disables it. A width
                    // of exactly 766 counts as wide.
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
            runOnUiThread(new Runnable() {
                public void run() {
                    reloadWebView(vwWebview, userSettings, view);
                }
            });

        }
    }

}
