package com.weltania.android.widget;

import android.content.Context;

import com.weltania.android.R;

/**
 * 客服浮窗按钮: a placeholder ball in its own colour and word.
 */
public class BRCustomerServiceFloating extends BRFloating {

    /**
     * Differs from the main ball only in its background drawable and label.
     */
    public BRCustomerServiceFloating(Context context) {
        super(context, R.drawable.weltania_customer_service_floating,
                R.string.weltania_customer_service_label);
    }
}
