package com.weltania.android.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 客服面板: the main ball stays hidden while the one shown last shows.
 */
public abstract class ServicePanel extends AlertDialog {
    public static ServicePanel instance;

    protected ServicePanel(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // Set before showing and never cleared here, so it names the last panel shown even after
        // that panel is dismissed.
        instance = this;
        super.show();
    }
}
