/*
 * Signs the user in through a server login page shown in a WebView, or by fingerprint. onResume
 * asks the server whether biometric login is on, stores the answer in UserSettings and, when
 * allowed, opens a fingerprint dialog whose success calls loginViaBioMetric with the stored
 * biometric ID. The page signals results by navigating to custom schemes. loginvia365 starts
 * Login365Activity, whose result reloads the page with extra parameters. loginregular carries a
 * Base64 JSON login result that may lead to a fingerprint registration prompt before
 * loginStandard. On success, loginViaBioMetric and loginStandard copy the response into
 * UserSettings and replace the task with MainActivity.
 */
package com.garletra.redkite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.dialog.FingerPrintDialog;
import com.garletra.redkite.util.ProcessFingerPrint;
import com.garletra.redkite.util.Utils;
import com.mtramin.rxfingerprint.RxFingerprint;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Holds the fingerprint prompt last built by onResumeShowBio, so that a later resume can
     * dismiss it before a new one is made; it is null until the first prompt.
     */
    FingerPrintDialog fingerPrintDialog = null;

    @Override
    public void onResume() {
        super.onResume();

        // First! we need to see if this server supports biometric, this isn't critical
        String url = "https://school.example/appv4/dobio.cfm";
        Log.d("TAG", url);

        // A null body makes this a Volley GET, and its listeners run on the main thread. A failure
        // is only logged, so the password page still works when this check cannot reach the
        // server.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when BIO is absent, which skips both
                            // storing the flag and showing the prompt.
                            String bio = response.getString("BIO");
                            final UserSettings userSettings = new UserSettings(getApplicationContext());
                            // The flag is stored before it is tested so that handleUri can read it
                            // later when it offers fingerprint registration after a password
                            // login.
                            userSettings.setServerSupportsBiometric(bio);
                            Log.d("TAG", "Bio=" + bio);
                            // Only the exact string "1" opens the prompt; "0" or any other value
                            // is stored but changes nothing here.
                            if (bio!=null) {
                                if (bio.equals("1")) {
                                    onResumeShowBio(userSettings);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "ERROR " + error.getMessage());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    // This runs after the resume when Biometric is allowed
    public void onResumeShowBio(UserSettings userSettings) {
        // Goes on only when the stored user choice allows biometrics; device availability is
        // checked next, and an unavailable sensor just logs.
        if (userSettings.useBiometric()) {


            // Check biometric available on device
            if (RxFingerprint.isUnavailable(this)) {
                Log.d("TAG", "isUnavailable fingerprint");
            } else  {

                // If an earlier prompt is still on screen, for example after a second resume, it
                // is dismissed and dropped so that one fingerprint dialog shows at a time.
                if (fingerPrintDialog != null) {
                    if (fingerPrintDialog.isShowing()) {
                        fingerPrintDialog.dismiss();
                        fingerPrintDialog = null;
                    }
                }

                // A recognised fingerprint is reported through successMessage, which hands the
                // same dialog to loginViaBioMetric so it can be dismissed once the server answers.
                fingerPrintDialog = new FingerPrintDialog(this, new FingerPrintDialog.FingerPrintDialogStatus() {
                    @Override
                    public void successMessage(FingerPrintDialog dialog) {
                        loginViaBioMetric(dialog);
                    }
                });
                // The back key cannot close the prompt; it is dismissed by loginViaBioMetric when
                // the server answers, or replaced on a later resume.
                fingerPrintDialog.setCancelable(false);
                fingerPrintDialog.show();
            }
        }
    }

    // process login and prompts
    public void loginViaBioMetric(final FingerPrintDialog dialog) {
        UserSettings userSettings = new UserSettings(getApplicationContext());
        String bioId = userSettings.biometricID();

        // Sends the stored biometric ID as the bioid query parameter of a GET to the bio login
        // page on the configured domain.
        String url = getResources().getString(R.string.domain) + "appv4/biodata/login_bio.cfm?bioid=" + bioId;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // SUCCESS must be the string "1". Any other value dismisses the dialog
                            // and calls showBioError, so the user falls back to the password page.
                            String success = response.getString("SUCCESS");
                            if (success.equals("1")) {
                                UserSettings userSettings = new UserSettings(getApplicationContext());
                                // Each getString throws if its key is missing, which reaches the
                                // catch below and is handled the same as a rejected login.
                                userSettings.setLoginType(response.getString("TYPE"));
                                userSettings.setName(response.getString("NAME"));
                                userSettings.setEmail(response.getString("USERNAME"));
                                userSettings.setSession(response.getString("SESSION"));
                                userSettings.setLastUserID(response.getString("SIMSID"));
                                userSettings.setHasClasses(response.getString("HASCLASSES"));
                                // This endpoint sends the count under NOTIFICATONS_COUNT, while
                                // loginStandard reads NOTE_COUNT.
                                userSettings.setNotifications(response.getString("NOTIFICATONS_COUNT"));
                                // The boolean is stored as "1" or "0", once as the current switch
                                // state and once as the login-time copy.
                                userSettings.setSwitchTeacherParent((response.getBoolean("SWITCHTEACHERPARENT")) ? "1" : "0");
                                userSettings.setLoginSwitchTeacherParent((response.getBoolean("SWITCHTEACHERPARENT")) ? "1" : "0");
                                userSettings.setHasLoginClasses(response.getString("HASCLASSES"));
                                userSettings.setFeatureAttendance(response.getString("FEATURE_ATTENDANCE"));
                                userSettings.setFeatureBehaviour(response.getString("FEATURE_BEHAVIOUR"));
                                userSettings.setFeatureParentPortal(response.getString("FEATURE_PARENT_PORTAL"));
                                //additionalUserFields
                                userSettings.setFeatureParentPortalURL(response.getString("FEATURE_PARENT_PORTAL_URL"));
                                userSettings.setFeatureTeacher(response.getString("FEATURE_TEACHER"));
                                // Clears any sudo user and selected child left from an earlier
                                // session, so that MainActivity.reloadWebView sends empty sudoUser
                                // and kidSelected cookies.
                                userSettings.setSudoUser("");
                                userSettings.setSudoUserName("");
                                userSettings.setKidSelectedName("");
                                userSettings.setKidSelectedID("");
                                userSettings.setSudoType("");
                                // A missing FEATURE_TERMLY_REPORTS defaults to "0" instead of
                                // failing the login.
                                if (response.has("FEATURE_TERMLY_REPORTS")) {
                                    userSettings.setFeatureTermlyReports(response.getString("FEATURE_TERMLY_REPORTS"));
                                } else {
                                    userSettings.setFeatureTermlyReports("0");
                                }

                                // For the parent type the CHILDREN array is required; every other
                                // type stores a null kids list.
                                if (response.getString("TYPE").equals("parent")) {
                                    // add children
                                    JSONArray childArray = response.getJSONArray("CHILDREN");
                                    userSettings.setKidsFromJsonArray(childArray);
                                    // With exactly one child, that child is selected and its own
                                    // FEATURE_TERMLY_REPORTS replaces the top-level value,
                                    // defaulting to "0" when absent. With zero or several children
                                    // none is selected and the top-level value stays.
                                    if (childArray.length() == 1) {
                                        JSONObject jsonObj = childArray.getJSONObject(0);
                                        userSettings.setKidSelectedID(jsonObj.getString("ID"));
                                        userSettings.setKidSelectedName(jsonObj.getString("NAME"));
                                        if (jsonObj.has("FEATURE_TERMLY_REPORTS")) {
                                            userSettings.setFeatureTermlyReports(jsonObj.getString("FEATURE_TERMLY_REPORTS"));
                                        } else {
                                            userSettings.setFeatureTermlyReports("0");
                                        }
                                    }
                                } else {
                                    userSettings.setKidsFromJsonArray(null);
                                }

                                // close dialogue
                                dialog.dismiss();

                                // The flags clear the task, so pressing back in MainActivity does
                                // not return to the login screen.
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                overridePendingTransition(0, 0); //0 for no animation
                                LoginActivity.this.startActivity(i);
                            }
                            else { // failed, ask the user to login with the password
                                dialog.dismiss();
                                showBioError();
                            }
                        } catch (JSONException e) {
                            // A malformed or incomplete response is handled like a rejected one:
                            // the prompt closes and the password message shows.
                            Log.d("TAG", e.toString());
                            dialog.dismiss();
                            showBioError();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors also close the prompt and show the password fallback
                // message.
                dialog.dismiss();
                showBioError();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);



    }

    /**
     * Shows a one-button alert that sends the user back to the password page still loaded behind
     * it; OK only closes the alert.
     */
    private void showBioError() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        // On Lollipop and later the builder is replaced by one using the Material alert theme;
        // older versions keep the default builder made above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Dialog_Alert);
        }

        builder.setTitle("Touch Sensor has failed")
                .setMessage("Please login with your password")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_login);

        UserSettings userSettings = new UserSettings(getApplicationContext());
        WebView wvWebView = findViewById(R.id.webView_DetailView);

        String domain = getResources().getString(R.string.domain);

        wvWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        wvWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The login page gets l=1 and the stored c4Token; it later reports results by navigating
        // to the custom schemes handled by MyWebViewClient.
        String LOAD_URL = domain + "appv4/login_process.cfm?l=1&c4token=" + userSettings.c4Token();
        Log.d("TAG",LOAD_URL);
        wvWebView.setWebChromeClient(new WebChromeClient());
        // Without this client the custom-scheme links would not reach handleUri.
        wvWebView.setWebViewClient(new MyWebViewClient());
        wvWebView.getSettings().setJavaScriptEnabled(true);
        wvWebView.loadUrl(LOAD_URL);
    }


    // This is the standard go to home page login procss
    public void loginStandard(JSONObject response) throws JSONException {
        // Does nothing when SUCCESS is not "1", leaving the login page in place. A missing
        // required key throws JSONException, which every caller in this class only logs.
        String success = response.getString("SUCCESS");
        if (success.equals("1")) {
            UserSettings userSettings = new UserSettings(getApplicationContext());
            userSettings.setLoginType(response.getString("TYPE"));
            userSettings.setName(response.getString("NAME"));
            userSettings.setEmail(response.getString("USERNAME"));
            userSettings.setSession(response.getString("SESSION"));
            userSettings.setLastUserID(response.getString("SIMSID"));
            userSettings.setHasClasses(response.getString("HASCLASSES"));
            // The notification count comes from NOTE_COUNT here, unlike the biometric path.
            userSettings.setNotifications(response.getString("NOTE_COUNT"));
            userSettings.setSwitchTeacherParent((response.getBoolean("SWITCHTEACHERPARENT")) ? "1" : "0");
            userSettings.setLoginSwitchTeacherParent((response.getBoolean("SWITCHTEACHERPARENT")) ? "1" : "0");
            userSettings.setHasLoginClasses(response.getString("HASCLASSES"));
            userSettings.setFeatureAttendance(response.getString("FEATURE_ATTENDANCE"));
            userSettings.setFeatureBehaviour(response.getString("FEATURE_BEHAVIOUR"));
            userSettings.setFeatureParentPortal(response.getString("FEATURE_PARENT_PORTAL"));
            //additionalUserFields
            userSettings.setFeatureParentPortalURL(response.getString("FEATURE_PARENT_PORTAL_URL"));
            userSettings.setFeatureTeacher(response.getString("FEATURE_TEACHER"));
            userSettings.setSudoUser("");
            userSettings.setSudoUserName("");
            userSettings.setKidSelectedName("");
            userSettings.setKidSelectedID("");
            userSettings.setSudoType("");
            if (response.has("FEATURE_TERMLY_REPORTS")) {
                userSettings.setFeatureTermlyReports(response.getString("FEATURE_TERMLY_REPORTS"));
            } else {
                userSettings.setFeatureTermlyReports("0");
            }

            if (response.getString("TYPE").equals("parent")) {
                // add children
                JSONArray childArray = response.getJSONArray("CHILDREN");
                userSettings.setKidsFromJsonArray(childArray);
                // A single child is selected automatically. Unlike the biometric path, a child
                // without FEATURE_TERMLY_REPORTS keeps the top-level value instead of "0".
                if (childArray.length() == 1) {
                    JSONObject jsonObj = childArray.getJSONObject(0);
                    userSettings.setKidSelectedID(jsonObj.getString("ID"));
                    userSettings.setKidSelectedName(jsonObj.getString("NAME"));
                    if (jsonObj.has("FEATURE_TERMLY_REPORTS")) {
                        userSettings.setFeatureTermlyReports(jsonObj.getString("FEATURE_TERMLY_REPORTS"));
                    }
                }
            } else {
                userSettings.setKidsFromJsonArray(null);
            }
            Log.d("TAG", "STANDARD LOGIN COMPLETE " + userSettings.kids().toString());

            // The task is cleared as in the biometric path, but without the transition override.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LoginActivity.this.startActivity(i);
        }
    }

    /**
     * Routes the login page's navigations: handled custom schemes return true so the WebView does
     * not load them, and anything else returns false so it loads normally.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * This overload serves devices before Nougat. Both overloads call handleUri, so the
         * behaviour does not depend on API level.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUri(uri);
        }

        private boolean handleUri(final Uri uri) {
            // The host is only used by loginregular, where it holds the Base64-encoded JSON login
            // result.
            final String host = uri.getHost();
            String scheme = uri.getScheme(); // "loginvia365"
            Log.i("TAG", "Uri scheme =" + scheme);

            // ALTERNATE LOGIN
            if (scheme.equals("loginvia365")) {

                // Reloads the login page first, so it is back at its start when Login365Activity
                // returns. Request code 1 is the one onActivityResult checks.
                UserSettings userSettings = new UserSettings(LoginActivity.this.getApplicationContext());
                WebView wvWebView = LoginActivity.this.findViewById(R.id.webView_DetailView);
                String LOAD_URL = getResources().getString(R.string.domain) + "appv4/login_process.cfm?l=1&c4token=" + userSettings.c4Token();
                wvWebView.loadUrl(LOAD_URL);
                startActivityForResult(new Intent(LoginActivity.this, Login365Activity.class), 1);

                return true;
            }


            if (scheme.equals("loginregular")) { // raw standard login, the host carries the Base64 login result
                WebView currentView = LoginActivity.this.findViewById(R.id.webView_DetailView);
                // Only a page whose scheme and host match the configured domain may deliver a
                // login result. From any other page the link is consumed and nothing else happens.
                if (!isOnDomain(currentView)) {
                    Log.d("TAG", "loginregular ignored from page " + currentView.getUrl());
                    return true;
                }
                byte[] data;
                try {
                    data = Base64.decode(host, Base64.DEFAULT);
                    // The checked exception is required by this String constructor even though
                    // every Java platform supports UTF-8.
                    String text = new String(data, "UTF-8");
                    try {
                        // From here on, any exception during parsing or login, including
                        // JSONException from loginStandard, is only logged and the login page
                        // stays.
                        JSONObject jsonObj = new JSONObject(text);
                        String success = jsonObj.getString("SUCCESS");
                        // When SUCCESS is "1" the user may be offered fingerprint registration.
                        // Any other value goes straight to loginStandard, which then does nothing.
                        if (success.equals("1")) {

                            // The offer needs both the "1" flag that onResume stored from the
                            // server and a usable fingerprint sensor; otherwise login finishes
                            // without asking.
                            UserSettings userSettings = new UserSettings(getApplicationContext());

                            // we allow biometrics, then ask and then register and move on
                            if ((userSettings.serverSupportsBiometric().equals("1")) && (RxFingerprint.isAvailable(LoginActivity.this))) {
                                AlertDialog.Builder builder;

                                builder = new AlertDialog.Builder(LoginActivity.this);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(LoginActivity.this,
                                            android.R.style.Theme_Material_Dialog_Alert);
                                }

                                // The dialog cannot be cancelled, so the user must pick yes or no.
                                // Either answer ends in loginStandard with the same payload.
                                builder.setTitle("Homework4")
                                        .setMessage("Would you like to use Touch Sensor to login")
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // The loginDict passed to the callback is not used;
                                                    // jsonObj from the page is logged in instead. If
                                                    // registerBioData throws JSONException, login does
                                                    // not continue.
                                                    ProcessFingerPrint.registerBioData(LoginActivity.this, jsonObj, new ProcessFingerPrint.ProcessLoginDict() {
                                                        @Override
                                                        public void processLoginDict(JSONObject loginDict) {
                                                            try {
                                                                loginStandard(jsonObj);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                } catch (JSONException me) {
                                                    me.printStackTrace();
                                                }
                                            }
                                        })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Choosing no calls deregisterFingerPrint with the
                                                // same payload before finishing with loginStandard.
                                                ProcessFingerPrint.deregisterFingerPrint(LoginActivity.this, jsonObj, new ProcessFingerPrint.ProcessLoginDict() {
                                                    @Override
                                                    public void processLoginDict(JSONObject loginDict) {
                                                        try {
                                                            loginStandard(jsonObj);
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
                            } else {
                                // Without the offer, the login completes at once.
                                loginStandard(jsonObj);
                            }
                        } else {
                            loginStandard(jsonObj);
                        }
                    } catch (Exception e) {
                        Log.d("TAG", e.toString());

                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Every loginregular link is consumed, whether the login succeeded, failed or was
                // ignored.
                return true;
            } else {
                // Other schemes, including http and https, load in the WebView as usual.
                return false;
            }
        }

        private boolean isOnDomain(WebView view) {
            String current = view.getUrl();
            if (current == null) {
                return false;
            }
            Uri page = Uri.parse(current);
            Uri base = Uri.parse(getResources().getString(R.string.domain));
            return base.getHost() != null && base.getScheme() != null
                    && base.getHost().equalsIgnoreCase(page.getHost())
                    && base.getScheme().equalsIgnoreCase(page.getScheme());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 1 from the loginvia365 branch, and only with RESULT_OK. Cancelled
        // results are ignored and the login page reloaded before the launch stays.
        if (requestCode == 1)
            if (resultCode == RESULT_OK) {
                // Both extras must be present; an empty string leaves its parameter out of the
                // URL.
                String step = data.getStringExtra("step");
                String email = data.getStringExtra("email");

                UserSettings userSettings = new UserSettings(getApplicationContext());
                String LOAD_URL = getResources().getString(R.string.domain) + "appv4/login_process.cfm?l=1&c4token=" + userSettings.c4Token();

                // For example, a non-empty step and email add &step= and &userPrincipalName= to
                // the base login URL, each value passed through Utils.encodeURIComponent.
                if (!step.equals("")) {
                    LOAD_URL = LOAD_URL + "&step=" + Utils.encodeURIComponent(step);
                }

                if (!email.equals("")) {
                    LOAD_URL = LOAD_URL + "&userPrincipalName=" + Utils.encodeURIComponent(email);
                }

                WebView vwWebview = findViewById(R.id.webView_DetailView);
                vwWebview.loadUrl(LOAD_URL);

            }
    }
}
