/*
 * Builds a dialog on the current activity with the contact text as its message; open goes through
 * ServicePanel.show, which records it as the last panel shown.
 */
package com.weltania.android.ui;

import com.weltania.android.R;
import com.weltania.android.core.ActivityHolder;
import com.weltania.android.core.CustomerServiceData;

/**
 * 客服: shows the signed-in user's customer service data.
 */
public class CustomerServiceDialog extends ServicePanel {

    public CustomerServiceDialog(CustomerServiceData data) {
        super(ActivityHolder.get());
        setTitle(R.string.weltania_customer_service);
        setMessage(data.getContact());
    }

    public void open() {
        show();
    }
}
