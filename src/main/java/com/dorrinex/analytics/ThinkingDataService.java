/*
 * Forwards analytics calls to the TDAnalytics static API, with mInitialized as the gate on every
 * call that reaches the SDK. The set-property and send methods build JSON objects:
 * mEventProperties only grows and is resent in full on each change, while mBatchUserProperties
 * collects values until a flush hands it to userSet and replaces it. initializeInternal must
 * succeed before any of this has an effect.
 */
package com.dorrinex.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrinex.analytics.core.BaseAnalyticsService;
import com.dorrinex.analytics.core.Platform;

import org.json.JSONException;
import org.json.JSONObject;

import cn.thinkingdata.analytics.TDAnalytics;

/**
 * Forwards to the ThinkingData SDK, whose app id and server URL come from the application's
 * meta-data. Every call before a successful initialize returns false. User properties are batched
 * until flushBatchPropertiesTrack sends them in one userSet.
 */
public class ThinkingDataService extends BaseAnalyticsService {
    /**
     * Keys looked up in the application's manifest meta-data by initializeInternal.
     */
    private static final String META_APP_ID = "ThinkingData.AppId";
    private static final String META_SERVER_URL = "ThinkingData.ServerUrl";

    /**
     * Set only after TDAnalytics.init has been called; a failed initialize leaves it false, so
     * later calls keep returning false.
     */
    private boolean mInitialized;
    /**
     * Holds every event property set so far; setting an existing name again replaces its value
     * before the whole object is resent.
     */
    private final JSONObject mEventProperties = new JSONObject();
    /**
     * Not final because each flush replaces it with an empty object.
     */
    private JSONObject mBatchUserProperties = new JSONObject();

    public ThinkingDataService() {
        super(Platform.ThinkingData);
    }

    @Override
    protected boolean initializeInternal(final Context application) {
        final Bundle metaData;
        try {
            metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException ex) {
            // The application's own package should always be found, but if it is not,
            // initialization fails without calling the SDK.
            return false;
        }
        // metaData is null when the application declares no meta-data at all.
        if (metaData == null) {
            return false;
        }
        final String appId = metaData.getString(META_APP_ID);
        final String serverUrl = metaData.getString(META_SERVER_URL);
        // Both values are required; if either is missing or empty, TDAnalytics.init is not called
        // and mInitialized stays false.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
            return false;
        }
        TDAnalytics.init(application, appId, serverUrl);
        mInitialized = true;
        return true;
    }

    @Override
    protected boolean setUserIdInternal(final String userId) {
        if (!mInitialized) {
            return false;
        }
        TDAnalytics.login(userId);
        return true;
    }

    @Override
    protected boolean setUserPseudoIdInternal(final String userPseudoId) {
        if (!mInitialized) {
            return false;
        }
        TDAnalytics.setDistinctId(userPseudoId);
        return true;
    }

    @Override
    protected boolean setAdIdInternal(final String adId) {
        return false;
    }

    @Override
    protected boolean setFirstTouchTimestampInternal(final long firstTouchTimestamp) {
        return false;
    }

    /**
     * Event properties are ThinkingData's super properties, sent with every later event.
     */
    @Override
    protected boolean setEventPropertyInternal(final String name, final String value) {
        if (!mInitialized) {
            return false;
        }
        try {
            // A JSONException from put becomes false, and super properties are left unchanged.
            mEventProperties.put(name, value);
        } catch (JSONException ex) {
            return false;
        }
        // Sends the full accumulated object, not only the new pair.
        TDAnalytics.setSuperProperties(mEventProperties);
        return true;
    }

    @Override
    protected boolean setUserPropertyInternal(final String name, final String value) {
        if (!mInitialized) {
            return false;
        }
        try {
            // Only buffered here; nothing reaches TDAnalytics until flushBatchPropertiesTrack.
            mBatchUserProperties.put(name, value);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean sendEventInternal(final String name, final Bundle params) {
        if (!mInitialized) {
            return false;
        }
        // Copies the Bundle into JSON, keeping value types: an int level of 3 becomes "level":3.
        // Null params give an empty object.
        final JSONObject properties = new JSONObject();
        try {
            if (params != null) {
                for (String key : params.keySet()) {
                    properties.put(key, params.get(key));
                }
            }
        } catch (JSONException ex) {
            return false;
        }
        TDAnalytics.track(name, properties);
        return true;
    }

    @Override
    public void flushBatchPropertiesTrack() {
        // An empty batch sends neither userSet nor flush.
        if (!mInitialized || mBatchUserProperties.length() == 0) {
            return;
        }
        TDAnalytics.userSet(mBatchUserProperties);
        // A new object, so properties set after this flush start a fresh batch.
        mBatchUserProperties = new JSONObject();
        TDAnalytics.flush();
    }
}
