package com.weltania.android.core;

import android.content.Context;

/**
 * 应用上下文, set by {@link SdkManager#init} before any floating ball is touched.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    static void set(Context context) {
        // Keeps the application context, which outlives every page. A null argument throws here.
        AppContext.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
