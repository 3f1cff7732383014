/*
 * Sets up app-wide behaviour at process start: it applies the chosen language, maintains the
 * runtime license, and starts a one-time updater storage cleanup on a background thread. Activity
 * callbacks re-apply the language to each new activity and close untrusted non-main screens. They
 * also track the resumed activity. A main-thread handler repeats license maintenance every 60
 * seconds. Both that timer and each resume send license-gated screens to LicenseActivity when the
 * license no longer permits them.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.RuntimeLicense;
import info.syvolix.g2modifier.UpdaterStorage;

public final class HomeApplication extends Application {
    private final Handler licenseUi = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, the same thread as the lifecycle callbacks, so reading foreground
     * here needs no locking. The runnable reposts itself to keep the 60-second cycle going.
     */
    private final Runnable licenseTick = new Runnable() {
        @Override public void run() {
            RuntimeLicense.maintain(HomeApplication.this);
            checkLicense(foreground);
            licenseUi.postDelayed(this, 60_000L);
        }
    };
    private Activity foreground;

    /**
     * MainActivity is matched by type and the other screens only by simple class name.
     */
    private boolean licensedScreen(Activity activity) {
        String type = activity.getClass().getSimpleName();
        return activity instanceof MainActivity || type.equals("SaverPreviewActivity")
                || type.equals("RecentAppsActivity") || type.equals("CompanionActivity");
    }

    private void checkLicense(Activity activity) {
        // Null, finishing and ungated activities are skipped, so the periodic tick does nothing
        // while no gated screen is resumed.
        if (activity == null || activity.isFinishing() || !licensedScreen(activity)
                || RuntimeLicense.permits(activity)) return;
        activity.startActivity(new Intent(activity, LicenseActivity.class));
        activity.finish();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The comparison also covers the higher trim levels, not just TRIM_MEMORY_BACKGROUND
        // itself.
        if (level >= TRIM_MEMORY_BACKGROUND) ImageCache.get(this).trimMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HomeLanguage.apply(this);
        RuntimeLicense.maintain(this);
        licenseUi.postDelayed(licenseTick, 60_000L);
        new Thread(() -> UpdaterStorage.cleanOnce(this), "home-updater-cleanup").start();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                HomeLanguage.apply(activity);
                // MainActivity is exempt from the trust check at creation.
                if (!(activity instanceof MainActivity) && !DeviceGuard.isTrusted(activity)) activity.finish();
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                foreground = activity;
                RuntimeLicense.maintain(activity);
                checkLicense(activity);
            }
            @Override public void onActivityPaused(Activity activity) {
                // Clears foreground only if it still points at this activity, so a later resume's
                // reference is not wiped.
                if (foreground == activity) foreground = null;
            }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
