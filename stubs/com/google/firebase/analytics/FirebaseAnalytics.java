// Stand-in for the Firebase Analytics SDK (its collection servers can't be had, and the SDK does
// not resolve with its dependencies here): only the calls FirebaseService makes, each written to
// the Android log under the tag "FirebaseAnalytics" with its values.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private Bundle defaultEventParameters = new Bundle();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
            Log.i(TAG, "started for " + context.getPackageName());
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setDefaultEventParameters(Bundle parameters) {
        defaultEventParameters = new Bundle(parameters);
        Log.i(TAG, "setDefaultEventParameters " + defaultEventParameters);
    }

    /** Logs the event with the default event parameters under its own. */
    public void logEvent(String name, Bundle params) {
        Bundle all = new Bundle(defaultEventParameters);
        if (params != null) {
            all.putAll(params);
        }
        Log.i(TAG, "logEvent " + name + " " + all);
    }
}
