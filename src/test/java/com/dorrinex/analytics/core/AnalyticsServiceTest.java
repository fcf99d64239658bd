/*
 * Launches the splash activity and initializes AnalyticsService.Default before each test. Backend
 * effects are checked through the log tags the backends write, via logs(). Backup effects are
 * checked by reading the JSON array file, waiting through lastBackup, because facade writes happen
 * in the background. Since the logs accumulate, assertions that need exact counts use names that
 * only one test sends.
 */
package com.dorrinex.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.zenbevio.startupsplash.StartupSplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The facades and their backends are static, so they stay initialized, and the backup keeps its
 * cached events, from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    /**
     * A fresh activity for each test, also used to locate the backup file.
     */
    private StartupSplashActivity activity;

    @Before
    public void launchAndInitialize() {
        activity = Robolectric.buildActivity(StartupSplashActivity.class).setup().get();
        // Runs before every test, so each test after the first also exercises repeated
        // initialization.
        AnalyticsService.Default.initialize(activity);
    }

    @Test
    public void initializeStartsEachBackendOnce() {
        // A second initialize through the default facade and one through a ThinkingData-only
        // condition must not start anything again.
        AnalyticsService.Default.initialize(activity);
        AnalyticsService.CreateCondition(Platform.ThinkingData).initialize(activity);

        // Earlier tests may have started them already: never more than once.
        assertTrue(logs("FirebaseAnalytics", "started").size() <= 1);
        assertTrue(logs("ThinkingAnalytics", "init").size() <= 1);
        // At most two initializing lines, however many times initialize was called across tests.
        assertTrue(logs("[AnalyticsService]", "initializing").size() <= 2);
        AnalyticsService.Default.setUserId("u-1");
        // Exactly one each, because u-1 is set only here; this shows both backends still respond
        // after the repeated initialization.
        assertEquals(1, logs("FirebaseAnalytics", "setUserId u-1").size());
        assertEquals(1, logs("ThinkingAnalytics", "login u-1").size());
    }

    @Test
    public void sendEventReachesEveryBackendAndIsAppendedToTheBackup() throws Exception {
        Bundle params = new Bundle();
        params.putInt("level", 3);
        AnalyticsService.Default.sendEvent("level_start", params);

        // Firebase logs the Bundle form, level=3, while ThinkingData logs the JSON its service
        // built, "level":3.
        assertTrue(logs("FirebaseAnalytics", "logEvent level_start").get(0).contains("level=3"));
        assertTrue(logs("ThinkingAnalytics", "track level_start").get(0).contains("\"level\":3"));
        // The backup keeps the parameters under params, with their int type intact.
        JSONObject stored = lastBackup("level_start");
        assertEquals(3, stored.getJSONObject("params").getInt("level"));

        // Null parameters are allowed, and the event still reaches the backup.
        AnalyticsService.Default.sendEvent("level_end", null);
        // Waiting for level_end first means level_start must be the second-to-last entry, which
        // checks that the order is kept.
        lastBackup("level_end");
        JSONArray events = backup();
        assertEquals("level_start", events.getJSONObject(events.length() - 2).getString("EventName"));
    }

    @Test
    public void identityAndPropertiesReachTheBackendsThatHaveTheCall() throws Exception {
        IAnalyticsService analytics = AnalyticsService.Default;
        // Only ThinkingData takes a pseudo id; FirebaseService returns false for it.
        analytics.setUserPseudoId("pseudo-7");
        analytics.setUserProperty("vip", "gold");
        assertEquals(1, logs("FirebaseAnalytics", "setUserProperty vip=gold").size());
        // ThinkingData batches user properties until the flush.
        assertEquals(0, logs("ThinkingAnalytics", "userSet").size());
        analytics.flushBatchPropertiesTrack();
        // The userSet carries exactly the batched property, then one flush follows.
        assertEquals("userSet {\"vip\":\"gold\"}", logs("ThinkingAnalytics", "userSet").get(0));
        assertEquals(1, logs("ThinkingAnalytics", "flush").size());
        assertEquals(1, logs("ThinkingAnalytics", "setDistinctId pseudo-7").size());

        // Set before a later event with null parameters, so channel=store can only appear as a
        // default or super property.
        analytics.setEventProperty("channel", "store");
        analytics.sendEvent("shop_open", null);
        assertTrue(logs("FirebaseAnalytics", "logEvent shop_open").get(0).contains("channel=store"));
        assertTrue(logs("ThinkingAnalytics", "track shop_open").get(0).contains("\"channel\":\"store\""));
        lastBackup("shop_open");
    }

    @Test
    public void createConditionSendsOnlyToItsBackendsAndTheBackup() throws Exception {
        // Platform.Firebase alone, so ThinkingData must log no track for this event.
        AnalyticsService.CreateCondition(Platform.Firebase).sendEvent("firebase_only", null);

        assertEquals(1, logs("FirebaseAnalytics", "logEvent firebase_only").size());
        assertEquals(0, logs("ThinkingAnalytics", "track firebase_only").size());
        lastBackup("firebase_only");
    }

    @Test
    public void backupReplacesACorruptFileAndStoresNothingWithoutExternalStorage() throws Exception {
        // Overwrites the backup with invalid JSON to test recovery.
        Files.write(backupFile().toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        BackupEventStorage.AppendEvent(activity, "after_corruption", null);
        // Read straight after AppendEvent with no wait: the file parses as an array again and ends
        // with the new event.
        assertEquals("after_corruption", backup().getJSONObject(backup().length() - 1).getString("EventName"));

        // A context that reports no external storage, so AppendEvent has no directory to write
        // into.
        Context noExternalStorage = new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        BackupEventStorage.AppendEvent(noExternalStorage, "nowhere", null);
        // The file still exists from before; it just must not contain the event.
        assertFalse(backup().toString().contains("nowhere"));
    }

    private static List<String> logs(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Also matches prefixed messages: "[AnalyticsService] initializing" matches prefix
            // initializing through "] ".
            if (item.msg.startsWith(prefix) || item.msg.contains("] " + prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private File backupFile() {
        return new File(activity.getExternalFilesDir(BackupEventStorage.DirectoryName), BackupEventStorage.FileName);
    }

    /**
     * Throws if the file is missing or not a JSON array; lastBackup treats that as not written
     * yet.
     */
    private JSONArray backup() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(backupFile().toPath()), StandardCharsets.UTF_8));
    }

    /** Waits for the background write that ends with this event, and returns it. */
    private JSONObject lastBackup(String eventName) throws Exception {
        // Up to 100 reads, 20 ms apart (about 2 s); only an array whose last element has this
        // EventName counts.
        for (int attempt = 0; attempt < 100; attempt++) {
            try {
                JSONArray events = backup();
                JSONObject last = events.getJSONObject(events.length() - 1);
                if (last.getString("EventName").equals(eventName)) {
                    return last;
                }
            } catch (Exception notWrittenYet) {
                // read again
            }
            Thread.sleep(20);
        }
        // Timing out fails the test rather than returning stale data.
        throw new AssertionError("no backup of " + eventName);
    }
}
