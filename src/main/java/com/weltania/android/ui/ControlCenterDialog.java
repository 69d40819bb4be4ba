package com.weltania.android.ui;

import android.app.AlertDialog;

import com.weltania.android.R;
import com.weltania.android.core.ActivityHolder;
import com.weltania.android.core.SdkManager;

/**
 * 控制中心: opened by a tap on the main ball, which stays hidden while it shows.
 */
public class ControlCenterDialog extends AlertDialog {

    public ControlCenterDialog() {
        // Built on the current page, so init must have run and a page must be held.
        super(ActivityHolder.get());
        setTitle(R.string.weltania_control_center);
        // Any dismissal, a back press included, asks for the main ball back.
        setOnDismissListener(dialog -> SdkManager.getInstance().showFloating(true));
    }

    public void open() {
        show();
        // The ball is hidden only after the dialog is up. The tests expect it to stay hidden while
        // the dialog shows.
        SdkManager.getInstance().showFloating(false);
    }
}
