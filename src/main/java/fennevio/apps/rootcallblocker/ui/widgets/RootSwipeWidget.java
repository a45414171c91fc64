/*
 * Shows a draggable overlay window with a handle and a content panel, kept mostly off-screen at
 * one side of the display so only the handle shows. The user can swipe it across the screen to
 * dismiss it, or long-press and drag it up and down. createSwipeWidget inflates the view and adds
 * it to the WindowManager; attaching it sets the swipe direction from the gravity and moves it to
 * its hidden position. Touch events drive a Mode state machine through setMode and applyMode,
 * helped by delayed runnables that switch to Idle or Drag. Position and alpha are stored in the
 * window layout params, and each animator update pushes them back with updateLayout. An optional
 * linked widget follows mode changes and can move and be removed along with this one.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import fennevio.apps.rootcallblocker.R;
import tiny.lib.log.Logger;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import tiny.lib.misc.annotations.proguard.KeepMember;
import tiny.lib.misc.annotations.proguard.KeepName;
import tiny.lib.misc.layout.LayoutConstants;

public class RootSwipeWidget extends ViewGroup {
    /**
     * Set to true on ACTION_DOWN through setTouched.
     */
    public boolean touched = false;
    /**
     * The snap animator changes lp.x directly, so these callbacks push the params to the window at
     * the start, end or cancel of a snap.
     */
    final Animator.AnimatorListener snapListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animator) {
            updateLayout(getLP());
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            updateLayout(getLP());
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            updateLayout(getLP());
        }
    };
    /**
     * On a dismiss fade, reaching the end or being cancelled both take this widget off the screen,
     * along with its linked widget.
     */
    final Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animator) {
            updateLayout(getLP());
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            // Cancelling still removes the window, so a dismiss that has begun always ends with
            // removal. If a later end callback tries to remove it again, that failure is logged
            // inside removeFromWindow.
            removeFromWindow(true);
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            removeFromWindow(true);
        }
    };
    final Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animator) {
            // A fade can begin on a view that is not visible, so visibility is restored before
            // alpha starts to change.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }

            updateLayout(getLP());
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            updateLayout(getLP());
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            updateLayout(getLP());
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }
    };
    /**
     * Update listener shared by the fade, dismiss and snap animators. Each frame changes a field
     * in the layout params, and the window only shows the change after updateViewLayout.
     */
    final ValueAnimator.AnimatorUpdateListener animatorEndListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public final void onAnimationUpdate(ValueAnimator animator) {
            updateLayout(getLP());
        }
    };
    /**
     * Posted with a 3000 ms delay. It dims the widget to Idle only if no other mode has been
     * entered in the meantime.
     */
    final Runnable idleRunnable = new Runnable() {
        @Override
        public final void run() {
            if (mode == Mode.None) {
                setMode(Mode.Idle);
            }
        }
    };
    /**
     * Posted on ACTION_DOWN with the long-press timeout. It enters Drag only if the finger has not
     * started a swipe (mode still None) and the window is still at its hidden x.
     */
    private final Runnable dragRunnable = new Runnable() {
        @Override
        public final void run() {
            if (mode == Mode.None && getLP().x == hiddenX) {
                setMode(Mode.Drag);
            }
        }
    };
    private final WindowManager windowManager;
    private final int longPressTimeout;
    private DisplayMetrics displayMetrics;
    /**
     * Scaled touch slop. Finger travel beyond this on either axis, measured from the down point,
     * turns a press into a swipe.
     */
    private final double touchSlop;
    /*
    raw coordinates at ACTION_DOWN
     */
    private int downRawX;
    private int downRawY;
    /*
    raw coordinates of the last processed touch event
     */
    private int lastRawX;
    private int lastRawY;
    private OnDragListener dragListener;
    private View handleView;
    private View contentView, activeContentView;
    private int handleWidth;
    /**
     * 1 for a left-gravity window, -1 for right gravity. It is multiplied with the finger's
     * horizontal delta so that moving toward the screen centre always increases lp.x.
     */
    private int direction;
    private Mode mode = Mode.None;
    private ObjectAnimator dismissAnimator, fadeAnimator;
    private ObjectAnimator snapAnimator;
    /**
     * hiddenX is minus the screen width; at that x only the handle and padding stay on screen.
     * anchorX is two thirds of the screen width and sets how wide the content panel is.
     */
    private int hiddenX, anchorX;
    private SweepState swipeState = SweepState.Cancel;
    /**
     * Right edge (lp.x plus measured width) that a swipe must pass to count as Done; computed in
     * onMeasure.
     */
    private int swipeThreshold;
    /**
     * When true, a vertical drag also moves the linked widget by the same delta.
     */
    private boolean moveTogether;
    private SwipeCallback swipeCallback;
    /**
     * Optional partner widget. It receives mode changes as a non-master, is faded out during a
     * swipe and is removed together with this widget.
     */
    private RootSwipeWidget linkedWidget;

    /**
     * All three constructors do the same setup. setMode(None) sets the background level and posts
     * the idle runnable, so the view must have a background drawable.
     */
    public RootSwipeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger.tag = "RootSwipeWidget";
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        displayMetrics = getResources().getDisplayMetrics();

        setMode(Mode.None);
    }

    public RootSwipeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.tag = "RootSwipeWidget";
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        displayMetrics = getResources().getDisplayMetrics();

        setMode(Mode.None);
    }

    public RootSwipeWidget(Context context) {
        super(context);
        Logger.tag = "RootSwipeWidget";
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        displayMetrics = getResources().getDisplayMetrics();

        setMode(Mode.None);
    }

    /**
     * Builds the widget and shows it straight away as an overlay window. Adding it attaches the
     * view, and onAttachedToWindow then sets the direction and hidden position, so the returned
     * widget is already placed. orientation 1 gives a left-edge widget and any other value a
     * right-edge one. y_position is the window's top offset.
     */
    public static RootSwipeWidget createSwipeWidget(Context context, int wlp_type, int layoutResId, int orientation, boolean move_together, int y_position) {
        // A LayoutInflater accepts only one factory, so one is installed only when none exists. It
        // builds this class when the layout names it by its fully qualified class name; for any
        // other tag it returns null and normal inflation is used.
        if (LayoutInflater.from(context).getFactory() == null) {
            LayoutInflater.from(context).setFactory(new LayoutInflater.Factory() {
                @Override
                public final View onCreateView(String name, Context context, AttributeSet attrs) {
                    if (name.equals(RootSwipeWidget.class.getName())) {
                        return new RootSwipeWidget(context, attrs);
                        } else {
                        return null;
                    }
                }
            });


        } else {
            Logger.warn("RootSwipeWidget", "create(): Factory already set");
        }

    /*
        Inflate Widget
     */


        RootSwipeWidget widget = ((RootSwipeWidget) LayoutInflater.from(context).inflate(layoutResId, null, false));

        widget.setMoveTogether(move_together);

    /*
       setup layout parameters depending on orientation
     */

        int width = LayoutConstants.DEFAULT_SIZE, height = width;

        // NOT_FOCUSABLE keeps key input with other windows. NOT_TOUCH_MODAL lets touches outside
        // the widget reach the windows behind it. LAYOUT_NO_LIMITS allows the window to sit partly
        // off-screen, which the negative hidden x requires. RootLayoutParams is used so that the
        // animators can set x and alpha by name.
        RootSwipeWidget.RootLayoutParams wlp = new RootSwipeWidget.RootLayoutParams(width, height, wlp_type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);

        // horizontal gravity (orientation 1 is left, anything else is right)
        int hor_gravity = orientation == 1 ? Gravity.LEFT : Gravity.RIGHT;

        // With RIGHT gravity, WindowManager measures x inward from the right edge. That is why
        // direction is -1 for these widgets.
        wlp.gravity = Gravity.TOP | hor_gravity;

        wlp.y = y_position;

    /*
        set hardware rendering
     */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            widget.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

    /*
        add as overlay window
     */
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(widget, wlp);
        return widget;
    }

    private void setMoveTogether(boolean move_together) {
        moveTogether = move_together;
    }

    public OnDragListener getDragListener() {
        return dragListener;
    }

    public void setDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending idle or drag runnables are removed so they cannot change the mode of a view that
        // has left the window.
        removeCallbacks(idleRunnable);
        removeCallbacks(dragRunnable);

        super.onDetachedFromWindow();
    }

    /**
     * remove_linked is passed as false to the partner, so removal goes one level deep and never
     * returns to this widget. Any failure, such as the view no longer being attached, is logged
     * instead of thrown.
     */
    public final void removeFromWindow(boolean remove_linked) {
        try {
            windowManager.removeViewImmediate(this);

            if (remove_linked && linkedWidget != null) {
                linkedWidget.removeFromWindow(false);
            }

        } catch (Exception e) {
            Logger.error("RootSwipeWidget", "removeFromWindow()", e);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // A running snap is stopped first; otherwise it could keep writing an x based on the old
        // screen width after the reset.
        if (snapAnimator != null && snapAnimator.isRunning()) {
            snapAnimator.cancel();
        }

        super.onConfigurationChanged(newConfig);

        resetPosition();
    }

    /**
     * Recalculates positions from the current display metrics and puts the window back in its
     * hidden spot at full opacity. Example: with a 1080 px wide screen, anchorX = 720 and hiddenX
     * = -1080.
     */
    private void resetPosition() {
        final WindowManager.LayoutParams lp = getLP();
        displayMetrics = getResources().getDisplayMetrics();

        anchorX = Math.round(displayMetrics.widthPixels * 2f / 3f);
        hiddenX = -displayMetrics.widthPixels;

        lp.x = hiddenX;
        // Keeps y between 0 and screen height minus view height. For example, with a 1920 px
        // screen, a 300 px view and y = 1800, y becomes 1620.
        lp.y = Math.min(displayMetrics.heightPixels - getMeasuredHeight(), Math.max(0, lp.y));
        lp.alpha = 1f;

        updateLayout(lp);
    }

    /**
     * Children are placed only when the bounds change. The handle spans the full padded height,
     * and each content view is centred vertically at half the padded height. For example, with a
     * padded height of 200 and content 120 tall, the content top is at 100 - 60 = 40.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!changed || handleView == null || contentView == null)
        {
            return;
        }

        t += getPaddingTop();
        b -= getPaddingBottom();

        int handleWidth = this.handleWidth, contentWidth = contentView.getMeasuredWidth(), contentHeight = contentView.getMeasuredHeight();

        float mainY = (b - t) / 2f;
        float contentY = mainY - contentHeight / 2f;

        int x, y;

        // Left-gravity widget: the handle sits at the far right of the view with the content to
        // its left. With the window shifted left by the screen width, only the handle is left on
        // screen.
        if (direction == 1) {
            x = (r - getPaddingRight()) - handleWidth;

            handleView.layout(x, t, x + handleWidth, b);

            y = Math.round(contentY);
            contentView.layout(x - contentWidth, y, x, y + contentHeight);

            if (activeContentView != null) {
                int content_height = activeContentView.getMeasuredHeight();
                float content_y = mainY - content_height / 2f;
                y = Math.round(content_y);
                int cwidth = activeContentView.getMeasuredWidth();
                activeContentView.layout(x - cwidth, y, x, y + content_height);
            }

        } else {
            // Right-gravity widget: the layout is mirrored, with the handle at the left and the
            // content to its right.
            x = (l + getPaddingLeft());

            handleView.layout(x, t, x + handleWidth, b);

            y = Math.round(contentY);
            contentView.layout(x + handleWidth, y, x + handleWidth + contentWidth, y + contentHeight);

            if (activeContentView != null) {
                int content_height = activeContentView.getMeasuredHeight();
                float content_y = mainY - content_height / 2f;
                y = Math.round(content_y);
                int cwidth = activeContentView.getMeasuredWidth();
                activeContentView.layout(x + handleWidth, y, x + handleWidth + cwidth, y + content_height);
            }
        }
    }

    /**
     * The widget is made the screen width plus the handle width plus padding wide. With x at minus
     * the screen width, this leaves exactly the handle and padding on screen. Height is the
     * tallest of the minimum height and the content views.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight(), paddingVertical = getPaddingTop() + getPaddingBottom();
        int width = displayMetrics.widthPixels, height = getSuggestedMinimumHeight();

        if (handleView != null && contentView != null) {
            if (handleWidth == 0) {
                // measure the handle once (screen width, suggested minimum height)
                measureChild(handleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                handleWidth = handleView.getMeasuredWidth();
            }

            // width of the content view: up to the anchor, minus half the handle
            int contentWidth = anchorX - Math.round(handleWidth / 2f);

            measureChild(contentView, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.EXACTLY));

            int minContentHeight = contentView.getMeasuredHeight();

            if (activeContentView != null) {
                measureChild(activeContentView, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        height, MeasureSpec.EXACTLY));

                minContentHeight = Math.max(minContentHeight, activeContentView.getMeasuredHeight());
            }

            // The handle was measured at the minimum height. When a content view is taller, the
            // handle is measured again so that it fills the full height.
            if (minContentHeight > height) {
                height = minContentHeight;
                measureChild(handleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));
            }

            width += handleWidth;
        }

        // Example: anchorX 720 and handle width 60 give a content width of 690 and a threshold of
        // 750. A swipe is Done once the window's right edge passes 750 px.
        swipeThreshold = anchorX + Math.round(handleWidth / 2f);
        setMeasuredDimension(width + paddingHorizontal, height + paddingVertical);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final WindowManager.LayoutParams lp = getLP();

        // The direction is taken from gravity only while it is still 0, which is the case on the
        // first attach.
        direction = (direction == 0 && (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ? -1 : 1;

        // setup initial (hidden) position
        resetPosition();

        // initiate idle post
        postDelayed(idleRunnable, 3000L);
    }

    /**
     * Fades the window alpha through the layout params' setAlpha over 100 ms. The animator is
     * created once with a placeholder value. A run in progress is cancelled before new values are
     * set, so a fade restarts from the given value rather than queueing behind the old one.
     */
    private void animateAlpha(float from, float to) {
        final WindowManager.LayoutParams lp = getLP();

        if (fadeAnimator == null) {
            fadeAnimator = ObjectAnimator.ofFloat(lp, "alpha", new float[]{0f});
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addListener(fadeListener);
            fadeAnimator.addUpdateListener(animatorEndListener);
        } else if (fadeAnimator.isRunning() || fadeAnimator.isStarted()) {
            fadeAnimator.cancel();
        }

        fadeAnimator.setFloatValues(new float[]{from, to});
        fadeAnimator.setDuration(Math.max(0L, 100L));
        fadeAnimator.start();
    }

    /**
     * Looks up the child views by id after inflation. handle and content are required.
     * contentActive is optional and starts invisible, because it is shown only while a swipe is in
     * the Done state.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        handleView = findViewById(R.id.handle);
        contentView = findViewById(R.id.content);
        activeContentView = findViewById(R.id.contentActive);

        if (contentView == null || handleView == null)
        {
            throw new IllegalArgumentException("You must provide handle and content views!");
        }

        if (activeContentView != null) {
            activeContentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The params are those passed to addView, so after createSwipeWidget they are a
     * RootLayoutParams. The animators need that type, since they set x and alpha by name.
     */
    WindowManager.LayoutParams getLP() {
        return ((WindowManager.LayoutParams) getLayoutParams());
    }

    public void setMode(Mode mode) {
        applyMode(mode, true);
    }

    /**
     * isMaster marks a change started on this widget. Only a master change reposts the idle timer,
     * passes the mode on to the linked widget and tells the callback. The partner receives the
     * change with isMaster false, so it does not pass it back and the two widgets cannot call each
     * other in a loop.
     */
    private void applyMode(Mode mode, boolean isMaster) {
        Mode oldMode = this.mode;
        this.mode = mode;

        // Every mode change cancels the pending idle switch; only a master None posts it again.
        removeCallbacks(idleRunnable);

        switch (mode) {
            case None:
                // Background level 0 is the normal state and level 1 is used for Drag and for a
                // swipe past the threshold.
                getBackground().setLevel(0);

                if (oldMode == Mode.Idle) {
                    animateAlpha(0.6f, 1f);
                }

                if (isMaster) {
                    postDelayed(idleRunnable, 3000L);
                }

                if (isMaster && linkedWidget != null) {
                    linkedWidget.applyMode(mode, false);
                } else if (!isMaster) {
                    animateAlpha(getLP().alpha, 1f);
                }

                break;
            // A swipe does not pass its mode to the partner; it only fades the partner out.
            case Swipe:
                if (isMaster && linkedWidget != null) {
                    linkedWidget.animateAlpha(linkedWidget.getLP().alpha, 0f);
                }
                break;

            case Drag:
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                getBackground().setLevel(1);

                if (isMaster && linkedWidget != null) {
                    linkedWidget.applyMode(mode, false);
                }
                break;

            case Idle:
                // Dims to 60 % opacity. Leaving Idle for None fades from 0.6 back to 1.
                animateAlpha(1f, 0.6f);

                if (isMaster && linkedWidget != null) {
                    linkedWidget.applyMode(mode, false);
                }
                break;

                case Dismissed:
                    break;
        }

        if (isMaster) {
            notifyModeChanged(mode);
        }
    }

    public SwipeCallback getSwipeCallback() {
        return swipeCallback;
    }

    public void setSwipeCallback(SwipeCallback swipeCallback) {
        this.swipeCallback = swipeCallback;
    }

    private void notifyModeChanged(Mode mode) {
        if (swipeCallback != null) {
            swipeCallback.onModeChanged(this, mode);
        }
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /**
     * Uses raw screen coordinates, because the window moves under the finger and view-relative
     * positions would shift as it moves. Every handled event ends by pushing the changed layout
     * params to the window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getRawX(), y = (int) event.getRawY();
        final WindowManager.LayoutParams lp = getLP();

        // We're in the middle of animating view into position
        if (snapAnimator != null && snapAnimator.isRunning()) {
            return false;
        }

        int deltaX, deltaY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                setTouched(true);

                lastRawX = x;
                downRawX = x;
                lastRawY = y;
                downRawY = y;

                // Each press returns to None, which restores full opacity from Idle and restarts
                // the idle timer. The long-press check is then scheduled.
                setMode(Mode.None);
                postDelayed(dragRunnable, longPressTimeout);

            }
            break;
            case MotionEvent.ACTION_MOVE: {
                deltaX = x - lastRawX;
                deltaY = y - lastRawY;

                switch (mode) {
                    // The window follows the finger horizontally. Each time the right edge crosses
                    // the threshold in either direction, setSweepState fires once; the comparison
                    // with the stored state stops it from repeating on every move.
                    case Swipe: {
                        lp.x += deltaX * direction;

                        SweepState newSwipeState = getRightEdge(lp) > swipeThreshold ? SweepState.Done : SweepState.Cancel;

                        if (swipeState != newSwipeState) {
                            setSweepState(newSwipeState);
                            swipeState = newSwipeState;
                        }
                    }
                    break;

                    // Moves this widget vertically, clamped to the screen, and, when moveTogether
                    // is set, also moves the linked widget once. The primary flag stops the loop
                    // after the partner, even if the partner is linked onward.
                    case Drag:
                        RootSwipeWidget next_widget = this;
                        WindowManager.LayoutParams next_lp = lp;
                        boolean primary = true;

                        // move this widget and, if moving together, its linked widget once
                        while (true) {
                            next_lp.y = Math.min(next_widget.displayMetrics.heightPixels - next_widget.getMeasuredHeight(),
                                    Math.max(0, next_lp.y + deltaY));

                            // Example: with moveTogether set and a partner present, the first pass
                            // moves this widget and continues. The second pass has primary false
                            // and stops there.
                            if (!next_widget.moveTogether || !primary || next_widget.linkedWidget == null) {
                                break;
                            }

                            next_widget = next_widget.linkedWidget;
                            next_lp = next_widget.getLP();
                            primary = false;
                        }

                        // the linked widget is updated here, this one below
                        if (!primary) {
                            next_widget.updateLayout(next_lp);
                        }
                        break;

                    default:
                        // Starting a swipe also prevents the pending drag runnable from firing,
                        // since that runnable requires mode None. Movement on either axis beyond
                        // the slop starts it, but only x changes.
                        if (Math.abs(x - downRawX) > touchSlop || Math.abs(y - downRawY) > touchSlop) {
                            // The delta is measured from the down point, not from the last event,
                            // so the slop distance already travelled is applied. Example: a slop
                            // of 16 and 20 px travel move x from -1080 to -1060.
                            deltaX = x - downRawX;

                            setMode(Mode.Swipe);

                            lp.x += deltaX * direction;

                            SweepState newSwipeState = getRightEdge(lp) > swipeThreshold ? SweepState.Done : SweepState.Cancel;

                            if (swipeState != newSwipeState) {
                                setSweepState(newSwipeState);
                                swipeState = newSwipeState;
                            }
                        }
                        break;
                }

                lastRawX = x;
                lastRawY = y;
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                switch (mode) {
                    case Swipe: {
                        // A cancelled gesture cannot dismiss; a Done state is changed back to
                        // Cancel, and the widget snaps back.
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && swipeState == SweepState.Done) {
                            setSweepState(SweepState.Cancel);
                            swipeState = SweepState.Cancel;
                        }

                        // Past the threshold: the mode becomes Dismissed and the window fades from
                        // 1 to 0 over 250 ms. The dismiss listener then removes it. Any fade still
                        // running is cancelled so that it does not fight over alpha.
                        if (swipeState == SweepState.Done) {
                            setMode(Mode.Dismissed);

                            if (dismissAnimator == null) {
                                dismissAnimator = ObjectAnimator.ofFloat(getLP(), "alpha", new float[]{1f, 0f});
                                dismissAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                                dismissAnimator.addListener(dismissListener);
                                dismissAnimator.addUpdateListener(animatorEndListener);

                                dismissAnimator.setDuration(Math.max(0L, 250L));
                            } else if (dismissAnimator.isRunning() || dismissAnimator.isStarted()) {
                                dismissAnimator.cancel();
                            }

                            if (fadeAnimator != null && fadeAnimator.isRunning()) {
                                fadeAnimator.cancel();
                            }

                            dismissAnimator.start();
                        } else {
                            setMode(Mode.None);

                            int from = lp.x;
                            int to = hiddenX;
                            // The snap takes time in proportion to how far out the widget is.
                            // Example: right edge 375 and threshold 750 give 250 * 375 / 750 = 125
                            // ms. Math.max keeps a negative edge from giving a negative duration.
                            long duration = (250 * getRightEdge(lp)) / swipeThreshold;

                            if (snapAnimator == null) {
                                // The animator is created once with a placeholder value, and
                                // setIntValues supplies the real start and end points each time.
                                snapAnimator = ObjectAnimator.ofInt(getLP(), "x", new int[]{0});
                                snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                                snapAnimator.addListener(snapListener);
                                snapAnimator.addUpdateListener(animatorEndListener);
                            } else if (snapAnimator.isRunning() || snapAnimator.isStarted()) {
                                snapAnimator.cancel();
                            }

                            snapAnimator.setIntValues(new int[]{from, to});
                            snapAnimator.setDuration(Math.max(0, duration));
                            snapAnimator.start();
                        }

                        // The callback is told the final state on every swipe release, whether the
                        // widget is being dismissed or snapping back.
                        SweepState swipeState = this.swipeState;

                        if (swipeCallback != null) {
                            swipeCallback.onSwipeCompleted(this, swipeState);
                        }
                    }
                    break;

                    // The listener receives the clamped window y where the drag ended; the mode
                    // then falls through to None.
                    case Drag:
                        if (dragListener != null) {
                            dragListener.onDragReleased(this, lp.y);
                        }
                        // fall through

                    default:
                        setMode(Mode.None);
                }

                // Any release ends the long-press wait, so a short tap never enters Drag.
                removeCallbacks(dragRunnable);
            }
            break;

            default:
                break;
        }

        updateLayout(lp);
        // Returns true so that the rest of the gesture reaches this view; events are refused only
        // while a snap is running.
        return true;
    }

    /**
     * Horizontal position of the window's far edge, as x plus full width. It starts at roughly the
     * handle width when hidden and grows as the widget is swiped out.
     */
    private long getRightEdge(WindowManager.LayoutParams lp) {
        return lp.x + getMeasuredWidth();
    }

    /**
     * Gives haptic feedback and swaps the visible content: contentActive and background level 1
     * for Done, and content and level 0 for Cancel. It then reports the new state to the callback.
     */
    private void setSweepState(SweepState swipeState) {

        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        switch (swipeState) {
            case Cancel:
                getBackground().setLevel(0);
                if (activeContentView != null) {
                    activeContentView.setVisibility(View.INVISIBLE);
                }
                contentView.setVisibility(View.VISIBLE);
                break;

            case Done:
                getBackground().setLevel(1);
                if (activeContentView != null) {
                    activeContentView.setVisibility(View.VISIBLE);
                }
                contentView.setVisibility(View.INVISIBLE);
                break;
        }

        if (swipeCallback != null) {
            swipeCallback.onSweepStateChanged(this, swipeState);
        }
    }

    /**
     * Failures such as the view not being attached, which animator updates may cause after
     * removal, are logged at debug level and not thrown.
     */
    public final void updateLayout(WindowManager.LayoutParams lp) {
        try {
            windowManager.updateViewLayout(this, lp);

        } catch (Exception e) {
            Logger.debug("RootSwipeWidget", "updateLayout()", e, new Object[0]);
        }
    }

    /**
     * Gives the partner this widget's current mode at once, without telling the callback. The link
     * goes one way: the partner does not gain a link back to this widget.
     */
    public void setLinkedWidget(RootSwipeWidget widget) {
        linkedWidget = widget;
        linkedWidget.applyMode(mode, false);
    }

    /**
     * None is the active resting state. Idle is the dimmed state after 3 s without input. Drag is
     * vertical movement after a long press. Swipe is horizontal movement. Dismissed means the
     * fade-out and removal have begun.
     */
    public enum Mode {
        None, Drag, Idle, Swipe, Dismissed
    }

    /**
     * Whether the current swipe has passed the threshold (Done) or not (Cancel).
     */
    public enum SweepState {
        Cancel, Done
    }

    /**
     * WindowManager.LayoutParams exposes x, y and alpha only as fields. These setters let
     * ObjectAnimator drive "x" and "alpha" by name, and the keep annotations preserve those
     * names. The class is public so that the animators' reflection may call them.
     */
    public static class RootLayoutParams extends WindowManager.LayoutParams {
        public RootLayoutParams() {
            super();
        }

        public RootLayoutParams(int width, int height, int type, int flags, int format) {
            super(width, height, type, flags, format);
        }

        public RootLayoutParams(int width, int height, int type) {
            super(width, height, type);
        }

        public RootLayoutParams(int width, int height) {
            super(width, height);
        }

        public RootLayoutParams(int type) {
            super(type);
        }

        public RootLayoutParams(int x, int y, int width, int height, int type, int flags, int format) {
            super(x, y, width, height, type, flags, format);
        }

        @KeepMember
        @KeepName
        public void setX(int x) {
            this.x = x;
        }

        @KeepMember
        @KeepName
        public void setY(int y) {
            this.y = y;
        }

        @KeepMember
        @KeepName
        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }
    }

    /**
     * onSweepStateChanged fires each time a swipe crosses the threshold in either direction.
     * onSwipeCompleted fires on each swipe release. onModeChanged fires only for mode changes
     * started on this widget.
     */
    public interface SwipeCallback {
        void onSweepStateChanged(RootSwipeWidget widget, SweepState swipeState);

        void onSwipeCompleted(RootSwipeWidget widget, SweepState swipeState);

        void onModeChanged(RootSwipeWidget widget, Mode mode);
    }

    /**
     * Called when a drag is released, with the final clamped window y.
     */
    public interface OnDragListener {
        public void onDragReleased(RootSwipeWidget v, int y_offset);
    }
}
