/*
 * Fans every analytics call out to a list of backends, so one call reaches Firebase, ThinkingData
 * and the local backup store. The three backends are static singletons. Default and every
 * composite built by CreateCondition forward to the same objects and share whatever state those
 * objects hold. Each method walks the list in order and passes the arguments through unchanged. No
 * result is collected, and an exception from one backend stops the loop before the later backends
 * are called.
 */
package com.dorrinex.analytics.core;

import android.content.Context;
import android.os.Bundle;

import com.dorrinex.analytics.FirebaseService;
import com.dorrinex.analytics.ThinkingDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsService implements IAnalyticsService {
    private static final FirebaseService mFirebaseService = new FirebaseService();
    private static final ThinkingDataService mThinkingDataService = new ThinkingDataService();
    private static final BuiltInBackupService mBuiltInService = new BuiltInBackupService();

    /**
     * Uses all three backends, in the order Firebase, ThinkingData, then the backup store.
     */
    public static final AnalyticsService Default = new AnalyticsService(Arrays.asList(
            mFirebaseService,
            mThinkingDataService,
            mBuiltInService));

    /**
     * Chooses backends by a bit test on platform.value: a value with both the Firebase and
     * ThinkingData bits set gets both, and a value with neither bit set gets only the backup
     * store. The backup service is added on every call and always last.
     */
    public static IAnalyticsService CreateCondition(final Platform platform) {
        final List<IAnalyticsService> services = new ArrayList<>();
        if ((platform.value & Platform.Firebase.value) != 0) {
            services.add(mFirebaseService);
        }
        if ((platform.value & Platform.ThinkingData.value) != 0) {
            services.add(mThinkingDataService);
        }
        services.add(mBuiltInService);

        return new AnalyticsService(services);
    }

    private final List<IAnalyticsService> mServices = new ArrayList<>();

    private AnalyticsService(final List<IAnalyticsService> analyticsServices) {
        // addAll copies the elements, so later changes to the caller's list do not alter this
        // composite.
        mServices.addAll(analyticsServices);
    }

    @Override
    public void initialize(final Context context) {
        for (final IAnalyticsService service : mServices) {
            service.initialize(context);
        }
    }

    @Override
    public void setUserId(final String userId) {
        for (final IAnalyticsService service : mServices) {
            service.setUserId(userId);
        }
    }

    @Override
    public void setUserPseudoId(String userPseudoId) {
        for (final IAnalyticsService service : mServices) {
            service.setUserPseudoId(userPseudoId);
        }
    }

    @Override
    public void setAdId(final String adId) {
        for (final IAnalyticsService service : mServices) {
            service.setAdId(adId);
        }
    }

    @Override
    public void setFirstTouchTimestamp(final long firstTouchTimestamp) {
        for (final IAnalyticsService service : mServices) {
            service.setFirstTouchTimestamp(firstTouchTimestamp);
        }
    }

    @Override
    public void flushBatchPropertiesTrack() {
        for (final IAnalyticsService service : mServices) {
            service.flushBatchPropertiesTrack();
        }
    }

    @Override
    public void setUserProperty(final String key, final String value) {
        for (final IAnalyticsService service : mServices) {
            service.setUserProperty(key, value);
        }
    }

    @Override
    public void setEventProperty(final String key, final String value) {
        for (final IAnalyticsService service : mServices) {
            service.setEventProperty(key, value);
        }
    }

    @Override
    public void sendEvent(final String name, final Bundle params) {
        // Every backend receives the same Bundle instance, and the backup store reads it on a
        // worker thread after this method returns.
        for (final IAnalyticsService service : mServices) {
            service.sendEvent(name, params);
        }
    }
}
