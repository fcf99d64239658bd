package com.dorrinex.analytics.core;

/**
 * Each backend's flag bit, read by AnalyticsService.CreateCondition; the name is what
 * BaseAnalyticsService logs.
 */
public enum Platform {
    Firebase(1),
    ThinkingData(2);

    public final int value;

    Platform(final int value) {
        this.value = value;
    }
}
