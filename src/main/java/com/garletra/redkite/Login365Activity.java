/*
 * Runs a Microsoft sign-in page in a WebView and turns its final redirect into a stored login.
 * onCreate loads the login page with the saved c4Token. MyWebViewClient watches every navigation,
 * and on a logintomicrosoft URL it decodes the JSON result, may offer fingerprint registration,
 * and then calls loginUsed365. loginUsed365 either saves the session and opens MainActivity or
 * passes a step and email back to the calling activity.
 */
package com.garletra.redkite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.util.ProcessFingerPrint;
import com.mtramin.rxfingerprint.RxFingerprint;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Login365Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);

		UserSettings userSettings = new UserSettings(getApplicationContext());

		WebView vwWebView = findViewById(R.id.webView_DetailView);
		String strWebAddress = getResources().getString(R.string.domain);


		vwWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
   		vwWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		strWebAddress = strWebAddress  + "appv4/login365.cfm?l=1&c4token=" + userSettings.c4Token() + "&loginUsingMicrosoft=1";

		Log.d("TAG",strWebAddress);
		vwWebView.setWebChromeClient(new WebChromeClient());
		vwWebView.setWebViewClient(new MyWebViewClient());		
		vwWebView.getSettings().setJavaScriptEnabled(true);
		vwWebView.loadUrl(strWebAddress);
	}

	public void loginUsed365(JSONObject jsonObj) throws JSONException
	{
		try {
			// SUCCESS is compared as the string "1". Any other value takes the else branch, which
			// needs EMAIL and STEP.
			if (jsonObj.getString("SUCCESS").equals("1")) {
				UserSettings userSettings = new UserSettings(getApplicationContext());
	
				// Each getString throws JSONException when its key is missing. The catch below
				// only logs it, so setters that already ran stay saved and no activity starts.
				userSettings.setLoginType(jsonObj.getString("TYPE"));
				userSettings.setName(jsonObj.getString("NAME"));
				userSettings.setEmail(jsonObj.getString("USERNAME"));
				userSettings.setSession(jsonObj.getString("SESSION"));
				userSettings.setLastUserID(jsonObj.getString("SIMSID"));
				userSettings.setHasClasses(jsonObj.getString("HASCLASSES"));
				userSettings.setNotifications(jsonObj.getString("NOTE_COUNT"));
				// The boolean is stored as "1" or "0" twice, once as the current switch flag and
				// once as the login-time copy.
				userSettings.setSwitchTeacherParent(jsonObj.getBoolean("SWITCHTEACHERPARENT") ? "1" : "0");

				userSettings.setLoginSwitchTeacherParent(jsonObj.getBoolean("SWITCHTEACHERPARENT") ? "1" : "0");
				userSettings.setHasLoginClasses(jsonObj.getString("HASCLASSES"));
				userSettings.setFeatureAttendance(jsonObj.getString("FEATURE_ATTENDANCE"));
				userSettings.setFeatureBehaviour(jsonObj.getString("FEATURE_BEHAVIOUR"));
				userSettings.setFeatureParentPortal(jsonObj.getString("FEATURE_PARENT_PORTAL"));
				userSettings.setFeatureParentPortalURL(jsonObj.getString("FEATURE_PARENT_PORTAL_URL"));
				userSettings.setFeatureTeacher(jsonObj.getString("FEATURE_TEACHER"));

				// A new login clears any sudo user and child selection left from an earlier
				// session.
				userSettings.setSudoUser("");
				userSettings.setSudoUserName("");

				userSettings.setKidSelectedName("");
				userSettings.setKidSelectedID("");

				// FEATURE_TERMLY_REPORTS is optional and defaults to "0" when absent.
				if (jsonObj.has("FEATURE_TERMLY_REPORTS"))
				{
					userSettings.setFeatureTermlyReports(jsonObj.getString("FEATURE_TERMLY_REPORTS"));
				}
				else
				{
					userSettings.setFeatureTermlyReports("0");
				}

				userSettings.setSudoType("");

				Intent in = new Intent(this, MainActivity.class);
				// The clear-task flags make MainActivity the only activity in a new task, so back
				// does not return to the login screens.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
			} else {
				String email = jsonObj.getString("EMAIL");
				String step = jsonObj.getString("STEP");

				Intent intent = new Intent();
				intent.putExtra("step", step);
				intent.putExtra("email", email);
				// The step and email go back as extras to the activity that started this one for a
				// result, and this activity then closes.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			Log.d("TAG",jsonObj.toString());
		}
		catch(final JSONException e)
		{
			e.printStackTrace();
		}
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				String url)
		{
			// Both overloads call handleUri. The String form serves older API levels, and the
			// WebResourceRequest form serves API 24 and up. Returning true stops the WebView from
			// loading the URL.
			return handleUri(Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUri(request.getUrl());
		}

		private boolean handleUri(Uri uri)
		{
			String host = uri.getHost();
			String scheme = uri.getScheme();
			
			Log.i("TAG","Uri =" + uri + " " + host);

			// Any other scheme returns false, and the WebView loads it normally.
			if(scheme.equals("logintomicrosoft"))
			{
				// The login result arrives as Base64-encoded JSON in the host part of the URL
				String response = null;
				try {
					byte[] data = Base64.decode(host, Base64.DEFAULT);
					response = new String(data, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// A failed decode still returns true, so the custom URL is never loaded and the
				// login stops here.
				if (response == null)
				{
					return true;
				}
				try {
					final JSONObject jsonObj = new JSONObject(response);
					UserSettings userSettings = new UserSettings(getApplicationContext());

					Log.d("TAG","SERVER SUPPORT FINGERPRINT=" + userSettings.serverSupportsBiometric().equals("1"));

					// Fingerprint registration is offered only when the stored server flag is "1"
					// and RxFingerprint reports the sensor available. Otherwise the login
					// completes at once.
					if (userSettings.serverSupportsBiometric().equals("1") && RxFingerprint.isAvailable(Login365Activity.this)) {

						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder = new AlertDialog.Builder(Login365Activity.this,
									android.R.style.Theme_Material_Dialog_Alert);
						} else {
							builder = new AlertDialog.Builder(Login365Activity.this);
						}
						builder.setTitle("Homework4")
								.setMessage("Would you like to use Touch Sensor to login")
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which)
									{
										try {
											// Both callbacks pass the decoded redirect object to
											// loginUsed365, not the object they receive. The
											// dialog cannot be cancelled, so the login continues
											// only through one of its two buttons.
											ProcessFingerPrint.registerBioData(Login365Activity.this, jsonObj, new ProcessFingerPrint.ProcessLoginDict() {
												public void processLoginDict(JSONObject jsonObject) {
													try {
														loginUsed365(jsonObj);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which)
									{
										ProcessFingerPrint.deregisterFingerPrint(Login365Activity.this, jsonObj, new ProcessFingerPrint.ProcessLoginDict()
										{
											public void processLoginDict(JSONObject jsonObject) {
												try {
													loginUsed365(jsonObj);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.show();
					}
					else
					{
						loginUsed365(jsonObj);
						Log.d("TAG", response);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// When the dialog is shown, handleUri reaches this point before either button is
				// pressed, and loginUsed365 runs later from the button callback.
				Log.d("TAG", response);

				return true;
			}

			return false;
		}
	}
}
