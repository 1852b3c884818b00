/*
 * Shows a web dashboard page in a WebView and keeps its session state in cookies. onCreate
 * inflates the layout, sets a MainJavascriptHandler as the WebView client and exposes a
 * StatusBarSize bridge to page scripts as "Android", then loads the page through reloadWebView.
 * Pull-to-refresh and the page's own refreshPage call reuse reloadWebView, so every load rebuilds
 * the URL from the launching intent and rewrites the cookies from UserSettings. onActivityResult
 * sends picker results back to the handler along with the WebView.
 */
package com.garletra.redkite;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.microsoft.onedrivesdk.picker.IPickerResult;

public class HomeworkActivity extends MenuActivity {
	MainJavascriptHandler m_MainJavascriptHandler;
	UserSettings userSettings;
	WebView vwWebview;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSettings = new UserSettings(getApplicationContext());
		
	      ViewStub stub = findViewById(R.id.containerStud); 
	      if(stub != null) {
	           stub.setLayoutResource(R.layout.activity_main);
	           stub.inflate();
	      }

		vwWebview = findViewById(R.id.vwAdminWebview);
		vwWebview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		vwWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);		
		View loadingView = findViewById(R.id.loadingView);
		
		
		// The handler also serves as the WebView client (set below) and gets the inherited drawer
		// and the loading view. onActivityResult later reaches its picker through this field.
		m_MainJavascriptHandler = new MainJavascriptHandler(this,drawer,userSettings,loadingView);
		
		
		vwWebview.getSettings().setJavaScriptEnabled(true);

		vwWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		vwWebview.setWebChromeClient(new WebChromeClient());
		vwWebview.setWebViewClient(m_MainJavascriptHandler);

		vwWebview.addJavascriptInterface(new StatusBarSize(),"Android");
		vwWebview.getSettings().setJavaScriptEnabled(true);
		
		   // Lookup the swipe container view
	    final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
	    // Setup refresh listener which reloads the page
	    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	// Setting refreshing to false right after the reload request hides the spinner at
	        	// once rather than when the page finishes loading.
	        	reloadWebView(vwWebview,userSettings);
	        	swipeLayout.setRefreshing(false);
	        }
	    });
	    	    
	    // Pull-to-refresh starts disabled, and only a resizeBarEnabled call from the page with a
	    // width below 766 turns it on.
	    swipeLayout.setEnabled(false);
	    swipeLayout.setRefreshing(false);
	    
	    
		reloadWebView(vwWebview,userSettings);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only a non-null picker result is handled here and consumes the callback; any other
	    // result goes on to the superclass.
	    final IPickerResult result = m_MainJavascriptHandler.mPicker.getPickerResult(requestCode, resultCode, data);
	    if (result != null) {
	        m_MainJavascriptHandler.pickedFile(result,vwWebview);
	        return;
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Bridge exposed to page JavaScript. WebView calls these methods on a background thread, so
	 * each one posts its work to the UI thread before touching views.
	 */
	public class StatusBarSize {
		public @JavascriptInterface void resizeBarEnabled(final String theWidth) {
			runOnUiThread(new Runnable() {
				public void run() {
					final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
						Log.d("TAG",theWidth);
						
						// A non-numeric string makes Integer.valueOf throw NumberFormatException
						// inside this Runnable. For example, "500" enables the swipe layout and
						// "1024" disables it, and both branches clear the spinner first.
						Integer width = Integer.valueOf(theWidth);
						
						Log.d("TAG","theWidth1=" + width);
						
						if (width < 766)
						{
					 		swipeLayout.setRefreshing(false);
					 		swipeLayout.setEnabled(true);
						}
						else
						{
					 		swipeLayout.setRefreshing(false);
					 		swipeLayout.setEnabled(false);								
						}
				}
			});
		}

		public @JavascriptInterface void refreshPage() {
			runOnUiThread(new Runnable() {
				public void run() {
					reloadWebView(vwWebview,userSettings);
				}
			});
		}
	}
	
	public void reloadWebView(WebView vwWebView,UserSettings userSettings)
	{
        // The URL is the domain resource plus a fixed dashboard query, with each non-empty intent
        // extra appended as given. For example, a homeworkid extra of "42" yields
        // "...&hidenoticearea=1&homework_id=42". Only that key is renamed; the others keep their
        // names.
        String strWebAddress = getResources().getString(R.string.domain) + "appv4/logged_in.cfm";
        strWebAddress += "?view=dashboard&hidenoticearea=1";
		
		String strSudoUser = userSettings.sudoUser();
		String strKidSelectID = userSettings.kidSelectedID();

		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{

			// getString with a default returns "" for a missing key or a null value, so absent and
			// empty extras are both skipped.
			if (!extras.getString("type","").equals(""))
			{
				strWebAddress = strWebAddress + "&type=" + extras.getString("type");
			}
				
			if (!extras.getString("q","").equals(""))
			{
				strWebAddress = strWebAddress + "&q=" + extras.getString("q");
			}
				
			if (!extras.getString("homeworkid","").equals(""))
			{
				strWebAddress = strWebAddress + "&homework_id=" + extras.getString("homeworkid");
			}
				
			if (!extras.getString("classes","").equals(""))
			{
				strWebAddress = strWebAddress + "&classes=" + extras.getString("classes");
			}
			
			if (!extras.getString("current_date","").equals(""))
			{
				strWebAddress = strWebAddress + "&current_date=" + extras.getString("current_date");
			}

			if (!extras.getString("selected_current_date","").equals(""))
			{
				strWebAddress = strWebAddress + "&selected_current_date=" + extras.getString("selected_current_date");
			}
		}

		// The cookies are set before loadUrl so the request already carries the session, version,
		// sudo and child values.
		String cookieString = "appsession=" + userSettings.session();
		CookieManager.getInstance().setCookie(getResources().getString(R.string.domain), cookieString);

		Log.d("TAG", strWebAddress);			
		
		
	 	String versionName = "1.45";
	   	CookieManager.getInstance().setCookie(this.getString(R.string.domain),"appversion=" + versionName);
	   	
  	 	// An empty value is written as "sudoUser=" rather than skipped, which overwrites a value
  	 	// left from an earlier load. A non-empty value is URI-encoded first.
  	 	if (!strSudoUser.equals(""))
		{
	   	 	CookieManager.getInstance().setCookie(this.getString(R.string.domain),"sudoUser=" + Utils.encodeURIComponent(strSudoUser));
		}
		else
		{
	   	 	CookieManager.getInstance().setCookie(this.getString(R.string.domain),"sudoUser=");
		}

  	 	if (!strKidSelectID.equals(""))
		{
	   	 	CookieManager.getInstance().setCookie(this.getString(R.string.domain),"kidSelected=" + Utils.encodeURIComponent(strKidSelectID));
		}
		else
		{
				CookieManager.getInstance().setCookie(this.getString(R.string.domain),"kidSelected=");
		}
		
		// setAcceptThirdPartyCookies exists only from API 21, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(vwWebView, true);
		}

		vwWebView.loadUrl(strWebAddress);	
	}
}
