package com.dorrinex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.dorrinex.analytics.core.BaseAnalyticsService;
import com.dorrinex.analytics.core.Platform;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Forwards to Firebase Analytics. Every call before initialize returns false. Firebase has no
 * call for a pseudo id, an ad id or a first touch time, and sends user properties at once, so
 * there is nothing to flush.
 */
public class FirebaseService extends BaseAnalyticsService {
    private FirebaseAnalytics mFirebaseAnalytics;
    private final Bundle mEventProperties = new Bundle();

    public FirebaseService() {
        super(Platform.Firebase);
    }

    @Override
    protected boolean initializeInternal(final Context application) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        return true;
    }

    @Override
    protected boolean setUserIdInternal(final String userId) {
        if (mFirebaseAnalytics == null) {
            return false;
        }
        mFirebaseAnalytics.setUserId(userId);
        return true;
    }

    @Override
    protected boolean setUserPseudoIdInternal(final String userPseudoId) {
        return false;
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
     * Event properties are Firebase's default event parameters, sent with every later event.
     */
    @Override
    protected boolean setEventPropertyInternal(final String name, final String value) {
        if (mFirebaseAnalytics == null) {
            return false;
        }
        mEventProperties.putString(name, value);
        mFirebaseAnalytics.setDefaultEventParameters(mEventProperties);
        return true;
    }

    @Override
    protected boolean setUserPropertyInternal(final String name, final String value) {
        if (mFirebaseAnalytics == null) {
            return false;
        }
        mFirebaseAnalytics.setUserProperty(name, value);
        return true;
    }

    @Override
    protected boolean sendEventInternal(final String name, final Bundle params) {
        if (mFirebaseAnalytics == null) {
            return false;
        }
        mFirebaseAnalytics.logEvent(name, params);
        return true;
    }

    @Override
    public void flushBatchPropertiesTrack() {
        // no-op
    }
}
