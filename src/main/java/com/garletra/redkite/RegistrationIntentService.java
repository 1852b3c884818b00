/*
 * Fetches the Firebase registration token on the IntentService worker thread. It sends the token,
 * the stored c4token and the last user ID to the server as a GET request through the shared Volley
 * queue. A reply that starts with "VALID" replaces the stored c4token with the reply's third
 * comma-separated field.
 */
package com.garletra.redkite;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garletra.redkite.data.UserSettings;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "TAG";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();

            // getToken returns null until a token exists, and in that case nothing is sent.
            if (token == null) {
                Log.i(TAG, "TOKEN IS NULL: ");
            } else {
                Log.i(TAG, "GCM Registration Token received");
                sendRegistrationToServer(token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }

    private void sendRegistrationToServer(final String reg_id) {

        Log.d("reg_id", "msg");

        final UserSettings us = new UserSettings(getApplicationContext());

        String c4token = us.c4Token();
        String userid = us.lastUserID();

        String url = getApplicationContext().getResources().getString(R.string.domain) + "appv4/urban/registeruserv2.cfm?device_type=android&device_token="+reg_id+"&test=0&c4token="+c4token+"&simsid="+userid;

        Log.d(TAG, "Registering device token");

        // The reply arrives later on the main thread, after onHandleIntent has already returned.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {


                Log.d(TAG, "result received");
                // Expects a comma-separated reply that starts with "VALID" and has at least three
                // fields; a refusal such as "INVALID" is left alone.
                if(result.trim().startsWith("VALID")){

                    String[] data = result.split(",");

                    // For a reply of "VALID,7,abc", data[2] is "abc".
                    String c4token_value = data[2];

                    // Only the third field is kept.
                    us.setC4Token(c4token_value);

                }

            }
        }, new Response.ErrorListener() {

            // A failed request is ignored, so the stored c4token stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(stringRequest);
    }



}
