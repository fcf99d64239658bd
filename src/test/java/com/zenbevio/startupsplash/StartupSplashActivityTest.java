/*
 * Drives StartupSplashActivity under Robolectric, launching it with chosen manifest meta-data and
 * advancing the main looper's clock to check when the splash overlay shows, how it is coloured and
 * placed, and when it goes. launch() installs the meta-data on the activity's ActivityInfo before
 * building the activity. overlay() finds the overlay as the decor view's clickable child, and
 * idle() steps time in 10 ms slices. The activity keeps static state across instances, so a
 * @Before hook resets three static fields by reflection, and the tests depend on those field
 * names.
 */
package com.zenbevio.startupsplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupSplashActivityTest {

    /** The splash's static state lives for the process; each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        setStatic("startupSplashDismissed", false);
        setStatic("pendingUnityStartupReady", false);
        setStatic("currentActivity", new WeakReference<StartupSplashActivity>(null));
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp")
    public void showsOverlayWithMetaDataColourAndPlacesLogoByRatios() throws Exception {
        Bundle meta = new Bundle();
        // An ARGB string, expected back as the int 0xFF336699.
        meta.putString("startup.splash.backgroundColor", "#FF336699");
        StartupSplashActivity activity = launch(meta);

        View overlay = overlay(activity);
        assertNotNull(overlay);
        assertEquals(0xFF336699, ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView logo = (ImageView) ((ViewGroup) overlay).getChildAt(0);
        assertNotNull(logo.getDrawable());
        assertEquals(788, logo.getLayoutParams().width);
        assertEquals(508, logo.getLayoutParams().height);
        // With no ratio keys set, the logo is centred: (1080 − 788) / 2 = 146 and (2400 − 508) / 2
        // = 946.
        assertEquals(146f, logo.getX(), 0f);
        assertEquals(946f, logo.getY(), 0f);
    }

    @Test
    public void showsNoneWhenDisabled() throws Exception {
        Bundle meta = new Bundle();
        meta.putBoolean("startup.splash.enabled", false);
        assertNull(overlay(launch(meta)));
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp")
    public void badValuesFallBackWithAWarning() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("startup.splash.backgroundColor", "not-a-colour");
        meta.putString("startup.splash.layoutLeftRatio", "left");
        meta.putString("startup.splash.maxShowMs", "soon");
        StartupSplashActivity activity = launch(meta);

        View overlay = overlay(activity);
        // The bad colour falls back to white, and the bad left ratio gives the same x of 146 as
        // the default.
        assertEquals(Color.WHITE, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(146f, ((ViewGroup) overlay).getChildAt(0).getX(), 0f);
        // One warning for each bad value: three keys give three log lines.
        assertEquals(3, ShadowLog.getLogsForTag("StartupSplash").size());
        // The bad maxShowMs fell back to the 15 s timeout.
        idle(15_500);
        assertNull(overlay(activity));
    }

    @Test
    public void readinessHidesAfterMinShowTimeThroughTheFade() throws Exception {
        // Animation frames then follow the looper's clock.
        ShadowChoreographer.setPaused(true);
        Bundle meta = new Bundle();
        // Readiness comes at once, but the overlay must stay until 1000 ms have passed.
        meta.putLong("startup.splash.minShowMs", 1000L);
        StartupSplashActivity activity = launch(meta);

        StartupSplashActivity.notifyUnityStartupReady();
        idle(990);
        // At 990 ms the minimum time has not run out, so there is no fade yet.
        assertEquals(1f, overlay(activity).getAlpha(), 0f);
        idle(100);
        View fading = overlay(activity);
        // By 1090 ms the fade has started but not finished.
        assertTrue(fading.getAlpha() > 0f && fading.getAlpha() < 1f);
        idle(200);
        // By 1290 ms the overlay is removed, so a fade lasting longer than about 290 ms would
        // break this test.
        assertNull(overlay(activity));
    }

    @Test
    public void readinessBeforeAnyActivityHidesTheNextOneAndNoneShowsAgain() throws Exception {
        // Readiness arrives before any activity exists and must be held for the first one.
        StartupSplashActivity.notifyUnityStartupReady();
        StartupSplashActivity activity = launch(new Bundle());
        idle(500);
        assertNull(overlay(activity));

        // After one dismissal a new activity shows no overlay at all.
        assertNull(overlay(launch(new Bundle())));
    }

    @Test
    public void maxShowTimeHidesByItself() throws Exception {
        Bundle meta = new Bundle();
        meta.putLong("startup.splash.maxShowMs", 2000L);
        StartupSplashActivity activity = launch(meta);
        // At 1900 ms of the 2000 ms limit it is still shown, and 500 ms later, fade included, it
        // has gone.
        idle(1900);
        assertNotNull(overlay(activity));
        idle(500);
        assertNull(overlay(activity));
    }

    @Test
    public void zeroMaxShowTimeWaitsForReadiness() throws Exception {
        Bundle meta = new Bundle();
        // Passed as a string, as manifest values can be; zero turns the timeout off, so only
        // readiness could hide the overlay.
        meta.putString("startup.splash.maxShowMs", "0");
        StartupSplashActivity activity = launch(meta);
        idle(60_000);
        assertNotNull(overlay(activity));
    }

    private static StartupSplashActivity launch(Bundle metaData) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), StartupSplashActivity.class),
                PackageManager.GET_META_DATA);
        // The meta-data replaces whatever the manifest gave, and is registered with the shadow
        // package manager so the activity reads it when it asks for its ActivityInfo.
        info.metaData = metaData;
        shadowOf(pm).addOrUpdateActivity(info);
        StartupSplashActivity activity = Robolectric.buildActivity(StartupSplashActivity.class).setup().get();
        // Runs the tasks the activity posted during setup, so the overlay is in place before a
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper for ms, in steps as a device's frames would. */
    private static void idle(long ms) {
        // Time moves in 10 ms slices so delayed posts and animation frames run in order; a value
        // that is not a multiple of 10 rounds up, so idle(15) runs 20 ms.
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The splash overlay: the clickable view that the activity put on its decor view. */
    private static View overlay(StartupSplashActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The first clickable child is taken, so this needs the overlay to be the decor view's
            // only clickable child.
            if (decor.getChildAt(i).isClickable()) {
                return decor.getChildAt(i);
            }
        }
        // Null once the overlay has been removed or if it was never added.
        return null;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = StartupSplashActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
