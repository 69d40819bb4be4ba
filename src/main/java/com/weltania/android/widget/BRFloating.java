/*
 * A placeholder ball drawn as a text view: the public constructor uses the main ball's drawable
 * and label, and the protected one takes a subclass's resource ids before both apply centred,
 * bold, white 11sp text.
 */
package com.weltania.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.weltania.android.R;

/**
 * 主浮窗按钮: a placeholder ball, a solid circle with a short word on it.
 */
public class BRFloating extends TextView {

    public BRFloating(Context context) {
        this(context, R.drawable.weltania_floating, R.string.weltania_floating_label);
    }

    protected BRFloating(Context context, int background, int label) {
        super(context);
        setBackgroundResource(background);
        setText(label);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(11f);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
