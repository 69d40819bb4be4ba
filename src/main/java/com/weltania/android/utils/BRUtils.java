/*
 * Screen, colour and toast helpers that read the application context, so AppContext must be set
 * first or each call fails on a null context; Worker runs a task and logs whatever it throws
 * instead of passing it on.
 */
package com.weltania.android.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.weltania.android.core.AppContext;

/**
 * 工具
 */
public final class BRUtils {

    private BRUtils() {
    }

    private static DisplayMetrics displayMetrics() {
        return AppContext.get().getResources().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        // Adds .5 before truncating so the result rounds: 10dp at density 2.75 is 27.5 + .5, which
        // gives 28.
        return (int) (dp * displayMetrics().density + .5f);
    }

    /**
     * @param alpha 透明度, 0 to 1
     * @param color 颜色
     * @return the colour with that alpha
     */
    public static int alphaColor(float alpha, int color) {
        // Alpha .6 rounds to 153 and fills the top byte; the colour's own alpha byte is masked
        // off.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    public static void shortToast(String text) {
        Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show();
    }

    public static int getScreenWidth() {
        return displayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    public static boolean isPortrait() {
        return AppContext.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Only null counts as empty.
     */
    public static boolean isEmpty(Object object) {
        return object == null;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * A task whose failure is logged instead of thrown.
     */
    public abstract static class Worker implements Runnable {
        @Override
        public final void run() {
            // Catches Throwable, errors included, so run never throws.
            try {
                onRunning();
            } catch (Throwable e) {
                BRLogger.e(e, "Worker failed");
            }
        }

        protected abstract void onRunning() throws Throwable;
    }
}
