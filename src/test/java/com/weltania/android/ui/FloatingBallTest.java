/*
 * Shared Robolectric tests for a floating ball, run against whichever ball a subclass supplies.
 * Each test starts the example host, whose create step initialises the SDK and whose resume step
 * shows both balls. The tests then send synthetic touch events straight to the ball and read its
 * window layout params for its position. Hide targets are found by scanning every window root for
 * the hide label, and the main looper is idled so that posted and delayed work runs.
 */
package com.weltania.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltania.android.R;
import com.weltania.android.example.ExampleActivity;
import com.weltania.android.utils.BRUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What both balls do, driven from the example host. The balls are singletons that outlive a
 * test, so each test class runs in a JVM of its own, its tests in the order of their numbers,
 * each leaving the host paused and so the balls hidden.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class FloatingBallTest {
    /**
     * Set up through create, start and resume, so init has run before the ball is read.
     */
    protected ActivityController<ExampleActivity> host;
    protected FrameLayout ball;
    private int width, height;

    /**
     * The singleton under test; its first child is the inner view whose tilt, alpha and offset
     * mark the docked state.
     */
    protected abstract FrameLayout ball();

    protected abstract boolean isOnLeftSide();

    protected abstract boolean startsOnLeftSide();

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle();
        ball = ball();
        width = BRUtils.getScreenWidth();
        height = BRUtils.getScreenHeight();
    }

    @After
    public void pauseHost() {
        // Pausing hides both balls, so each test's setup finds a hidden ball to show again.
        host.pause();
    }

    @Test
    public void test1_showsDockedAndHides() {
        WindowManager.LayoutParams params = params();
        int size = ball.getWidth();
        assertNotNull(ball.getParent());
        // Docked at a third of the height, allowing one pixel for rounding, and flush with its
        // edge: x is 0 on the left, or the width minus the ball's width on the right.
        assertEquals(height / 3, params.y, 1);
        assertEquals(startsOnLeftSide(), isOnLeftSide());
        assertEquals(isOnLeftSide() ? 0 : width - size, params.x);
        View inner = ball.getChildAt(0);
        // When docked, the inner view turns 45 degrees (negative on the right), fades to 0.6 and
        // shifts half the ball's width toward its edge.
        assertEquals(isOnLeftSide() ? 45f : -45f, inner.getRotation(), 0f);
        assertEquals(.6f, inner.getAlpha(), 0f);
        assertEquals(isOnLeftSide() ? -size / 2f : size / 2f, inner.getTranslationX(), 0f);

        host.pause();
        assertNull(ball.getParent());
        assertTrue(hideTargets().isEmpty());

        host.resume();
        idle();
        assertNotNull(ball.getParent());
        assertEquals(params.x, params().x);
        assertEquals(params.y, params().y);
    }

    @Test
    public void test2_dragFollowsFingerAndSnapsToNearerEdge() {
        int x = params().x, y = params().y;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 10px move leaves the window in place and shows no hide target.
        touch(MotionEvent.ACTION_MOVE, x + 10, y + 10);
        assertEquals(x, params().x);
        assertNull(visibleHideTarget());

        // A point in the far half: with a width of 1080, this is 810 when starting left and 270
        // when starting right.
        int otherHalf = startsOnLeftSide() ? width * 3 / 4 : width / 4;
        touch(MotionEvent.ACTION_MOVE, otherHalf, y);
        assertEquals(otherHalf, params().x);
        View target = visibleHideTarget();
        assertFalse(target.isSelected());
        touch(MotionEvent.ACTION_MOVE, hideTargetX(), hideTargetY());
        assertTrue(target.isSelected());
        touch(MotionEvent.ACTION_MOVE, otherHalf, y);
        assertFalse(target.isSelected());
        touch(MotionEvent.ACTION_UP, otherHalf, y);
        idle();

        // Released in the far half, the target hides and the ball docks on that side at its
        // starting height.
        assertEquals(View.GONE, target.getVisibility());
        assertEquals(!startsOnLeftSide(), isOnLeftSide());
        assertEquals(isOnLeftSide() ? 0 : width - ball.getWidth(), params().x);
        assertEquals(y, params().y, 1);
    }

    @Test
    public void test3_droppedOnHideTargetComesBackOnShake() {
        // With an accelerometer present, the ball waits for a shake instead of coming back at
        // once.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        dropOnHideTarget();
        assertNull(ball.getParent());
        assertEquals(string(R.string.weltania_floating_removed), ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(ball.getParent());

        // sqrt(9.8²)/9.80665 is about 1g, under the 2.5g threshold, so the ball stays gone.
        shadowOf(sensors).sendSensorEventToListeners(
                new SensorEvent(accelerometer, 3, 0L, new float[]{0f, 0f, 9.8f}));
        idle();
        assertNull(ball.getParent());

        // sqrt(30² + 9.8²) ≈ 31.6, about 3.2g, which passes 2.5g: the ball returns and the
        // listener is removed.
        shadowOf(sensors).sendSensorEventToListeners(
                new SensorEvent(accelerometer, 3, 0L, new float[]{30f, 0f, 9.8f}));
        idle();
        assertNotNull(ball.getParent());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void test4_droppedWithoutAccelerometerComesBackAtOnce() {
        // No accelerometer is added here, so one idle runs the posted false answer and the ball is
        // back with the showing toast.
        dropOnHideTarget();
        assertNull(ball.getParent());
        assertEquals(string(R.string.weltania_floating_removed), ShadowToast.getTextOfLatestToast());

        idle();
        assertNotNull(ball.getParent());
        assertEquals(string(R.string.weltania_floating_showing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void test5_cancelledPressOpensNoDialogAndDocksAgain() {
        int x = params().x, y = params().y;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 5, y);
        // A cancel counts as neither a tap nor a drag: no dialog opens, and the ball docks where
        // it was.
        touch(MotionEvent.ACTION_CANCEL, x + 5, y);
        idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(ball.getParent());
        assertEquals(x, params().x);
        assertEquals(isOnLeftSide() ? 45f : -45f, ball.getChildAt(0).getRotation(), 0f);
    }

    protected static void idle() {
        // Runs every main-looper task due within the next second, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    /**
     * Sends a touch at these screen coordinates to the ball.
     */
    protected void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ball.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A press and release that moves less than the slop.
     */
    protected void tap() {
        touch(MotionEvent.ACTION_DOWN, params().x, params().y);
        touch(MotionEvent.ACTION_MOVE, params().x + 5, params().y);
        touch(MotionEvent.ACTION_UP, params().x + 5, params().y);
    }

    private void dropOnHideTarget() {
        touch(MotionEvent.ACTION_DOWN, params().x, params().y);
        touch(MotionEvent.ACTION_MOVE, hideTargetX(), hideTargetY());
        touch(MotionEvent.ACTION_UP, hideTargetX(), hideTargetY());
    }

    /**
     * The window position that centres the ball on the hide target, a circle twice the ball's
     * size, 48dp above the bottom.
     */
    private int hideTargetX() {
        // With a width of 1080 and a 132px ball, 540 - 66 = 474, which puts the ball's centre on
        // the screen's centre line.
        return width / 2 - ball.getWidth() / 2;
    }

    private int hideTargetY() {
        // The target's centre sits 48dp plus 48dp above the bottom; subtracting half the ball's
        // width turns that centre into the window's top y.
        return height - BRUtils.dp2px(48f) - BRUtils.dp2px(48f) - ball.getWidth() / 2;
    }

    private static List<View> hideTargets() {
        String label = string(R.string.weltania_hide_floating);
        List<View> targets = new ArrayList<>();
        // A match is a root view group whose first child is a text view showing the hide label,
        // whether visible or not.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof TextView
                    && label.contentEquals(((TextView) ((ViewGroup) window).getChildAt(0)).getText())) {
                targets.add(window);
            }
        }
        return targets;
    }

    private static View visibleHideTarget() {
        for (View target : hideTargets()) {
            if (target.getVisibility() == View.VISIBLE) {
                return target;
            }
        }
        return null;
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
