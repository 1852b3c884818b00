/*
 * Intercepts WebView navigations and treats custom URI schemes as commands sent from the page's
 * JavaScript. handleUri checks the scheme, or for one command the path, and then starts an app
 * activity, opens an email chooser, prints, shows an alert, toggles the drawer, updates
 * UserSettings or launches the OneDrive picker. It returns true when it has handled a URI, which
 * stops the WebView from loading it. It returns false for anything else, so ordinary pages load
 * normally. sudoUser sends a Volley request and copies the server's reply into the shared
 * UserSettings, and swapStudent changes the selected child from the stored list. Both then restart
 * MainActivity. pickedFile passes a chosen file's link back into the page, and onPageFinished
 * hides the loading view.
 */
package com.garletra.redkite.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garletra.redkite.AppController;
import com.garletra.redkite.HomeworkActivity;
import com.garletra.redkite.LoginActivity;
import com.garletra.redkite.MainActivity;
import com.garletra.redkite.NotificationsActivity;
import com.garletra.redkite.R;
import com.garletra.redkite.compounds.LeftMenuSidebar;
import com.garletra.redkite.data.Kids;
import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.data.UserSettingsLogoutAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.Picker;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers for webview requests
 */

public class MainJavascriptHandler extends WebViewClient implements GoogleApiClient.OnConnectionFailedListener {
    private FragmentActivity mContext;
    private UserSettings us;
    private LeftMenuSidebar drawer;
    /**
     * Passed to Picker.createPicker each time an onedrivepicker command is handled.
     */
    private String ONEDRIVE_APP_ID = "msalYOUR_ONEDRIVE_APP_ID://auth";

    private View mLoadingView;
    /**
     * Replaced by a new picker on every onedrivepicker command, so it always holds the most recent
     * one.
     */
    public IPicker mPicker;


    /**
     * loadingView is hidden after every finished page load, and the sidebar and settings are used
     * by several commands.
     */
    public MainJavascriptHandler(FragmentActivity inContext, LeftMenuSidebar inDrawer, UserSettings inus, View loadingView){
        drawer = inDrawer;
        us = inus;
        mContext = inContext;
        mLoadingView = loadingView;
    }

    /**
     * handle URL requests from javascript...using our own format
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Android 7.0 and later call this overload; both overloads hand off to handleUri, so the
        // same commands work on all versions.
        return this.handleUri(request.getUrl(), view);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older WebViews pass the URL as a string, so it is parsed into a Uri before the shared
        // handling.
        return this.handleUri(Uri.parse(url), view);
    }

    /**
     * PrintManager needs KitKat or later, and on Lollipop and later the adapter also gets a
     * document name. If the device is too old, or any exception is thrown while starting the job,
     * the user sees a toast instead.
     */
    private void createWebPrintJob(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);

            PrintDocumentAdapter printAdapter;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printAdapter = webView.createPrintDocumentAdapter("Homework4");
            } else {
                printAdapter = webView.createPrintDocumentAdapter();
            }

            String jobName = "Homework4";
            try {
                 PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                printManager.getPrintJobs().add(printJob);

            } catch (Exception pe) {
                Toast.makeText(mContext, "Mobile device doesn't support printing.  Please print on Desktop.", Toast.LENGTH_LONG).show();
            }


        } else {
            Toast.makeText(mContext, "Mobile device doesn't support printing. Please print on Desktop.", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The checks run in order and the first match returns. Scheme names are compared
     * case-sensitively with equals, for example "Doprint" does not match "doprint". The
     * dohomeworksearch check looks only at the path, so it applies to any scheme not matched
     * before it. Returning false lets the WebView load the URI itself.
     */
    private boolean handleUri(final Uri uri, final WebView view) {


        String scheme = uri.getScheme();
        String host = uri.getHost();

        Intent i;

        if(scheme.equals("gotohome")) {

            Intent intent = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP together with NEW_TASK brings an existing MainActivity to the front and
            // clears the activities above it, because the context may not be an activity task
            // root.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);

            return true;
        }

        // Returns true even when parsing or launching fails, with the error only logged, so the
        // WebView never tries to open the mailto link itself.
        if(scheme.equals("mailto")) {
            try {
                MailTo mt = MailTo.parse(uri.toString());

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                if(mt.getTo() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        //email addresses are comma separated
                        List<String> emailAds = Arrays.asList(mt.getTo().split("\\s*,\\s*"));
                        String[] emailAdsStr = new String[emailAds.size()];
                        int index = 0;
                        for(String t : emailAds) {
                            emailAdsStr[index] = t;
                            index++;
                        }
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAdsStr);

                    } else {
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    }
                }
                if (mt.getSubject() != null) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                }
                if (mt.getBody() != null) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                }

                String chooserText = "Send Email...";

                mContext.startActivity(Intent.createChooser(emailIntent, chooserText));
            } catch(Exception e) {
                Log.d("TAG", e.toString());
            }
            return true;
        }

        if(scheme.equals("doprint")) {
            this.createWebPrintJob(view);
            return true;
        }

        // msg is the dialog text. jsAction names a page function that OK calls as
        // javascript:name(), and hideCancel set to "1" removes the Cancel button. For example
        // ?msg=Saved&jsAction=reload&hideCancel=1 shows only OK, which runs reload().
        if (scheme.equals("alerts")) {
            String msg = uri.getQueryParameter("msg");
            final String jsAction = uri.getQueryParameter("jsAction");
            String hideCancel = uri.getQueryParameter("hideCancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Homework4")
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (jsAction != null) {
                                view.loadUrl("javascript:"+jsAction+"()");
                            }
                        }
                    });
            // A Cancel button is only offered when OK has an action to skip; without jsAction the
            // dialog shows only OK.
            if (jsAction != null) {
                boolean bHideCancel = hideCancel != null && hideCancel.equals("1");
                if (!bHideCancel) {
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
            builder.show();

            return true;
        }

        if (scheme.equals("showhomeworkmenu")) {
            // Sets the drawer to the opposite of its current state, so repeated commands open and
            // close it in turn.
            boolean bIsOpen = drawer.drawerIsOpen();
            drawer.toggleDrawer(!bIsOpen);
            return true;
        }

        if (scheme.equals("sudouser")) {
            Log.d("TAG", "sudouser path="+uri.getPath());
            // Every slash is removed from the path, so a path of "/abc" gives the user name "abc".
            sudoUser(uri.getPath().replace("/",""));
            return true;
        }

        if(scheme.equals("loadnotification")) {
            String id = uri.getPath().replace("/","");
            Log.d("TAG", "loadnotification path="+uri.getPath());
            Intent intent = new Intent(mContext, NotificationsActivity.class);
            intent.putExtra("edit_id", id);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);

            return true;
        }

        if(scheme.equals("createnotification")) {
            // Unlike loadnotification, which reads the id from the path, this command takes the id
            // from the host part of the URI.
            String kidId = uri.getHost();
            Log.d("TAG", "createnotification host="+kidId);
            Intent intent = new Intent(mContext, NotificationsActivity.class);
            intent.putExtra("type", "add-message");
            intent.putExtra("notify_id", kidId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);

            return true;
        }

        if(uri.getScheme().equals("setnotecount")) {
            Log.d("TAG", uri.toString());
            String notificationCount = uri.getPath().replace("/","");
            // Uses a fresh UserSettings instance here rather than the field, so the value is
            // written through that new instance.
            UserSettings us = new UserSettings(mContext);
            String count;
            // The count is stored as "0" when the sudo user is "admin" and the sudo email differs
            // from the logged-in email. Otherwise the number from the path is stored as given.
            if (us.sudoUser().equals("admin") && !us.sudoUserEmail().equals(us.email())) {
                count = "0";
            } else {
                count = notificationCount;
            }
            us.setNotifications(count);

            return true;
        }

        if ("/appv4/dohomeworksearch".equals(uri.getPath())) {
            Log.d("TAG","dohomeworksearch path="+uri.getQueryParameter("q"));
            String q = uri.getQueryParameter("q");
            Intent intent = new Intent(mContext, HomeworkActivity.class);
            intent.putExtra("q", q);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }

        if(scheme.equals("switchtab")) {
            Log.d("TAG", "switchtab path="+uri.getPath());
            String type = uri.getPath().replace("/","");
            // The host chooses the screen and the path gives the type extra. Any other host opens
            // nothing but still returns true, so the WebView does not navigate.
            if(host.equals("homework")) {
                //switch to the homework page
                i = new Intent(mContext, HomeworkActivity.class);
                i.putExtra("type",type);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            } else if (host.equals("messages")) {
                //switch to the messages page
                i = new Intent(mContext, NotificationsActivity.class);
                i.putExtra("type",type);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            return true;
        }

        if (scheme.equals("swapstudent")) {
            Log.d("TAG", "swapstudent path="+uri.getPath());
            swapStudent(uri.getPath().replace("/",""));
            return true;
        }

        if (scheme.equals("kickoff")) {
            // Navigation to LoginActivity only happens in the callback, after UserSettings has
            // finished its logout.
            us.logout(mContext, new UserSettingsLogoutAction() {
                @Override
                public void doLogoutAction() {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            return true;
        }

        if(scheme.equals("exthttps")) {
            // Changing the scheme to https hands the page to an outside app through ACTION_VIEW
            // instead of loading it in this WebView.
            String goThere = uri.toString().replace("exthttps","https");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(goThere));
            mContext.startActivity(browserIntent);
            return true;
        }

        if(scheme.equals("exthttp")) {
            String goThere = uri.toString().replace("exthttp","http");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(goThere));
            mContext.startActivity(browserIntent);
            return true;
        }

        if (scheme.equals("homeworkbyclass")) {
            Intent intent;
            String classesStr = uri.getQueryParameter("classes");
            String current_dateStr = uri.getQueryParameter("current_date");
            String selected_current_dateStr = uri.getQueryParameter("selected_current_date");
            String all_statusStr = uri.getQueryParameter("all_status");

            intent = new Intent(mContext, HomeworkActivity.class);
            // Each missing query parameter is sent as an empty string, so HomeworkActivity always
            // receives all four extras.
            intent.putExtra("classes", (classesStr == null ? "" : classesStr));
            intent.putExtra("current_date", (current_dateStr == null ? "" : current_dateStr));
            intent.putExtra("selected_current_date", (selected_current_dateStr == null ? "" : selected_current_dateStr));
            intent.putExtra("all_status", (all_statusStr == null ? "" : all_statusStr));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }

        if (scheme.equals("onedrivepicker")) {
            // LinkType.WebViewLink sets the kind of link the picker returns for the chosen file.
            this.mPicker = Picker.createPicker(ONEDRIVE_APP_ID);
            mPicker.startPicking(mContext, LinkType.WebViewLink);
            return true;
        }


        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only hides the view; nothing here shows it again for later page loads.
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Calls the page's addOneDriveLink function with the file name, an empty second argument and
     * the link. Both values pass through Utils.encodeURIComponent before being placed inside
     * single quotes.
     */
    public void pickedFile(IPickerResult result, final WebView view) {
        String data = "addOneDriveLink('" + Utils.encodeURIComponent(result.getName()) + "','','" +Utils.encodeURIComponent(result.getLink().toString())+"')";
        view.loadUrl("javascript:" + data);
        Log.d("main", "Link to file '" + result.getName() + ": " + result.getLink());
    }

    public void sudoUser(final String username) {
        // The current session and the target user name are both encoded into the query of a GET to
        // the domain resource plus appv4/loginv4.cfm.
        String jsonURL = mContext.getResources().getString(R.string.domain) + "appv4/loginv4.cfm?session=" + Utils.encodeURIComponent(this.us.session()) + "&sudoUser=" + Utils.encodeURIComponent(username);

        Log.d("success", jsonURL);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                jsonURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("success", "response= "+response.toString());
                        Log.d("success", response.toString());
                        try {
                            // Only a SUCCESS value of "1" changes anything. Other values leave the
                            // settings unchanged and do not navigate. A missing key throws
                            // JSONException, which is only printed, and any setters already called
                            // keep their new values.
                            if(response.getString("SUCCESS").equals("1")) {
                                String userType = response.getString("TYPE");
                                String userName = response.getString("NAME");
                                String userID = response.getString("ID");
                                String switchTeacherParent = response.getString("SWITCHTEACHERPARENT");
                                String notifications = response.getString("NOTIFICATONS_COUNT");
                                // The notification count is zeroed whenever the returned ID
                                // differs from the logged-in user's email.
                                if (!userID.equals(us.email())) {
                                    //if we're sudoing someone else, set the notification counter = 0
                                    notifications = "0";
                                }
                                us.setNotifications(notifications);
                                us.setSudoType(userType);
                                us.setSudoUserName(userName);
                                us.setSudoUser(username);
                                us.setSudoUserEmail(userID);
                                us.setSwitchTeacherParent(switchTeacherParent);
                                // Any earlier child selection is cleared first, so only the
                                // single-child case below can set a new one.
                                us.setKidSelectedName("");
                                us.setKidSelectedID("");
                                // A missing FEATURE_TERMLY_REPORTS flag is stored as "0", and a
                                // single child's own flag replaces it below.
                                if (response.has("FEATURE_TERMLY_REPORTS")) {
                                    us.setFeatureTermlyReports(response.getString("FEATURE_TERMLY_REPORTS"));
                                } else {
                                    us.setFeatureTermlyReports("0");
                                }

                                if (userType.equals("parent")) {
                                    JSONArray jsonArrayChildren = response.getJSONArray("CHILDREN");
                                    us.setKidsFromJsonArray(jsonArrayChildren);
                                    // With exactly one child that child is selected automatically;
                                    // with zero or several, the selection stays empty until
                                    // swapStudent is called.
                                    if (jsonArrayChildren.length() == 1) {
                                        //if there's only one child available, default setting the selected kid
                                        JSONObject thisKid = jsonArrayChildren.getJSONObject(0);
                                        us.setKidSelectedName(thisKid.getString("NAME"));
                                        us.setKidSelectedID(thisKid.getString("ID"));
                                        if (thisKid.has("FEATURE_TERMLY_REPORTS")) {
                                            us.setFeatureTermlyReports(thisKid.getString("FEATURE_TERMLY_REPORTS"));
                                        } else {
                                            us.setFeatureTermlyReports("0");
                                        }

                                    }
                                } else {
                                    //by default, it's as if there's no kids assigned
                                    us.setKidsFromJsonArray(null);
                                }
                                if (userType.equals("admin")) {
                                    // For admins HASCLASSES must be present. If it is missing, the
                                    // JSONException skips the restart of MainActivity even though
                                    // the other settings are already saved.
                                    us.setHasClasses(response.getString("HASCLASSES"));
                                }
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged; the settings and the current screen
                // stay as they were.
                Log.d("TAG", error.toString());
            }
        }
        );

// Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


    public void swapStudent(String studentID) {
        // Only the first child whose id matches exactly is selected, and MainActivity restarts to
        // show that child. If none matches, nothing is changed and no activity starts.
        for(Kids kid : us.kids()) {
            if (kid.id.equals(studentID)) {
                us.setKidSelectedID(kid.id);
                us.setKidSelectedName(kid.name);
                us.setFeatureTermlyReports(kid.feature_termly_reports);
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
