/*
 * Runs the shared ball tests on the main ball, which should first dock on the left, and checks
 * that it stays hidden while the control center or a service panel shows.
 */
package com.weltania.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.FrameLayout;

import com.weltania.android.core.SdkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BRUIFloatingTest extends FloatingBallTest {

    @Override
    protected FrameLayout ball() {
        return BRUIFloating.getInstance();
    }

    @Override
    protected boolean isOnLeftSide() {
        return BRUIFloating.getInstance().isOnLeftSide();
    }

    @Override
    protected boolean startsOnLeftSide() {
        return true;
    }

    @Test
    public void test7_tapOpensControlCenterWhileBallStaysHidden() {
        tap();
        Dialog controlCenter = ShadowDialog.getLatestDialog();
        assertTrue(controlCenter instanceof ControlCenterDialog);
        assertTrue(controlCenter.isShowing());
        assertNull(ball.getParent());

        // A show request made while the control center is open must not bring the ball back.
        SdkManager.getInstance().showFloating(true);
        assertNull(ball.getParent());

        controlCenter.dismiss();
        // Idling runs the dismiss listener, which shows the ball again.
        idle();
        assertFalse(controlCenter.isShowing());
        assertNotNull(ball.getParent());
    }

    @Test
    public void test6_showRefusedWhileServicePanelShows() {
        new CustomerServiceDialog(SdkManager.getSession().getCustomerServiceData()).open();
        SdkManager.getInstance().showFloating(true);
        assertNull(ball.getParent());

        // ServicePanel.instance is the panel shown last; once it is dismissed, the ball may show.
        ServicePanel.instance.dismiss();
        SdkManager.getInstance().showFloating(true);
        assertNotNull(ball.getParent());
    }
}
