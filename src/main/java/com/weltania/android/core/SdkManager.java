package com.weltania.android.core;

import android.app.Activity;

import com.weltania.android.ui.BRUIFloating;

/**
 * SDK 入口
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    private static final ActivityHolder ACTIVITY_HOLDER = new ActivityHolder();
    private static Session session;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public static Session getSession() {
        return session;
    }

    /**
     * Starts the SDK from the host's activity, before any floating ball is used.
     *
     * @param activity 当前页面
     * @param session  the host's signed-in session
     */
    public void init(Activity activity, Session session) {
        // These are set first because toasts, screen sizes and dialogs all read the context and
        // page.
        AppContext.set(activity);
        ActivityHolder.set(activity);
        // Unregistering first means a repeated init never registers the holder twice, so each
        // lifecycle event reaches it once.
        activity.getApplication().unregisterActivityLifecycleCallbacks(ACTIVITY_HOLDER);
        activity.getApplication().registerActivityLifecycleCallbacks(ACTIVITY_HOLDER);
        // Replaced on every call. getSession returns null until the first init.
        SdkManager.session = session;
    }

    /**
     * 显示/隐藏主浮窗
     *
     * @param show 显示/隐藏
     */
    public void showFloating(boolean show) {
        BRUIFloating.getInstance().updateVisibility(show);
    }
}
