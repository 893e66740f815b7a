/*
 * Lifecycle callback that counts resumed activities in a static counter. Once an instance is
 * registered with the Application, isForeground answers for the whole process.
 */
package com.melrolor.group.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录应用是否有页面处于前台
 */
public class ForegroundChecker implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so every registered instance updates one shared count.
     */
    private static int resumed = 0;

    /**
     * 当前是否有本应用的页面处于resume状态
     */
    public static boolean isForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clamped at zero, so an unmatched pause cannot make the count negative. For example, an
        // activity resumed before registration and then paused gives 0, not -1.
        resumed = Math.max(0, resumed - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
