/*
 * Runs the shared ball tests on the customer service ball, which should first dock on the right,
 * and checks that a tap opens its dialog.
 */
package com.weltania.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.FrameLayout;

import com.weltania.android.R;
import com.weltania.android.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BRUICustomerServiceFloatingTest extends FloatingBallTest {

    @Override
    protected FrameLayout ball() {
        return BRUICustomerServiceFloating.getInstance();
    }

    @Override
    protected boolean isOnLeftSide() {
        return BRUICustomerServiceFloating.getInstance().isOnLeftSide();
    }

    @Override
    protected boolean startsOnLeftSide() {
        return false;
    }

    @Test
    public void test6_tapOpensCustomerServiceWithSessionData() {
        tap();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must show the contact text the example host put in its session at init, which
        // ties the session to the dialog; dismissing it keeps it out of later tests.
        assertTrue(dialog instanceof CustomerServiceDialog);
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.weltania_customer_service), shadowOf(dialog).getTitle());
        assertEquals(ExampleActivity.CONTACT, shadowOf(dialog).getMessage());
        dialog.dismiss();
    }
}
