/*
 * Shows a full-screen overlay above the Unity player when the activity is created: a background
 * color, an optional background image and a logo placed by ratios of a 1080x2160 design canvas,
 * all read from this activity's manifest meta-data. The overlay is removed either when
 * notifyUnityStartupReady is called or when the max-show timeout fires, with an optional fade-out.
 * Static fields carry state across activity instances. A ready signal that arrives while no
 * activity is alive is held and applied in the next onCreate. Once any hide has run, later
 * activity instances in the same process never show the splash again.
 */
package com.zenbevio.startupsplash;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;

public class StartupSplashActivity extends UnityPlayerActivity {
  private static final String TAG = "StartupSplash";
  private static final String META_SPLASH_ENABLED = "startup.splash.enabled";
  private static final String META_SPLASH_BACKGROUND_COLOR = "startup.splash.backgroundColor";
  private static final String META_SPLASH_BACKGROUND_DRAWABLE = "startup.splash.backgroundDrawable";
  private static final String META_SPLASH_LOGO_DRAWABLE = "startup.splash.logoDrawable";
  private static final String META_SPLASH_LAYOUT_LEFT_RATIO = "startup.splash.layoutLeftRatio";
  private static final String META_SPLASH_LAYOUT_TOP_RATIO = "startup.splash.layoutTopRatio";
  private static final String META_SPLASH_LAYOUT_WIDTH_RATIO = "startup.splash.layoutWidthRatio";
  private static final String META_SPLASH_LAYOUT_HEIGHT_RATIO = "startup.splash.layoutHeightRatio";
  private static final String META_SPLASH_FADE_IN_MS = "startup.splash.fadeInMs";
  private static final String META_SPLASH_MIN_SHOW_MS = "startup.splash.minShowMs";
  private static final String META_SPLASH_MAX_SHOW_MS = "startup.splash.maxShowMs";
  private static final String META_SPLASH_FADE_MS = "startup.splash.fadeMs";
  private static final String DEFAULT_LOGO_DRAWABLE = "startup_splash_logo";
  private static final float DEFAULT_DESIGN_WIDTH = 1080f;
  private static final float DEFAULT_DESIGN_HEIGHT = 2160f;
  /**
   * Default logo box as fractions of the design canvas; on an exact 1080x2160 canvas they land on
   * whole pixels.
   */
  private static final float DEFAULT_LAYOUT_LEFT_RATIO = 0.1351852f;
  private static final float DEFAULT_LAYOUT_TOP_RATIO = 0.3824074f;
  private static final float DEFAULT_LAYOUT_WIDTH_RATIO = 0.7296296f;
  private static final float DEFAULT_LAYOUT_HEIGHT_RATIO = 0.2351852f;
  /**
   * A min-show of 0 lets the ready signal hide at once; a max-show of 0 or less posts no timeout;
   * a fade of 0 or less removes the overlay without animating.
   */
  private static final long DEFAULT_MIN_SHOW_MS = 0L;
  private static final long DEFAULT_MAX_SHOW_MS = 15000L;
  private static final long DEFAULT_FADE_MS = 180L;
  private static final long DEFAULT_FADE_IN_MS = 0L;

  /**
   * Weak so this static field does not keep a destroyed activity alive; onCreate sets it, and only
   * the same instance clears it in onDestroy.
   */
  private static WeakReference<StartupSplashActivity> currentActivity = new WeakReference<>(null);
  /**
   * Set when the ready signal finds no live activity; the next onCreate clears it and hides right
   * after showing.
   */
  private static boolean pendingUnityStartupReady;
  /**
   * Set by every hide call, even one that finds no overlay, so the splash is never shown again in
   * this process.
   */
  private static boolean startupSplashDismissed;

  /**
   * Bound to the main looper so the timeout and delayed hides run on the UI thread that owns the
   * views.
   */
  private final Handler startupSplashHandler = new Handler(Looper.getMainLooper());
  /**
   * Passes false, so the timeout path ignores the min-show delay.
   */
  private final Runnable startupSplashTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      hideStartupSplash(false);
    }
  };

  /**
   * Non-null only from show until hide starts removing it; hide clears it, so repeated hide calls
   * return early.
   */
  private View startupSplashView;
  private View startupSplashForegroundView;
  /**
   * Uptime clock, compared in hide against the min-show setting.
   */
  private long startupSplashShownAtMs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentActivity = new WeakReference<>(this);
    // Show runs before the pending check so hide has an overlay to act on; hide(true) still honors
    // the min-show delay.
    showStartupSplashIfEnabled();
    if (pendingUnityStartupReady) {
      pendingUnityStartupReady = false;
      hideStartupSplash(true);
    }
  }

  @Override
  protected void onDestroy() {
    // Drops the timeout and any deferred hide so none runs against a destroyed activity.
    startupSplashHandler.removeCallbacksAndMessages(null);
    // A newer instance may already have replaced the reference, so only this instance's own entry
    // is cleared.
    if (currentActivity.get() == this) {
      currentActivity = new WeakReference<>(null);
    }
    super.onDestroy();
  }

  /**
   * Callable from any thread: the hide is posted to the activity's UI thread, or remembered when
   * no activity is alive.
   */
  public static void notifyUnityStartupReady() {
    StartupSplashActivity activity = currentActivity.get();
    if (activity == null) {
      pendingUnityStartupReady = true;
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.hideStartupSplash(true);
      }
    });
  }

  private void showStartupSplashIfEnabled() {
    // The splash is on unless the meta-data explicitly disables it.
    if (startupSplashDismissed || !getBooleanMeta(META_SPLASH_ENABLED, true)) {
      return;
    }

    // The overlay goes into the window's decor view, so it covers the player's content view.
    FrameLayout decor = (FrameLayout) getWindow().getDecorView();
    final FrameLayout overlay = new FrameLayout(this);
    // Clickable and focusable so touches are consumed by the overlay rather than passing to the
    // player beneath.
    overlay.setClickable(true);
    overlay.setFocusable(true);
    overlay.setClipToPadding(true);
    overlay.setClipChildren(true);
    overlay.setBackgroundColor(getColorMeta(META_SPLASH_BACKGROUND_COLOR, Color.WHITE));

    // The empty default yields id 0, which means no background image.
    int backgroundDrawableId = resolveOptionalDrawableId(
      getStringMeta(META_SPLASH_BACKGROUND_DRAWABLE, ""));
    if (backgroundDrawableId != 0) {
      ImageView background = new ImageView(this);
      background.setScaleType(ImageView.ScaleType.CENTER_CROP);
      background.setImageResource(backgroundDrawableId);
      overlay.addView(background, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    final ImageView logo = new ImageView(this);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Falls back to the app_icon mipmap when the named drawable is missing; if that is missing too
    // the id is 0 and no logo is added.
    int logoDrawableId = resolveLogoDrawableId(
      getStringMeta(META_SPLASH_LOGO_DRAWABLE, DEFAULT_LOGO_DRAWABLE));
    if (logoDrawableId != 0) {
      logo.setImageResource(logoDrawableId);
    }

    decor.addView(overlay, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));

    if (logoDrawableId != 0) {
      // Added at 1x1 and sized in a posted task, once the overlay has been laid out and has real
      // dimensions.
      overlay.addView(logo, new FrameLayout.LayoutParams(1, 1));
      overlay.post(new Runnable() {
        @Override
        public void run() {
          applyLogoLayout(overlay, logo);
        }
      });
      startupSplashForegroundView = logo;
    } else {
      startupSplashForegroundView = null;
    }

    startupSplashView = overlay;
    startupSplashShownAtMs = SystemClock.uptimeMillis();
    // Clears any earlier timeout before posting a new one below.
    startupSplashHandler.removeCallbacks(startupSplashTimeoutRunnable);

    final long fadeInMs = getLongMeta(META_SPLASH_FADE_IN_MS, DEFAULT_FADE_IN_MS);
    // The fade-in applies only when a logo exists and the duration is positive.
    if (logoDrawableId != 0 && fadeInMs > 0L) {
      logo.setAlpha(0f);
      logo.animate()
        .alpha(1f)
        .setDuration(fadeInMs)
        .start();
    }

    long maxShowMs = getLongMeta(META_SPLASH_MAX_SHOW_MS, DEFAULT_MAX_SHOW_MS);
    if (maxShowMs > 0L) {
      startupSplashHandler.postDelayed(startupSplashTimeoutRunnable, maxShowMs);
    }
  }

  private void applyLogoLayout(FrameLayout overlay, ImageView logo) {
    if (overlay == null || logo == null) {
      return;
    }

    // Display metrics are used only where the posted layout still sees a zero-sized overlay.
    int overlayWidth = overlay.getWidth() > 0 ? overlay.getWidth() : getResources().getDisplayMetrics().widthPixels;
    int overlayHeight = overlay.getHeight() > 0 ? overlay.getHeight() : getResources().getDisplayMetrics().heightPixels;
    float leftRatio = getFloatMeta(META_SPLASH_LAYOUT_LEFT_RATIO, DEFAULT_LAYOUT_LEFT_RATIO);
    float topRatio = getFloatMeta(META_SPLASH_LAYOUT_TOP_RATIO, DEFAULT_LAYOUT_TOP_RATIO);
    float widthRatio = getFloatMeta(META_SPLASH_LAYOUT_WIDTH_RATIO, DEFAULT_LAYOUT_WIDTH_RATIO);
    float heightRatio = getFloatMeta(META_SPLASH_LAYOUT_HEIGHT_RATIO, DEFAULT_LAYOUT_HEIGHT_RATIO);

    // Fit the design canvas into the overlay, centered, and place the logo by ratios of that canvas
    // Example: overlay 1080x2400 gives scale min(1.0, 1.111) = 1, render 1080x2160 and offsetY
    // 120; logo 788x508 at left 146, top 120 + 826 = 946.
    float scale = Math.min(overlayWidth / DEFAULT_DESIGN_WIDTH, overlayHeight / DEFAULT_DESIGN_HEIGHT);
    float renderWidth = DEFAULT_DESIGN_WIDTH * scale;
    float renderHeight = DEFAULT_DESIGN_HEIGHT * scale;
    int offsetX = Math.round((overlayWidth - renderWidth) * 0.5f);
    int offsetY = Math.round((overlayHeight - renderHeight) * 0.5f);
    // Clamped to at least 1 px so a zero or tiny ratio still gives a valid view size.
    int logoWidth = Math.max(1, Math.round(renderWidth * widthRatio));
    int logoHeight = Math.max(1, Math.round(renderHeight * heightRatio));
    int left = offsetX + Math.round(renderWidth * leftRatio);
    int top = offsetY + Math.round(renderHeight * topRatio);

    logo.setLayoutParams(new FrameLayout.LayoutParams(logoWidth, logoHeight));
    // Placed by absolute X/Y inside the overlay; the layout params use default gravity, so the
    // view's base position is the top-left corner.
    logo.setX(left);
    logo.setY(top);
  }

  private void hideStartupSplash(boolean unityReady) {
    // Set before the null check so a hide that arrives before any overlay exists still blocks
    // later shows.
    startupSplashDismissed = true;

    final View splashView = startupSplashView;
    if (splashView == null) {
      return;
    }

    long elapsedMs = SystemClock.uptimeMillis() - startupSplashShownAtMs;
    long minShowMs = getLongMeta(META_SPLASH_MIN_SHOW_MS, DEFAULT_MIN_SHOW_MS);
    // Only the ready path waits for min-show. Example: min 2000 ms, elapsed 500 ms reposts
    // hide(false) after 1500 ms; the timeout stays posted and, if it fires first, hides without
    // waiting.
    if (unityReady && elapsedMs < minShowMs) {
      startupSplashHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          hideStartupSplash(false);
        }
      }, minShowMs - elapsedMs);
      return;
    }

    // Fields are cleared before fading so any further hide call returns early, and running fade-in
    // animations are cancelled so they do not fight the fade-out.
    startupSplashHandler.removeCallbacks(startupSplashTimeoutRunnable);
    startupSplashView = null;
    final View foregroundView = startupSplashForegroundView;
    startupSplashForegroundView = null;
    splashView.animate().cancel();
    if (foregroundView != null) {
      foregroundView.animate().cancel();
    }

    long fadeMs = getLongMeta(META_SPLASH_FADE_MS, DEFAULT_FADE_MS);
    if (fadeMs <= 0L) {
      removeSplashView(splashView);
      return;
    }

    // The overlay is detached only when the fade ends; it stays in the view tree until then.
    splashView.animate()
      .alpha(0f)
      .setDuration(fadeMs)
      .withEndAction(new Runnable() {
        @Override
        public void run() {
          removeSplashView(splashView);
        }
      })
      .start();
  }

  private void removeSplashView(View splashView) {
    if (splashView == null) {
      return;
    }

    // Detaches only if still attached, so a second removal is harmless.
    ViewGroup parent = (ViewGroup) splashView.getParent();
    if (parent != null) {
      parent.removeView(splashView);
    }
  }

  /**
   * Looks the drawable up by name at runtime in this app's package; getIdentifier returns 0 when
   * nothing matches.
   */
  private int resolveLogoDrawableId(String logoDrawableName) {
    int drawableId = getResources().getIdentifier(logoDrawableName, "drawable", getPackageName());
    if (drawableId == 0) {
      drawableId = getResources().getIdentifier("app_icon", "mipmap", getPackageName());
      Log.w(TAG, "Logo drawable '" + logoDrawableName + "' was not found. Falling back to app_icon.");
    }
    return drawableId;
  }

  private int resolveOptionalDrawableId(String drawableName) {
    if (drawableName == null || drawableName.length() == 0) {
      return 0;
    }
    return getResources().getIdentifier(drawableName, "drawable", getPackageName());
  }

  /**
   * Accepts the formats Color.parseColor supports, such as #RRGGBB or #AARRGGBB; invalid text
   * gives white, not the caller's default.
   */
  private int parseColor(String colorValue) {
    try {
      return Color.parseColor(colorValue);
    } catch (IllegalArgumentException ex) {
      Log.w(TAG, "Invalid splash background color: " + colorValue, ex);
      return Color.WHITE;
    }
  }

  /**
   * Numeric values are taken as packed ARGB ints; any other non-null value is parsed as color
   * text.
   */
  private int getColorMeta(String key, int defaultValue) {
    Bundle metaData = getActivityMetaData();
    if (metaData == null || !metaData.containsKey(key)) {
      return defaultValue;
    }

    Object value = metaData.get(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return value == null ? defaultValue : parseColor(String.valueOf(value));
  }

  /**
   * Bundle.getBoolean also returns the default when the key holds a non-boolean value.
   */
  private boolean getBooleanMeta(String key, boolean defaultValue) {
    Bundle metaData = getActivityMetaData();
    if (metaData == null) {
      return defaultValue;
    }
    return metaData.getBoolean(key, defaultValue);
  }

  /**
   * Numbers are truncated, so 1.5 becomes 1; text such as "2000" is parsed; unparsable text logs
   * and returns the default.
   */
  private long getLongMeta(String key, long defaultValue) {
    Bundle metaData = getActivityMetaData();
    if (metaData == null || !metaData.containsKey(key)) {
      return defaultValue;
    }

    Object value = metaData.get(key);
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }

    try {
      return Long.parseLong(String.valueOf(value));
    } catch (NumberFormatException ex) {
      Log.w(TAG, "Invalid long meta-data value for " + key + ": " + value, ex);
      return defaultValue;
    }
  }

  /**
   * Accepts numbers directly or text such as "0.25"; unparsable text logs and returns the default.
   */
  private float getFloatMeta(String key, float defaultValue) {
    Bundle metaData = getActivityMetaData();
    if (metaData == null || !metaData.containsKey(key)) {
      return defaultValue;
    }

    Object value = metaData.get(key);
    if (value instanceof Number) {
      return ((Number) value).floatValue();
    }

    try {
      return Float.parseFloat(String.valueOf(value));
    } catch (NumberFormatException ex) {
      Log.w(TAG, "Invalid float meta-data value for " + key + ": " + value, ex);
      return defaultValue;
    }
  }

  /**
   * Non-string values, such as numbers, are converted to their string form.
   */
  private String getStringMeta(String key, String defaultValue) {
    Bundle metaData = getActivityMetaData();
    if (metaData == null || !metaData.containsKey(key)) {
      return defaultValue;
    }

    Object value = metaData.get(key);
    return value == null ? defaultValue : String.valueOf(value);
  }

  /**
   * Reads this activity's manifest entry on every call; returns null when it has no meta-data or
   * the lookup fails.
   */
  private Bundle getActivityMetaData() {
    try {
      return getPackageManager()
        .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
        .metaData;
    } catch (PackageManager.NameNotFoundException ex) {
      Log.w(TAG, "Unable to read startup splash meta-data.", ex);
      return null;
    }
  }
}
