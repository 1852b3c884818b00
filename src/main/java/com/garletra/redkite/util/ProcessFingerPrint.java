/*
 * Registers and removes the device's biometric login with the server, then hands control back to
 * the login flow. Each method reads the stored biometric id from UserSettings, puts it in a server
 * URL, and queues a Volley GET request on the app-wide AppController queue. Stored settings change
 * only when the reply's SUCCESS equals "1". The caller's callback always receives the login JSON
 * that was passed in, not the server reply, whether the call succeeded, returned unexpected JSON
 * or failed on the network.
 */
package com.garletra.redkite.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garletra.redkite.AppController;
import com.garletra.redkite.R;
import com.garletra.redkite.data.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFingerPrint {

    /**
     * Callback through which both methods resume the caller's login handling once the server round
     * trip ends.
     */
    public interface ProcessLoginDict {
        void processLoginDict(JSONObject jsonObj);
    }

    public static void registerBioData(final Context ctx, final JSONObject jsonObj, final ProcessLoginDict processLoginDict) throws JSONException {
        // A login dictionary without SESSION throws here, before any request is queued, so the
        // callback never runs in that case.
        String SESSION = jsonObj.getString("SESSION");
        final UserSettings us = new UserSettings(ctx.getApplicationContext());
        String bioID = us.biometricID();
        String url = ctx.getResources().getString(R.string.domain) + "appv4/biodata/register_bio.cfm?appsession=" + SESSION + "&bioid=" + bioID;
        // Session and biometric id stay out of the log
        Log.d("TAG", ctx.getResources().getString(R.string.domain) + "appv4/biodata/register_bio.cfm");
        JsonObjectRequest jr = new JsonObjectRequest(url,
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("success", "SUCCESS=" + jsonObject.optString("SUCCESS"));
                        try {
                            String success = jsonObject.getString("SUCCESS");
                            // Any other SUCCESS value, for example "0", keeps the previous flag
                            // and id, yet the callback below still runs.
                            if (success.equals("1")) {
                                us.setUseBiometric(true);
                                // The server's BIOID replaces the id sent in the URL; if BIOID is
                                // absent, the flag is already true when the exception jumps to the
                                // catch.
                                us.setBiometricID( jsonObject.getString("BIOID") );
                            }
                            processLoginDict.processLoginDict(jsonObj);
                        } catch (JSONException e) {
                            // A missing SUCCESS or BIOID lands here, and the login flow continues
                            // with the same dictionary.
                            processLoginDict.processLoginDict(jsonObj);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or HTTP failures also resume the login flow, with settings unchanged.
                processLoginDict.processLoginDict(jsonObj);
            }
        });

        // Queueing is asynchronous, so this method returns before either listener runs.
        AppController.getInstance().addToRequestQueue(jr);
    }

    /**
     * Unlike registration, this needs no session and cannot throw; jsonObj only passes through to
     * the callback.
     */
    public static void deregisterFingerPrint(final Context ctx, final JSONObject jsonObj, final ProcessLoginDict processLoginDict) {
        final UserSettings us = new UserSettings(ctx.getApplicationContext());
        String bioID = us.biometricID();
        String url = ctx.getResources().getString(R.string.domain) + "appv4/biodata/destroy_bio.cfm?bioid=" + bioID;
        // Biometric id stays out of the log
        Log.d("TAG", ctx.getResources().getString(R.string.domain) + "appv4/biodata/destroy_bio.cfm");
        JsonObjectRequest jr = new JsonObjectRequest(url,
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("success", jsonObject.toString());
                        try {
                            String success = jsonObject.getString("SUCCESS");
                            if (success.equals("1")) {
                                us.setUseBiometric(false);
                                // The flag and the id are cleared together once the server
                                // confirms removal.
                                us.setBiometricID( "" );
                            }
                            processLoginDict.processLoginDict(jsonObj);
                        } catch (JSONException e) {
                            processLoginDict.processLoginDict(jsonObj);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                processLoginDict.processLoginDict(jsonObj);
            }
        });

        AppController.getInstance().addToRequestQueue(jr);
    }

}
