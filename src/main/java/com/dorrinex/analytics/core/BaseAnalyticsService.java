/*
 * Gives each analytics backend a shared front end: every public method calls a subclass's
 * ...Internal hook and writes a debug log line only when the hook returns true. A backend
 * therefore signals that it skipped a call by returning false. Initialization runs at most once
 * per instance. Concrete subclasses must also supply flushBatchPropertiesTrack, which this class
 * leaves to them.
 */
package com.dorrinex.analytics.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseAnalyticsService implements IAnalyticsService {
    public final Platform mPlatform;
    /**
     * Set before initializeInternal runs, so a second initialize returns at once even when the
     * first call reported failure or threw.
     */
    private boolean isInitialized;

    public BaseAnalyticsService(Platform platform) {
        mPlatform = platform;
    }

    /**
     * Each hook returns true when the action took effect; false suppresses the log line.
     */
    protected abstract boolean initializeInternal(Context application);

    protected abstract boolean setUserIdInternal(String userId);

    protected abstract boolean setUserPseudoIdInternal(String userPseudoId);

    protected abstract boolean setAdIdInternal(String adId);

    protected abstract boolean setFirstTouchTimestampInternal(long firstTouchTimestamp);

    protected abstract boolean setEventPropertyInternal(String name, String value);

    protected abstract boolean setUserPropertyInternal(String name, String value);

    protected abstract boolean sendEventInternal(String name, Bundle params);

    public void initialize(Context context) {
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        logD("initializing");
        final boolean succeed = initializeInternal(context);
        logD("initialized success = " + succeed);
    }

    @Override
    public void setUserId(String userId) {
        if (setUserIdInternal(userId)) {
            logD(String.format("setUserId -> userId=%s", userId));
        }
    }

    @Override
    public void setUserPseudoId(String userPseudoId) {
        if (setUserPseudoIdInternal(userPseudoId)) {
            logD(String.format("setUserPseudoId -> userPseudoId=%s", userPseudoId));
        }
    }

    @Override
    public void setAdId(String adId) {
        if (setAdIdInternal(adId)) {
            logD(String.format("setAdId -> adId=%s", adId));
        }
    }

    @Override
    public void setFirstTouchTimestamp(long firstTouchTimestamp) {
        if (setFirstTouchTimestampInternal(firstTouchTimestamp)) {
            logD(String.format("setFirstTouchTimestamp -> firstTouchTimestamp=%s", firstTouchTimestamp));
        }

    }

    @Override
    public void setUserProperty(String name, String value) {
        if (setUserPropertyInternal(name, value)) {
            logD(String.format("setUserProperty -> %s=%s", name, value));
        }
    }

    @Override
    public void setEventProperty(String name, String value) {
        if (setEventPropertyInternal(name, value)) {
            logD(String.format("setEventProperty -> %s=%s", name, value));
        }
    }

    @Override
    public void sendEvent(String name, Bundle params) {
        if (sendEventInternal(name, params)) {
            // A null Bundle is logged as the text null instead of calling toString on it.
            logD(String.format("sendEvent -> name=%s, params={%s}", name, params == null ? "null" : params.toString()));
        }
    }

    /**
     * Example: with a platform whose toString is X, setUserId("u1") logs tag [AnalyticsService]
     * with the message [X-Native] setUserId -> userId=u1.
     */
    private void logD(String message) {
        Log.d("[AnalyticsService]", String.format("[%s-Native] %s", mPlatform.toString(), message));
    }
}
