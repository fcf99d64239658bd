/*
 * Backend that keeps a local copy of each sent event by handing it to BackupEventStorage on a
 * pooled worker thread; every other call does nothing beyond storing the application context.
 */
package com.dorrinex.analytics.core;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BuiltInBackupService implements IAnalyticsService {
    /**
     * Null until initialize runs; an event sent before then makes AppendEvent throw inside the
     * task, and the catch drops it.
     */
    private Context mApplicationContext;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public BuiltInBackupService() {}

    @Override
    public void initialize(final Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public void setUserId(final String userId) {
        // no-op
    }

    @Override
    public void setUserPseudoId(String userPseudoId) {

    }

    @Override
    public void setAdId(String adId) {

    }

    @Override
    public void setFirstTouchTimestamp(long firstTouchTimestamp) {

    }

    @Override
    public void flushBatchPropertiesTrack() {

    }

    @Override
    public void setUserProperty(final String key, final String value) {
        // no-op
    }

    @Override
    public void setEventProperty(final String key, final String value) {
        // no-op
    }

    @Override
    public void sendEvent(final String name, final Bundle params) {
        // Tasks may run on different threads at once, so the order in the file can differ from the
        // call order. The Bundle is read when the task runs, not when sendEvent is called.
        mExecutor.execute(() -> {
            try {
                BackupEventStorage.AppendEvent(mApplicationContext, name, params);
            } catch (Exception ex) {
                // no report
            }
        });
    }
}
