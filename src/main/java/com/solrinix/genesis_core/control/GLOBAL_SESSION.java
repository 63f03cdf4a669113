package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.solrinix.genesis_core.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The state every screen shares: settings, connection profile, the connection to the ERP server,
 * the local store, and the signed-in account.
 */
public class GLOBAL_SESSION {
    /** The connection profile's settings; empty means "not loaded". */
    public static Map<String, String> SETTINGS = new HashMap<>();
    public static String CURRENT_APPID = "", CURRENT_MODULE = "";
    public static Profile CurrentProfile;
    public static ErpConnection connection;
    public static LocalDB myDB;
    public static String ACCOUNT_COMPANY = "", ACCOUNT_BRANCH = "";
    /** The account branch's parameters; index 6 is the price code. */
    public static SparseArray<String> BR_Param = new SparseArray<>();
    /** When the user signed in, as yyyy-MM-dd HH:mm:ss; empty when not signed in. */
    public static String SIGNIN_TIME = "";
    public static String Full_IMAGE_URL_360 = "";

    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Where the ERP server is, and the database it serves. */
    public static class Profile {
        public String SERVER_URL = "", Primary_DB_NAME = "";
    }

    /** Loads the settings and connection profile of the app, and opens the local store and the connection. */
    public static void ini(Activity activity, String appId) {
        SharedPreferences sp = activity.getSharedPreferences(appId, Context.MODE_PRIVATE);
        Map<String, String> settings = new HashMap<>();
        settings.put("SERVER_URL", sp.getString("SERVER_URL", activity.getString(R.string.default_server_url)));
        settings.put("DB_NAME", sp.getString("DB_NAME", activity.getString(R.string.default_db_name)));
        CurrentProfile = new Profile();
        CurrentProfile.SERVER_URL = settings.get("SERVER_URL");
        CurrentProfile.Primary_DB_NAME = settings.get("DB_NAME");
        Full_IMAGE_URL_360 = CurrentProfile.SERVER_URL + "logo_360.png";
        if (myDB != null) myDB.close();
        myDB = new LocalDB(activity.getApplicationContext());
        connection = new ErpConnection(CurrentProfile);
        SETTINGS = settings;
    }

    private static SharedPreferences Stored(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Signs in at the server and stores the session; key 0 is "0" when signed in. */
    public static SparseArray<String> SignIn(Activity activity, String userCode, String password) throws Exception {
        JSONObject reply = connection.SignIn(userCode, password);
        if (!reply.optString("CODE").equals("0")) return ErpConnection.answer(reply);
        JSONObject user = reply.getJSONObject("DATA");
        Stored(activity).edit()
                .putString("USERCODE", userCode)
                .putString("USERNAME", user.getString("USERNAME"))
                .putString("ACCOUNT_NO", user.getString("ACCOUNT_NO"))
                .putString("CO", user.getString("CO"))
                .putString("BRANCH", user.getString("BRANCH"))
                .putString("BR_PARAM", user.getJSONArray("BR_PARAM").toString())
                .putString("SIGNIN_TIME", TIME_FORMAT.format(new Date()))
                .commit();
        return LoadLocalParameters(activity, userCode);
    }

    /** Loads the stored company, branch, branch parameters and sign-in time of the signed-in user. */
    public static SparseArray<String> LoadLocalParameters(Activity activity, String userCode) {
        SparseArray<String> response = new SparseArray<>();
        SharedPreferences sp = Stored(activity);
        try {
            if (userCode.isEmpty() || !userCode.equals(sp.getString("USERCODE", ""))) {
                response.put(0, "E-0002");
                response.put(1, "No Parameters Stored For User [" + userCode + "]");
                return response;
            }
            SparseArray<String> params = new SparseArray<>();
            JSONArray stored = new JSONArray(sp.getString("BR_PARAM", "[]"));
            for (int i = 0; i < stored.length(); i++) params.put(i, stored.getString(i));
            ACCOUNT_COMPANY = sp.getString("CO", "");
            ACCOUNT_BRANCH = sp.getString("BRANCH", "");
            SIGNIN_TIME = sp.getString("SIGNIN_TIME", "");
            BR_Param = params;
            response.put(0, "0");
            response.put(1, "Done");
        } catch (Exception ex) {
            response.put(0, "E-0003");
            response.put(1, ex.getMessage());
        }
        return response;
    }

    /** Time since sign-in, whole: seconds, minutes, hours, days (all 0 when not signed in). */
    public static List<Long> getSignInDuration() throws ParseException {
        long ms = SIGNIN_TIME.isEmpty() ? 0 : System.currentTimeMillis() - TIME_FORMAT.parse(SIGNIN_TIME).getTime();
        return Arrays.asList(ms / 1000, ms / 60000, ms / 3600000, ms / 86400000);
    }

    /** Tells the server, clears the stored sign-in, then calls back on the main thread. */
    public static void SignOut(Activity activity, String appId, ActionListenerCallback callback) {
        if (SETTINGS.isEmpty()) ini(activity, appId);
        String userCode = new LOCAL_SESSION(activity).USERCODE;
        Observable.fromCallable(() -> {
                    try {
                        return connection.SignOut(userCode);
                    } finally {
                        SIGNIN_TIME = "";
                        Stored(activity).edit().putString("SIGNIN_TIME", "").commit();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onActionComplete, callback::onActionError);
    }
}
