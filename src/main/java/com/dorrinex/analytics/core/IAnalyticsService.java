/*
 * Contract shared by the composite and every backend: initialize with a Context, set identity and
 * property values, flush batched properties, and send named events with Bundle parameters.
 */
package com.dorrinex.analytics.core;

import android.content.Context;
import android.os.Bundle;

public interface IAnalyticsService {
    void initialize(final Context context);
    void setUserId(final String userId);
    void setUserPseudoId(final String userPseudoId);
    void setAdId(final String adId);
    void setFirstTouchTimestamp(final long firstTouchTimestamp);
    void flushBatchPropertiesTrack();
    void setUserProperty(final String key, final String value);
    void setEventProperty(final String key, final String value);
    void sendEvent(final String name, final Bundle params);
}
