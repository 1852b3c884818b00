/*
 * Hosts the logged-in web app in a WebView. onCreate inflates the main layout into the menu
 * container, uses MainJavascriptHandler as the WebView client and exposes a StatusBarSize bridge
 * to page scripts as "Android", then loads the dashboard. reloadWebView writes the session, sudo
 * user and selected child from UserSettings into cookies for the domain before each load. That way
 * the first load, pull-to-refresh and the page's refreshPage call all send the same state. The
 * page turns pull-to-refresh on or off by reporting its width. File picker results come back
 * through onActivityResult to the handler.
 */
package com.garletra.redkite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.util.MainJavascriptHandler;
import com.garletra.redkite.util.Utils;
import com.microsoft.onedrivesdk.picker.IPickerResult;

public class MainActivity extends MenuActivity {

    /**
     * Built once in onCreate and shared by the bridge, the refresh listener and the handler;
     * reloadWebView reads it on every load.
     */
    UserSettings userSettings;
    WebView vwWebview;

    public class StatusBarSize {
        @JavascriptInterface
        public void resizeBarEnabled(String theWidth) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
                    // COME IN EVERY TIME FOR RELOAD
                    Log.d("TAG", theWidth);
                    // theWidth must be a decimal integer string. Widths below 766 allow
                    // pull-to-refresh, so 500 enables it and 1024 disables it; either way any
                    // running spinner stops.
                    int theWidthInt = Integer.valueOf(theWidth);
                    Log.d("TAG", "theWidth1=" + theWidthInt);
                    if (theWidthInt < 766) {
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
                    reloadWebView(vwWebview, userSettings);
                }
            });
        }
    }

    // This is where our call backs from filepicker come
    MainJavascriptHandler m_MainJavascriptHandler;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = new UserSettings(getApplicationContext());

        // The stub is inflated only if it is still present. The WebView and swipe container found
        // below come from activity_main.
        ViewStub stub = findViewById(R.id.containerStud);
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_main);
            stub.inflate();
        }


        vwWebview = findViewById(R.id.vwAdminWebview);
        vwWebview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        vwWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Allow remote debugging of the web content in debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        View loadingView = findViewById(R.id.loadingView);
        // Receives the inherited drawer and the loading view. It also becomes the WebView client
        // below and owns the picker used in onActivityResult.
        m_MainJavascriptHandler = new MainJavascriptHandler(this, drawer, userSettings, loadingView);

        WebSettings webSettings = vwWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        vwWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        vwWebview.setWebChromeClient(new WebChromeClient());

        vwWebview.addJavascriptInterface(new StatusBarSize(), "Android");
        vwWebview.setWebViewClient(m_MainJavascriptHandler);
        vwWebview.getSettings().setJavaScriptEnabled(true);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadWebView(vwWebview, userSettings);
                        // Stops the spinner at once; the reload is not awaited.
                        swipeLayout.setRefreshing(false);
                    }
                }
        );

        // IF APPROPRIATE ONLY, WILL COME IN AS TRUE FROM JAVASCRIPT IN PAGE (responsive width)
        swipeLayout.setEnabled(false);

        // IF APPROPRIATE ONLY, WILL COME IN AS TRUE FROM JAVASCRIPT IN PAGE  (responsive width)
        swipeLayout.setRefreshing(false);


        reloadWebView(vwWebview, userSettings);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // add this to our processing
        IPickerResult result = m_MainJavascriptHandler.mPicker.getPickerResult(
                requestCode, resultCode, data);

        // A non-null result means the request belonged to the picker and goes to the page through
        // the handler; every other result goes to the superclass.
        if (result != null) {
            m_MainJavascriptHandler.pickedFile(result, vwWebview);
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cookies are set before loadUrl so that the dashboard request carries them. An empty sudo
     * user or child ID is written as an empty cookie, replacing any value from an earlier state.
     */
    public void reloadWebView(WebView vwWebview, UserSettings userSettings) {
        String domain = getResources().getString(R.string.domain);
        String LOAD_URL = domain + "appv4/logged_in.cfm?view=dashboard";
        String sudoID = userSettings.sudoUser();
        String childId = userSettings.kidSelectedID();
        CookieManager.getInstance().setCookie(domain, "appsession=" + userSettings.session());
        Log.d("TAG", LOAD_URL);
        CookieManager.getInstance().setCookie(domain, "appversion=1.45");
        if (!sudoID.equals("")) {
            CookieManager.getInstance().setCookie(domain, "sudoUser=" + Utils.encodeURIComponent(sudoID));
        } else {
            CookieManager.getInstance().setCookie(domain, "sudoUser=");
        }

        if (!childId.equals("")) {
            CookieManager.getInstance().setCookie(domain, "kidSelected=" + Utils.encodeURIComponent(childId));
        } else {
            CookieManager.getInstance().setCookie(domain, "kidSelected=");
        }

        // To be able to get to anyother domain for images etc we have to set third party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(vwWebview, true);
        }

        Log.d("TAG", LOAD_URL);
        vwWebview.loadUrl(LOAD_URL);
    }

}
