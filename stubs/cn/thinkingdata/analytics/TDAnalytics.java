// Stand-in for the ThinkingData analytics SDK (not served here, and its collection server can't
// be had): only the calls ThinkingDataService makes, each written to the Android log under the
// tag "ThinkingAnalytics" with its values.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class TDAnalytics {
    private static final String TAG = "ThinkingAnalytics";
    private static JSONObject superProperties = new JSONObject();

    private TDAnalytics() {
    }

    public static void init(Context context, String appId, String serverUrl) {
        Log.i(TAG, "init appId=" + appId + " serverUrl=" + serverUrl);
    }

    public static void login(String accountId) {
        Log.i(TAG, "login " + accountId);
    }

    public static void setDistinctId(String distinctId) {
        Log.i(TAG, "setDistinctId " + distinctId);
    }

    public static void setSuperProperties(JSONObject properties) {
        superProperties = copy(properties);
        Log.i(TAG, "setSuperProperties " + superProperties);
    }

    /** Logs the event with the super properties under its own. */
    public static void track(String eventName, JSONObject properties) {
        JSONObject all = copy(superProperties);
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, properties.get(key));
            }
        } catch (JSONException ex) {
            Log.w(TAG, "track " + eventName + " dropped", ex);
            return;
        }
        Log.i(TAG, "track " + eventName + " " + all);
    }

    public static void userSet(JSONObject properties) {
        Log.i(TAG, "userSet " + properties);
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }
}
