/*
 * Shows one draggable round button in an overlay window above the current activity. A tap opens
 * the control center dialog, a drop on the bottom-center zone hides the button, and any other
 * release docks it half hidden on the nearer side edge. updateVisibility declines to show while
 * that dialog or ServicePanel.instance is showing. Otherwise it removes and re-adds both windows,
 * carrying the position in savedLayoutParams, then posts snapRunnable. Touch handlers move the
 * window through moveTo and updateLayout, sharing dragged, leftSide, dockRatio, the screen size
 * and viewSize, which is set in onLayout.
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
import com.weltania.android.widget.BRFloating;

/**
 * 浮窗
 */
public class BRUIFloating extends FrameLayout implements View.OnTouchListener {
    /**
     * Created when the class loads from the application context; all callers share this single
     * view, its windows and its drag state.
     */
    private static BRUIFloating INSTANCE = new BRUIFloating();
    /**
     * Dialog opened by the latest tap; updateVisibility checks it so the button is not shown over
     * an open control center.
     */
    private ControlCenterDialog controlCenter;
    public static BRUIFloating getInstance() {
        return INSTANCE;
    }

    private static final int ROTATION_ANGLE = 45;

    private int edgeMargin = 4;
    /**
     * Height as a share of the screen; each release stores the drop y over the screen height, e.g.
     * 384 / 1920 = 0.2, and later snaps and shows restore that share.
     */
    private float dockRatio = 1f / 3;
    /**
     * Edge length of the laid-out square button from onLayout; it is zero before the first layout
     * and feeds the docking, clamping and side checks.
     */
    private int viewSize;
    private int screenWidth, screenHeight;

    /**
     * Offset between the finger and the window's corner, taken at press time so the drag does not
     * jump.
     */
    private float touchOffsetX, touchOffsetY;
    private float downRawX, downRawY;

    /**
     * onTouch returns early while attached is set during updateVisibility. dragged starts true so
     * the first docking animates, and leftSide chooses the edge to dock against.
     */
    private boolean attached, dragged = true, leftSide = true;

    private BRFloating floatingView;
    private WindowManager windowManager;
    /**
     * Button size in pixels; it also sizes the hide zone and sets the hit-test radius.
     */
    private int ballSize = BRUtils.dp2px(48f);
    /**
     * Window position kept while the view is out of its window, or left by updateLayout after a
     * failed update; updateVisibility only detaches the view while this is null.
     */
    private WindowManager.LayoutParams savedLayoutParams = null;

    private ValueAnimator edgeAnimator;
    /**
     * Calls snapToEdge; it is posted after each show and removed before the view leaves its
     * window.
     */
    private final Runnable snapRunnable = new BRUtils.Worker() {

        @Override
        protected void onRunning() throws Throwable {
            snapToEdge();
        }
    };

    /**
     * Bottom-center drop zone; rebuilt on every show and null until the first one.
     */
    private FrameLayout hideTarget = null;
    /**
     * Changed only by setRemoved; while it is true, no show request puts the button back.
     */
    private boolean removed = false;
    /**
     * Double the button size, giving a zone radius equal to the button's diameter.
     */
    private int hideTargetSize = ballSize * 2;
    private int hideTargetOffsetY = BRUtils.dp2px(48f);

    /**
     * 浮窗显示隐藏助手
     */
    private FloatingRestoreHelper
            visibilityHelper = new FloatingRestoreHelper(this::onVisibilityResult);

    private BRUIFloating() {
        this(AppContext.get());
    }

    public BRUIFloating(Context context) {
        this(context, null);
    }

    public BRUIFloating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BRUIFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        edgeMargin = BRUtils.dp2px(edgeMargin);

        setOnTouchListener(this);

        // Fixed-size square child; the outer params become WindowManager.LayoutParams when the
        // view joins a window, which the casts of getLayoutParams depend on.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ballSize, ballSize);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        floatingView = new BRFloating(context);
        addView(floatingView, layoutParams);
    }

    /**
     * 创建隐藏提示
     *
     * @param context 上下文
     */
    private void createHideTarget(Context context) {
        // Hidden at first; only showHideTarget reveals it, during a drag.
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

        // Uses bottom gravity, so y is the gap above the screen's bottom edge.
        WindowManager.LayoutParams layoutParams = createOverlayLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.width = layoutParams.height = hideTargetSize;
        layoutParams.y = hideTargetOffsetY;
        // Uses a fresh window manager because the field may still be unset on the first show.
        getWindowManager().addView(hideTarget, layoutParams);
    }

    /**
     * 创建隐藏区域背景
     *
     * @return 背景
     */
    private Drawable createHideBackground() {
        // A gray circle for the normal state and a theme-colored one for selected; half-size
        // corners make each square a circle.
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
        // The negated state matches an unselected view; selection is switched by showHideTarget as
        // the button crosses the zone.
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
        // Neither focusable nor touch modal, so the activity below still gets keys and any touch
        // outside this window.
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
        // Returns the manager of the activity ActivityHolder holds at the time of the call.
        return (WindowManager) ActivityHolder.get().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 显示隐藏回调
     *
     * @param success 回调结果
     */
    private void onVisibilityResult(Boolean success) {
        // Called by visibilityHelper with its result; it always restores the button through
        // setRemoved(false), which stops the helper, and toasts when the result is false.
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
        // Assigned first, because updateVisibility reads removed to decide whether to add the
        // window back.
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
        try {
            // A show request while the control center or the service panel is up is turned into a
            // hide request through SdkManager, returning before any window is touched.
            ServicePanel panel = ServicePanel.instance;
            if (show
                    && ((BRUtils.isNotEmpty(controlCenter) && controlCenter.isShowing())
                    || (BRUtils.isNotEmpty(panel) && panel.isShowing()))) {
                SdkManager.getInstance().showFloating(false);
                BRLogger.d("Control center in reality");
                return;
            }

            BRLogger.d("Floating showing: %s", show);

            screenWidth = BRUtils.getScreenWidth();
            screenHeight = BRUtils.getScreenHeight();

            // When attached with nothing saved, the pending dock is cancelled, the current params
            // are stored and the view is detached immediately, so the addView below starts from a
            // detached view.
            if ((attached = BRUtils.isNotEmpty(getParent()))
                    && BRUtils.isEmpty(savedLayoutParams)) {
                removeCallbacks(snapRunnable);
                savedLayoutParams = (WindowManager.LayoutParams) getLayoutParams();
                windowManager.removeViewImmediate(this);
            }

            // The zone is always dropped and built again for the current activity and screen.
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
                // Restores the saved corner. Without one, x comes from getX and y is a fifth of
                // the height in portrait or half in landscape, e.g. 1920 / 5 = 384; leftSide is
                // left as it was.
                if (BRUtils.isNotEmpty(savedLayoutParams)) {
                    layoutParams.x = savedLayoutParams.x;
                    layoutParams.y = savedLayoutParams.y;
                } else {
                    layoutParams.x = (int) getX();
                    layoutParams.y = screenHeight / (BRUtils.isPortrait() ? 5 : 2);
                }

                // Replaced before adding, so later updates and removals reach the same activity's
                // manager.
                windowManager = getWindowManager();
                windowManager.addView(this, layoutParams);

                // Applies dockRatio through the clamping setY unless it already equals the start y
                // exactly.
                if (screenHeight * dockRatio != layoutParams.y) {
                    setY(screenHeight * dockRatio);
                }

                // Docking is posted to run after layout; clearing the saved corner makes the next
                // hide save a new one.
                post(snapRunnable);
                savedLayoutParams = null;
            }

            BRLogger.d("Hover ball operation success");
            attached = false;
        } catch (Throwable e) {
            BRLogger.e(e, "Hover ball operation failed");
        }
    }

    public void onShowStateChanged(boolean show) {
    }

    public void onStateChanged(int state) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        viewSize = Math.min(getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Nothing is handled while the view is out of a window or while updateVisibility holds
        // attached.
        if (BRUtils.isEmpty(getParent()) || attached) {
            return false;
        }
        // Unmasked actions send secondary-pointer events to default, which ignores them.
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
        // Offset example: window x 20 and raw x 44 give 24, so a later raw x of 300 puts the
        // window at 276.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        downRawX = event.getRawX();
        touchOffsetX = downRawX - layoutParams.x;
        downRawY = event.getRawY();
        touchOffsetY = downRawY - layoutParams.y;

        // Upright, fully opaque and with the half-hidden shift removed while pressed.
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
        // A move counts only beyond 10 px on either axis from the press point; below that, dragged
        // stays false and the release is a tap.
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
        // Left when the button's center lies left of the screen's center, e.g. x 600, viewSize 144
        // and width 1080 give 672 > 540, so right.
        leftSide = (layoutParams.x + viewSize / 2f) < (screenWidth / 2f);
        dockRatio = layoutParams.y / (float) screenHeight;

        // Checked before the tap branch; a drop on the zone removes the button through
        // setRemoved(true), and snapping is still tried afterward.
        checkHideTarget();

        // A cancelled press only docks the ball again; it is no tap.
        if (dragged || event.getAction() == MotionEvent.ACTION_CANCEL) {
            snapToEdge();
            return dragged;
        }

        // Reached only on an undragged ACTION_UP; the dialog is kept so updateVisibility can see
        // whether it is showing.
        controlCenter = new ControlCenterDialog();
        controlCenter.open();
        return false;
    }

    /**
     * 移动浮动按钮到指定位置
     *
     * @param x 横坐标目标值
     * @param y 纵坐标目标值
     */
    protected void moveTo(float x, float y) {
        // Writes into the window's own params object and applies it.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        layoutParams.x = (int) x;
        layoutParams.y = (int) y;

        updateLayout(layoutParams);
        // Marked as dragged even when the update fails.
        dragged = true;
    }

    /**
     * 拖动到边缘
     */
    private void snapToEdge() {
        // The animated path runs after a drag or whenever x differs from the right dock position,
        // including a button already at x 0.
        if (dragged || isOffEdge()) {
            if (BRUtils.isNotEmpty(edgeAnimator)) {
                edgeAnimator.cancel();
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            // Animates x to 0 or screenWidth - viewSize in 200 ms, updating the captured params
            // each frame.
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
            // On completion the idle tilt is applied and half of the button is tucked away.
            edgeAnimator.addListener(new FloatingAnimatorListener() {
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
            // No animation needed: the idle look is reapplied unless the rotation is already plus
            // 45, then half is tucked away.
            if (floatingView.getRotation() != ROTATION_ANGLE){
                setActive(false);
                hideHalf();
            }else {
                hideHalf();
            }
        }
        // Runs as soon as the animation starts and clamps y to dockRatio; dragged is reset so the
        // next snap without a drag may skip animating.
        setY(screenHeight * dockRatio);
        dragged = false;
    }

    /**
     * 隐藏半边
     */
    private void hideHalf() {
        // Half the view size toward the docked edge, e.g. 144 gives -72 on the left or 72 on the
        // right, pushing half the button past the window edge.
        int halfSize = leftSide ? -viewSize / 2 : viewSize / 2;
        floatingView.animate()
                .translationX(halfSize)
                .setListener(new FloatingAnimatorListener() {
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
        // A failed update leaves its params in savedLayoutParams, which the next updateVisibility
        // then reuses instead of detaching.
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Throwable e) {
            savedLayoutParams = params;
            BRLogger.w(e);
        }
    }

    /**
     * Positions the window, not the view: negative y becomes 0, and larger values stop at
     * screenHeight - viewSize.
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
        // Pressed means 0 degrees at alpha 1; resting means plus 45 on the left or minus 45 on the
        // right, at alpha 0.6.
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
        // During a drag the zone is shown on each counted move and highlighted while the button
        // overlaps it.
        hideTarget.setSelected(isInHideTarget(x, y));
        hideTarget.setVisibility(View.VISIBLE);
    }

    /**
     * 检查是否应放手隐藏
     */
    private void checkHideTarget() {
        // Every release hides the zone; an overlap clears the highlight and removes the button.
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
        // Zone center: the horizontal middle of the screen, hideTargetOffsetY plus half the zone
        // size up from the bottom.
        int targetX = BRUtils.getScreenWidth() / 2;
        int targetY = BRUtils.getScreenHeight() - hideTargetOffsetY - hideTargetSize / 2;

        int centerX = x + ballSize / 2;
        int centerY = y + ballSize / 2;

        // Overlap when the center distance is at most the summed radii; for ballSize 144 that is
        // (144 + 288) / 2 = 216 px.
        float distance = (float) Math.sqrt(Math.pow(targetX - centerX, 2) +
                Math.pow(targetY - centerY, 2));
        return (ballSize + hideTargetSize) / 2 >= distance;
    }

    /**
     * Listener base whose two-argument callbacks forward to the single-argument ones, so
     * subclasses need only override onAnimationEnd.
     */
    private static class FloatingAnimatorListener implements Animator.AnimatorListener {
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
