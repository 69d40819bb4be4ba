/*
 * Keeps one draggable round button in its own overlay window above the current activity. The
 * button docks half hidden on the nearer side edge, opens the customer service dialog on a tap,
 * and hides when dropped on a round zone near the bottom center. updateVisibility removes and
 * re-adds both windows, carrying the last position in savedLayoutParams, then posts snapRunnable
 * to dock. onTouch routes events to the down, move and up handlers, which move the window through
 * moveTo and updateLayout. The dragged flag, leftSide, dockRatio, screen size and viewSize are
 * shared by all of these, and viewSize is only set in onLayout.
 */
package com.weltania.android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltania.android.R;
import com.weltania.android.core.ActivityHolder;
import com.weltania.android.core.AppContext;
import com.weltania.android.core.SdkManager;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.FloatingRestoreHelper;
import com.weltania.android.widget.BRCustomerServiceFloating;

/**
 * 浮窗
 */
public class BRUICustomerServiceFloating extends FrameLayout implements View.OnTouchListener {
    /**
     * Built eagerly when the class loads, using the application context from AppContext; every
     * caller shares this one view and all of its position state.
     */
    private static BRUICustomerServiceFloating INSTANCE = new BRUICustomerServiceFloating();

    public static BRUICustomerServiceFloating getInstance() {
        return INSTANCE;
    }

    /**
     * Tilt in degrees for the idle button; setActive applies it as plus on the left side and minus
     * on the right.
     */
    private static final int ROTATION_ANGLE = 45;

    private int edgeMargin = 4;
    /**
     * Resting height as a fraction of screen height. It starts at one third and is replaced on
     * every release by the drop y over the screen height, e.g. y 640 on a 1920 px screen gives
     * 0.333, so the height carries over when the screen size changes.
     */
    private float dockRatio = 1f / 3;
    /**
     * Smaller of the laid-out width and height, set in onLayout; it stays zero until the first
     * layout pass, and the snap, clamp and side math all use it.
     */
    private int viewSize;
    private int screenWidth, screenHeight;

    /**
     * Finger distance from the window's top-left corner at press time, so the button keeps the
     * same spot under the finger while dragged.
     */
    private float touchOffsetX, touchOffsetY;
    private float downRawX, downRawY;

    /**
     * attached records whether the view had a parent when updateVisibility began and is cleared at
     * its end; onTouch ignores events while it is set. dragged starts true so the first snap
     * animates, and leftSide picks the docking edge.
     */
    private boolean attached, dragged = true, leftSide = true;

    private BRCustomerServiceFloating floatingView;
    private WindowManager windowManager;
    /**
     * 48 dp in pixels: the inner button's size, and the base for both the hide zone's size and the
     * hit test.
     */
    private int ballSize = BRUtils.dp2px(48f);
    /**
     * Last window position, kept across removal in updateVisibility or stored by updateLayout when
     * a window update throws; the removal step in updateVisibility only runs while this is null.
     */
    private WindowManager.LayoutParams savedLayoutParams = null;

    private ValueAnimator edgeAnimator;
    /**
     * Runs snapToEdge; it is posted after each show and removed again before the view is taken out
     * of its window.
     */
    private final Runnable snapRunnable = new BRUtils.Worker() {

        @Override
        protected void onRunning() throws Throwable {
            snapToEdge();
        }
    };

    /**
     * Drop zone window; it is torn down and rebuilt on each show and is null before the first one.
     */
    private FrameLayout hideTarget = null;
    /**
     * Set only through setRemoved; while it is true, updateVisibility keeps the button out of any
     * window even when asked to show.
     */
    private boolean removed = false;
    /**
     * Twice the button size, so the zone's radius equals the button's diameter.
     */
    private int hideTargetSize = ballSize * 2;
    private int hideTargetOffsetY = BRUtils.dp2px(48f);

    /**
     * 浮窗显示隐藏助手
     */
    private FloatingRestoreHelper
            visibilityHelper = new FloatingRestoreHelper(this::onVisibilityResult);

    private BRUICustomerServiceFloating() {
        this(AppContext.get());
    }

    public BRUICustomerServiceFloating(Context context) {
        this(context, null);
    }

    public BRUICustomerServiceFloating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BRUICustomerServiceFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        edgeMargin = BRUtils.dp2px(edgeMargin);

        setOnTouchListener(this);

        // The inner button is a fixed ballSize square. The outer wrap_content params are replaced
        // by WindowManager.LayoutParams once the view is added to a window, and later code relies
        // on that when it casts getLayoutParams.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ballSize, ballSize);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        floatingView = new BRCustomerServiceFloating(context);
        addView(floatingView, layoutParams);
    }

    /**
     * 创建隐藏提示
     *
     * @param context 上下文
     */
    private void createHideTarget(Context context) {
        // Starts hidden; showHideTarget makes it visible only while a drag is under way.
        hideTarget = new FrameLayout(context);
        hideTarget.setBackground(createHideBackground());
        hideTarget.setVisibility(View.GONE);

        TextView labelView = new TextView(context);
        hideTarget.addView(labelView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        labelView.setTextColor(Color.WHITE);
        labelView.setText(AppContext.get().getString(R.string.weltania_hide_floating));
        labelView.setTextSize(8f);

        // Same overlay setup as the button, but with bottom gravity, so y counts upward from the
        // screen bottom.
        WindowManager.LayoutParams layoutParams = createOverlayLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.width = layoutParams.height = hideTargetSize;
        layoutParams.y = hideTargetOffsetY;
        // Fetches the window manager again instead of using the field, which may not be set yet on
        // the first show.
        getWindowManager().addView(hideTarget, layoutParams);
    }

    /**
     * 创建隐藏区域背景
     *
     * @return 背景
     */
    private Drawable createHideBackground() {
        // Two radial circles, gray normally and in the theme color when selected; a corner radius
        // of half the size rounds the square into a circle.
        GradientDrawable drawableNormal = new GradientDrawable();
        drawableNormal.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawableNormal.setColor(Color.GRAY);
        drawableNormal.setStroke(BRUtils.dp2px(24f), BRUtils.alphaColor(.25f, Color.GRAY));
        drawableNormal.setCornerRadius(hideTargetSize / 2f);
        drawableNormal.setGradientRadius(hideTargetSize);

        int color = getResources().getColor(R.color.weltania_theme);
        GradientDrawable drawableSelected = new GradientDrawable();
        drawableSelected.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawableSelected.setColor(color);
        drawableSelected.setStroke(BRUtils.dp2px(24f), BRUtils.alphaColor(.25f, color));
        drawableSelected.setCornerRadius(hideTargetSize / 2f);
        drawableSelected.setGradientRadius(hideTargetSize);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setBounds(0, 0, hideTargetSize, hideTargetSize);
        // The negated attribute matches when the view is not selected; showHideTarget toggles
        // selection as the button moves in and out of the zone.
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, drawableNormal);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawableSelected);
        return stateListDrawable;
    }

    /**
     * 创建悬浮窗布局参数
     *
     * @return 布局参数
     */
    private WindowManager.LayoutParams createOverlayLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touch modal, so key input and touches outside this small window
        // still reach the activity beneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        return layoutParams;
    }

    private WindowManager getWindowManager() {
        // Each call follows whichever activity ActivityHolder currently holds.
        return (WindowManager) ActivityHolder.get().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 显示隐藏回调
     *
     * @param success 回调结果
     */
    private void onVisibilityResult(Boolean success) {
        // Result callback from visibilityHelper. It always brings the button back and stops the
        // helper through setRemoved(false), and adds a toast when the result is false.
        setRemoved(false);
        if (!success) {
            BRUtils.shortToast(AppContext.get().getString(R.string.weltania_floating_showing));
        }
    }

    /**
     * 隐藏/显示浮窗
     *
     * @param removed 移除/显示
     */
    public void setRemoved(boolean removed) {
        // Set before updateVisibility runs, because that method reads removed to decide whether to
        // re-add the window.
        this.removed = removed;
        if (removed) {
            BRUtils.shortToast(AppContext.get().getString(R.string.weltania_floating_removed));
            visibilityHelper.start();
        } else {
            visibilityHelper.stop();
        }
        updateVisibility(!removed);
    }

    /**
     * 更新浮窗显示状态
     *
     * @param show 显示/隐藏
     */
    public synchronized void updateVisibility(boolean show) {
        // The whole sequence runs inside a try: any failure is logged rather than thrown and
        // leaves the fields as they were at that point.
        try {
            BRLogger.d("Customer Service Floating showing: %s", show);

            screenWidth = BRUtils.getScreenWidth();
            screenHeight = BRUtils.getScreenHeight();

            // If the view is in a window and nothing is saved, the pending snap is cancelled, the
            // current params are kept and the view is detached at once, so the addView below does
            // not meet a view that is still attached.
            if ((attached = BRUtils.isNotEmpty(getParent()))
                    && BRUtils.isEmpty(savedLayoutParams)) {
                removeCallbacks(snapRunnable);
                savedLayoutParams = (WindowManager.LayoutParams) getLayoutParams();
                windowManager.removeViewImmediate(this);
            }

            // The zone is always removed and rebuilt, so it matches the current activity and
            // screen size.
            if (BRUtils.isNotEmpty(hideTarget)
                    && BRUtils.isNotEmpty(hideTarget.getParent())) {
                windowManager.removeViewImmediate(hideTarget);
                hideTarget = null;
            }

            if (show && !removed) {
                if (BRUtils.isEmpty(hideTarget)) {
                    createHideTarget(AppContext.get());
                }

                WindowManager.LayoutParams layoutParams = createOverlayLayoutParams();
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Reuses the saved position. On a first show the button starts at the right edge,
                // a third of the way down in portrait or halfway in landscape, e.g. a 1920 px
                // portrait height gives y 640.
                if (BRUtils.isNotEmpty(savedLayoutParams)) {
                    layoutParams.x = savedLayoutParams.x;
                    layoutParams.y = savedLayoutParams.y;
                } else {
                    layoutParams.x = screenWidth - ballSize;
                    layoutParams.y = screenHeight / (BRUtils.isPortrait() ? 3 : 2);
                    leftSide = false;
                }

                // Refreshed before adding, so later updates and removals use this activity's
                // window manager.
                windowManager = getWindowManager();
                windowManager.addView(this, layoutParams);

                // Moves the window to dockRatio of the height through setY, which clamps it; the
                // call is skipped only when the two values are exactly equal.
                if (screenHeight * dockRatio != layoutParams.y) {
                    setY(screenHeight * dockRatio);
                }

                // Docking is posted so it runs after layout; the saved position is then cleared,
                // so the next hide stores a fresh one.
                post(snapRunnable);
                savedLayoutParams = null;
            }

            BRLogger.d("Hover ball operation success");
            attached = false;
        } catch (Throwable e) {
            BRLogger.e(e, "Hover ball operation failed");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        viewSize = Math.min(getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are ignored while the view has no window or while updateVisibility is working on
        // it.
        if (BRUtils.isEmpty(getParent()) || attached) {
            return false;
        }
        // The action is not masked, so pointer events from extra fingers fall through to default
        // and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onTouchUp(event);
            default:
                return false;
        }
    }

    /**
     * 记录初始按压状态
     *
     * @param event 事件
     * @return {@code true}
     */
    private boolean onTouchDown(MotionEvent event) {
        // Stores the finger offset from the window corner, e.g. window x 936 and raw x 960 give
        // 24, so a later raw x of 500 puts the window at 476.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        downRawX = event.getRawX();
        touchOffsetX = downRawX - layoutParams.x;
        downRawY = event.getRawY();
        touchOffsetY = downRawY - layoutParams.y;

        // Active look: upright and opaque, with the half-hidden shift cleared so the whole button
        // shows under the finger.
        setActive(true);
        floatingView.setX(0f);
        return true;
    }

    /**
     * 拖动中处理
     *
     * @param event 事件
     * @return {@code dragged}
     */
    private boolean onTouchMove(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Only movement of more than 10 px from the press point on either axis counts. Smaller
        // jitter leaves dragged false, so the release is treated as a tap.
        if (Math.abs(rawX - downRawX) > 10 ||
                Math.abs(rawY - downRawY) > 10) {

            int x = (int) (rawX - touchOffsetX);
            int y = (int) (rawY - touchOffsetY);
            moveTo(x, y);
            showHideTarget(x, y);
        }
        return dragged;
    }
    /**
     * 应用松手动作
     *
     * @param event 事件
     * @return {@code dragged}
     */
    private boolean onTouchUp(MotionEvent event) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        // Side follows the button's center against the screen's center, e.g. width 1080, viewSize
        // 144 and x 400 give 472 < 540, so left.
        leftSide = (layoutParams.x + viewSize / 2f) < (screenWidth / 2f);
        dockRatio = layoutParams.y / (float) screenHeight;

        // Runs before the tap branch; a drop on the zone calls setRemoved(true), which takes the
        // button out of its window before snapping is tried.
        checkHideTarget();

        // A cancelled press only docks the ball again; it is no tap.
        if (dragged || event.getAction() == MotionEvent.ACTION_CANCEL) {
            snapToEdge();
            return dragged;
        }

        // Reached only on an ACTION_UP with no drag; it opens the dialog with the session's
        // customer service data.
        BRLogger.d("Customer Service Floating Clicked");

        // 打开客服
        new CustomerServiceDialog(SdkManager.getSession().getCustomerServiceData()).open();
        return false;
    }
    /**
     * 移动浮动按钮到指定位置
     *
     * @param x 横坐标目标值
     * @param y 纵坐标目标值
     */
    protected void moveTo(float x, float y) {
        // Edits the window's own params object in place and pushes it to the window manager.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        layoutParams.x = (int) x;
        layoutParams.y = (int) y;

        updateLayout(layoutParams);
        // Set even if the update failed, so the release still counts as a drag.
        dragged = true;
    }

    /**
     * 拖动到边缘
     */
    private void snapToEdge() {
        // Animates after a drag, or whenever x is not the right dock position. isOffEdge checks
        // only the right edge, so a button resting at x 0 also takes this branch.
        if (dragged || isOffEdge()) {
            if (BRUtils.isNotEmpty(edgeAnimator)) {
                edgeAnimator.cancel();
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            // Slides x from its current value to 0 or screenWidth - viewSize over 200 ms, writing
            // each frame into the same params object.
            edgeAnimator = ValueAnimator.ofFloat(params.x, leftSide
                    ? 0f : screenWidth - viewSize)
                    .setDuration(200);
            edgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.x = (int) (float) animation.getAnimatedValue();
                    updateLayout(params);
                }
            });
            edgeAnimator.addListener(new CustomerServiceAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.cancel();
                    setActive(false);
                    hideHalf();
                }
            });
            try {
                edgeAnimator.start();
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        } else {
            // Already docked: resets the idle look unless the rotation is exactly plus 45 degrees,
            // then tucks half of the button away.
            if (floatingView.getRotation() != ROTATION_ANGLE){
                setActive(false);
                hideHalf();
            }else {
                hideHalf();
            }
        }
        // Runs right after the animation starts, not when it ends, and clamps the height to
        // dockRatio. Clearing dragged makes a later undragged snap at the right edge skip the
        // animation.
        setY(screenHeight * dockRatio);
        dragged = false;
    }

    /**
     * 隐藏半边
     */
    private void hideHalf() {
        // Shifts by half the view size toward the nearer edge, e.g. 144 gives -72 on the left and
        // 72 on the right, so half the button lies past its window's edge.
        int halfSize = leftSide ? -viewSize / 2 : viewSize / 2;
        floatingView.animate()
                .translationX(halfSize)
                .setListener(new CustomerServiceAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.cancel();
                    }
                })
                .start();
    }

    /**
     * 更新浮窗布局
     *
     * @param params 参数
     */
    private void updateLayout(WindowManager.LayoutParams params) {
        // On failure the params are kept in savedLayoutParams, so the next updateVisibility reuses
        // this position and skips its removal step.
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Throwable e) {
            savedLayoutParams = params;
            BRLogger.w(e);
        }
    }

    /**
     * Moves the window rather than the view. A y below 0 becomes 0; any other y is capped at
     * screenHeight - viewSize, e.g. 1920 - 144 = 1776.
     */
    @Override
    public void setY(float y) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        if (y < 0) {
            layoutParams.y = (int) Math.max(y, 0f);
        } else {
            layoutParams.y = (int) Math.min(y, screenHeight - viewSize);
        }
        updateLayout(layoutParams);
    }

    /**
     * 浮动按钮活动状态
     *
     * @param active 是/否活动
     */
    private void setActive(boolean active) {
        // Active means 0 degrees at full alpha; idle means plus 45 on the left or minus 45 on the
        // right, at 60% alpha.
        floatingView.setRotation(active ? 0f : (leftSide ? 1 : -1) * ROTATION_ANGLE);
        floatingView.setAlpha(active ? 1f : .6f);
    }

    /**
     * 是否未停靠在右侧边缘
     */
    private boolean isOffEdge() {
        return ((WindowManager.LayoutParams) getLayoutParams()).x != (screenWidth - viewSize);
    }

    public boolean isOnLeftSide() {
        return leftSide;
    }

    /**
     * 显示隐藏提示
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    private void showHideTarget(int x, int y) {
        // The highlight follows the button during a drag, and the zone is made visible on every
        // counted move.
        hideTarget.setSelected(isInHideTarget(x, y));
        hideTarget.setVisibility(View.VISIBLE);
    }

    /**
     * 检查是否应放手隐藏
     */
    private void checkHideTarget() {
        // The zone is hidden on every release. If the window corner places the button over the
        // zone, the highlight is cleared and the button is removed through setRemoved(true).
        hideTarget.setVisibility(View.GONE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (isInHideTarget(params.x, params.y)) {
            hideTarget.setSelected(false);
            setRemoved(true);
        }
    }

    /**
     * 检查浮窗是否位于隐藏提示上
     *
     * @param x 横坐标
     * @param y 纵坐标
     * @return 是/否
     */
    private boolean isInHideTarget(int x, int y) {
        // Zone center: the screen's horizontal middle, hideTargetOffsetY plus half the zone size
        // above the bottom.
        int targetX = BRUtils.getScreenWidth() / 2;
        int targetY = BRUtils.getScreenHeight() - hideTargetOffsetY - hideTargetSize / 2;

        int centerX = x + ballSize / 2;
        int centerY = y + ballSize / 2;

        // The circles meet when the center distance is at most the sum of their radii. With
        // ballSize 144 the zone is 288, and the limit is (144 + 288) / 2 = 216 px by integer
        // division.
        float distance = (float) Math.sqrt(Math.pow(targetX - centerX, 2) +
                Math.pow(targetY - centerY, 2));
        return (ballSize + hideTargetSize) / 2 >= distance;
    }

    /**
     * Adapter with empty callbacks; the two-argument overloads forward to the one-argument ones,
     * so subclasses override only what they need.
     */
    private static class CustomerServiceAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator, boolean b) {
            onAnimationStart(animator);
        }

        @Override
        public void onAnimationEnd(Animator animator, boolean b) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }
}
