/*
 * Persists the signed-in account state in the private "RedKite" shared-preferences file: session,
 * identity, a sudo user, children, feature flags, counters and biometric settings. Each getter
 * reads one key with a fixed default. Each setter writes one key through its own editor and
 * commit, so the value is on disk before the setter returns, and every instance sees the same
 * data. logout calls the server with the stored session; on a successful response it blanks the
 * session and user fields, then runs the caller's UserSettingsLogoutAction. Children are kept as
 * one JSON array string that the two writers produce and kids() parses back into Kids objects.
 */
package com.garletra.redkite.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garletra.redkite.AppController;
import com.garletra.redkite.R;
import com.garletra.redkite.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings {
    /**
     * Shared-preferences file behind every accessor. The key strings below are the stored format,
     * so renaming one makes previously saved values unreadable.
     */
    private SharedPreferences settings;
    private Context mContext;

    public UserSettings (Context context){
        settings = context.getSharedPreferences("RedKite", Activity.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Sends an asynchronous GET to the domain resource plus the logout path, with the current
     * session URL-encoded into the query, so the method returns before any reply. Only a
     * successful response clears local fields and calls logoutAction.
     */
    public void logout(Activity activity, final UserSettingsLogoutAction logoutAction){
        String url = activity.getResources().getString(R.string.domain) +
                "appv4/logout.cfm?session=" + Utils.encodeURIComponent(session());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {

                        // Blanks the sudo identity so that, with the login type also cleared
                        // below, currentLoginType returns an empty string afterwards.
                        setSudoUser("");
                        setSudoUserName("");
                        setSudoType("");

                        // Resets the signed-in identity and the selected child. remember, the
                        // saved password, the kids list, lastUserID and the biometric settings are
                        // left as they are. The termly-report flag is written as "0" rather than
                        // left at its "1" default.
                        setName("");
                        setSession("");
                        setEmail("");
                        setLoginType("");
                        setKidSelectedID("");
                        setKidSelectedName("");
                        setFeatureTermlyReports("0");

                        // Runs only after every clearing commit above has finished, so the
                        // callback sees the blanked values.
                        logoutAction.doLogoutAction();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }

        });

        // Queues the request on the app-wide Volley queue held by AppController; the listeners run
        // when the response arrives.
        AppController.getInstance().addToRequestQueue(request);


    }


    public String email(){
        return settings.getString("email", "");
    }

    public void setEmail(String email){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", email);
        editor.commit();
    }

    /**
     * Trims surrounding whitespace on read, so a token saved with a trailing newline comes back
     * without it.
     */
    public String c4Token(){
        return settings.getString("c4token", "").trim();
    }

    public void setC4Token(String token){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("c4token", token);
        editor.commit();
    }
    public String rememberPassword(){
        return settings.getString("remember_password", "");
    }

    public void setRememberPassword(String unencoded_pw){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("remember_password", unencoded_pw);
        editor.commit();
    }
    /**
     * Stored under "session1"; logout URL-encodes this value into its query string.
     */
    public String session(){
        return settings.getString("session1", "");
    }

    public void setSession(String sessionID){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("session1", sessionID);
        editor.commit();
    }

    public String loginType(){
        return settings.getString("loginType", "");
    }

    public void setLoginType(String loginType){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("loginType", loginType);
        editor.commit();
    }

    /**
     * Effective login type: the sudo type when one is set, otherwise the account's own loginType.
     * Example: sudoType "parent" with loginType "teacher" gives "parent"; with sudoType "" it
     * gives "teacher".
     */
    public String currentLoginType(){
        String result = sudoType();
        if(!result.equals("") ) return result;
        return loginType();
    }

    public String name(){
        return settings.getString("name", "");
    }

    /**
     * Delegates to Utils.getFirstWord on the stored name; kidsFirstName and
     * kidSelectedNameFirstName do the same with the selected child's name.
     */
    public String firstName(){
        return Utils.getFirstWord(name());
    }

    public String kidsFirstName(){
        return Utils.getFirstWord(kidSelectedName());
    }

    public void setName(String name){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("name", name);
        editor.commit();
    }

    public void setRemember(boolean remember){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("remember", remember);
        editor.commit();
    }

    public boolean remember(){
        return settings.getBoolean("remember", false);
    }

    /**
     * Stores the array's JSON text as the kids value. A null array stores an empty string, which
     * kids() turns into an empty list.
     */
    public void setKidsFromJsonArray(JSONArray kids){
        SharedPreferences.Editor editor = settings.edit();
        if(kids != null) {
            editor.putString("kids", kids.toString());
            Log.d("KIDS", kids.toString());
        }
        else
            editor.putString("kids", "");
        editor.commit();
    }

    /**
     * Rebuilds the array with the same upper-case ID, NAME and FEATURE_TERMLY_REPORTS keys that
     * kids() reads, so the list round-trips. An item whose put throws JSONException is left out,
     * and the rest are still saved.
     */
    public void setKidsFromKidsArray(ArrayList<Kids> kids) {
        SharedPreferences.Editor editor = settings.edit();
        JSONObject object;
        JSONArray tempArray = new JSONArray();
        for (Kids item : kids) {
            try {
                object = new JSONObject();
                object .put("ID", item.id);
                object .put("NAME", item.name);
                object .put("FEATURE_TERMLY_REPORTS", item.feature_termly_reports);
                tempArray .put(object);
            } catch (JSONException e) {
            }
        }
        Log.d("KIDS", tempArray.toString());
        editor.putString("kids", tempArray.toString());
        editor.commit();
    }

    /**
     * Parses the stored array back into Kids, returning an empty list when the value is empty or
     * unset. If an entry lacks ID or NAME, or the text is not a JSON array, parsing stops there
     * and the children parsed before it are returned.
     */
    public ArrayList<Kids> kids(){
        ArrayList<Kids> kids = new ArrayList<>();
        String str = settings.getString("kids", "");

        if(str.equals(""))
            return kids;

        try {
            JSONArray json = new JSONArray(str);

            int len = json.length();
            for(int i = 0; i < len; i++){
                Kids k = new Kids();
                JSONObject object = json.getJSONObject(i);
                k.id = object.getString("ID");
                k.name  =object.getString("NAME");
                // A missing flag key gives "0", whereas the account-level featureTermlyReports()
                // defaults to "1".
                if(object.has("FEATURE_TERMLY_REPORTS"))
                    k.feature_termly_reports = object.getString("FEATURE_TERMLY_REPORTS");
                else
                    k.feature_termly_reports = "0";
                kids.add(k);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return kids;
    }

    public void setLastUserID(String lastUserID){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastUserID", lastUserID);
        editor.commit();
    }

    public String lastUserID(){
        return settings.getString("lastUserID", "");
    }

    public void setKidSelectedName(String kidSelectedName){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("kidSelectedName", kidSelectedName);
        editor.commit();
    }

    public String kidSelectedName(){
        return settings.getString("kidSelectedName", "");
    }

    public String kidSelectedNameFirstName(){
        return Utils.getFirstWord(kidSelectedName());
    }

    public void setKidSelectedID(String kidSelectedID){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("kidSelectedID", kidSelectedID);
        editor.commit();
    }

    public String kidSelectedID(){
        return settings.getString("kidSelectedID", "");
    }

    /**
     * Stores the raw text; notifications() normalizes it when read.
     */
    public void setNotifications(String notifications) {
        Log.d("TAG", "TEST" + notifications);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("notification_count", notifications);
        editor.commit();
    }

    /**
     * Returns the stored count as a decimal string, falling back to "0" when the value is empty or
     * not a plain integer. Example: "12" gives "12", "012" gives "12", and "" or " 3" gives "0".
     */
    public String notifications() {
        int notification_count = 0;
        String str = settings.getString("notification_count", "");
        try {
            notification_count = Integer.valueOf(str);
            Log.d("TAG", notification_count + "");
        }catch(NumberFormatException ex){
        }

        return notification_count + "";
    }

    public void setHomework(String homework) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("homework_count", homework);
        editor.commit();
    }

    /**
     * Unlike notifications(), returns the raw stored text, which is "" when unset.
     */
    public String homework() {
        return settings.getString("homework_count", "");
    }

    public void setHeadOfYear(boolean headOfYear) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("headOfYear", headOfYear);
        editor.commit();
    }
    public boolean headOfYear() {
        return settings.getBoolean("headOfYear", false);
    }

    /**
     * The sudo fields form a second identity that logout blanks. A non-empty sudoType overrides
     * loginType in currentLoginType; it is stored under "sudoUserType", not "sudoType".
     */
    public void setSudoUser(String sudo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sudoUser", sudo);
        editor.commit();
    }

    public String sudoUser() {
        return settings.getString("sudoUser", "");
    }

    public void setSudoType(String sudoType) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sudoUserType", sudoType);
        editor.commit();
    }

    public String sudoType() {
        return settings.getString("sudoUserType", "");
    }

    public String sudoUsername() {
        return settings.getString("sudoUserName", "");
    }

    public void setSudoUserName(String sudoUserName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sudoUserName", sudoUserName);
        editor.commit();
    }

    public void setHasClasses(String hasClasses) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("hasClasses", hasClasses);
        editor.commit();
    }

    public String hasClasses() {
        return settings.getString("hasClasses", "");
    }

    public void setSwitchTeacherParent(String switchTeacherParent) {
        Log.d("TAG", "switchTeacherParent=" + switchTeacherParent);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("switchTeacherParent", switchTeacherParent);
        editor.commit();
    }

    public String switchTeacherParent() {
        return settings.getString("switchTeacherParent", "");
    }

    /**
     * Kept under a separate key from switchTeacherParent; the two values are set and read
     * independently.
     */
    public void setLoginSwitchTeacherParent(String switchTeacherParent) {
        Log.d("TAG", "loginSwitchTeacherParent=" + switchTeacherParent);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("loginSwitchTeacherParent", switchTeacherParent);
        editor.commit();
    }

    public String loginSwitchTeacherParent() {
        return settings.getString("loginSwitchTeacherParent", "");
    }

    /**
     * Returns the next id from a persisted counter, so ids keep increasing across restarts until
     * the counter wraps. The first call on a fresh file reads 0 and returns 1. When the increment
     * reaches Integer.MAX_VALUE, the counter restarts at 0, so a stored MAX_VALUE - 1 yields 0 and
     * the next call yields 1.
     */
    public int getUnqNotificationID() {
        int id = settings.getInt("NotificationID", 0);
        id++;
        if (id == Integer.MAX_VALUE)
            id = 0;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("NotificationID", id);
        editor.commit();
        return id;
    }

    public void setSudoUserEmail(String sudoUserEmail) {
        Log.d("TAG", "sudoUserEmail=" + sudoUserEmail);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sudoUserEmail", sudoUserEmail);
        editor.commit();
    }

    public String sudoUserEmail() {
        return settings.getString("sudoUserEmail", "");
    }

    public void setHasLoginClasses(String hasLoginClasses) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("hasLoginClasses", hasLoginClasses);
        editor.commit();
    }

    /**
     * Defaults to "0" when unset, unlike hasClasses(), which defaults to "".
     */
    public String hasLoginClasses() {
        return settings.getString("hasLoginClasses", "0");
    }

    public void setUseBiometric(boolean useBiometric) {
        Log.d("TAG", "useBiometric=" + useBiometric);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("useBiometric", useBiometric);
        editor.commit();
    }

    public boolean useBiometric() {
        return settings.getBoolean("useBiometric", false);
    }

    public void setBiometricID(String unqID) {
        Log.d("TAG", "BiometricID set");
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BiometricID",unqID);
        editor.commit();
    }

    public String biometricID() {
        return settings.getString("BiometricID", "");
    }


    /**
     * Feature flags are stored as strings. Each feature getter from here through
     * featureTermlyReports defaults to "1" when unset, except featureParentPortalURL, which
     * defaults to "attendance".
     */
    public void setFeatureAttendance(String feature_attendance) {
        Log.d("TAG", "feature_attendance=" + feature_attendance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_attendance", feature_attendance);
        editor.commit();
    }

    public String featureAttendance() {
        return settings.getString("feature_attendance", "1");
    }

    public void setFeatureBehaviour(String feature_behaviour) {
        Log.d("TAG", "feature_behaviour=" + feature_behaviour);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_behaviour", feature_behaviour);
        editor.commit();
    }

    public String featureBehaviour() {
        return settings.getString("feature_behaviour", "1");
    }

    public void setFeatureParentPortal(String feature_parent_portal) {
        Log.d("TAG", "feature_parent_portal=" + feature_parent_portal);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_parent_portal", feature_parent_portal);
        editor.commit();
    }

    public String featureParentPortal() {
        return settings.getString("feature_parent_portal", "1");
    }

    public void setFeatureParentPortalURL(String feature_parent_portal_url) {
        Log.d("TAG", "feature_parent_portal_url=" + feature_parent_portal_url);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_parent_portal_url", feature_parent_portal_url);
        editor.commit();
    }

    public String featureParentPortalURL() {
        return settings.getString("feature_parent_portal_url", "attendance");
    }

    public void setFeatureTeacher(String feature_teacher) {
        Log.d("TAG", "feature_teacher=" + feature_teacher);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_teacher", feature_teacher);
        editor.commit();
    }

    public String featureTeacher() {
        return settings.getString("feature_teacher", "1");
    }

    public void setFeatureTermlyReports(String feature_termly_reports) {
        Log.d("TAG", "feature_termly_reports=" + feature_termly_reports);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("feature_termly_reports", feature_termly_reports);
        editor.commit();
    }

    /**
     * Defaults to "1" when never written, but logout writes "0" explicitly, so after logout this
     * reads "0" until the next set.
     */
    public String featureTermlyReports() {
        return settings.getString("feature_termly_reports", "1");
    }

    public void setServerSupportsBiometric(String serverSupportsBiometric) {
        Log.d("TAG", "serverSupportsBiometric=" + serverSupportsBiometric);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serverSupportsBiometric", serverSupportsBiometric);
        editor.commit();
    }
    /**
     * Defaults to "0" when never written, the opposite of the feature flags' "1".
     */
    public String serverSupportsBiometric() {
        return settings.getString("serverSupportsBiometric", "0");
    }
}
