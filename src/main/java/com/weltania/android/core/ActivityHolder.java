/*
 * Tracks the host's current activity through a weak reference, so dialogs can be built on it
 * without keeping it from being collected. Creation and resumption replace the reference, and get
 * returns null once the reference is cleared or collected.
 */
package com.weltania.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 当前页面: follows the host's activities once {@link SdkManager#init} registers it.
 */
public final class ActivityHolder implements Application.ActivityLifecycleCallbacks {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static Activity get() {
        return current.get();
    }

    static void set(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        set(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        set(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only on an identity match, so if an older activity is destroyed after a newer one
        // has resumed, the newer one stays.
        if (get() == activity) {
            set(null);
        }
    }
}
