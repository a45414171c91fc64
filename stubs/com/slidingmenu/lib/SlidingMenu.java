// Stand-in for the SlidingMenu library, which is not served: a menu view that slides out from behind the activity's content, with the members RcbMainActivity calls.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu ("behind") on the left and the content ("above") over it. Opening slides the
 * content to the right until the menu shows; the content can also be dragged, and a tap on the
 * visible strip of content closes the menu.
 */
public class SlidingMenu extends ViewGroup {

    /**
     * Called once the menu has fully closed.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Called once the menu has fully opened.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint fadePaint = new Paint();
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
            new int[]{0x66000000, 0x00000000});
    private final int touchSlop;
    private final int minFlingVelocity;

    private int behindWidth = -1;
    private int behindOffset;
    private float behindScrollScale;
    private float fadeDegree;
    private int shadowWidth;
    private boolean touchAnywhere;

    /**
     * How far the content is moved right, from 0 (closed) to the menu width (open).
     */
    private float offset;
    private boolean open;
    /**
     * The state last reported to the listeners.
     */
    private boolean reportedOpen;
    private ValueAnimator animator;
    private OnClosedListener closedListener;
    private OnOpenedListener openedListener;

    private float downX;
    private float downY;
    private float downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        addView(behind);
        addView(above);
        final ViewConfiguration config = ViewConfiguration.get(activity);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;

        // The content is drawn over the menu, so it gets the window background to stay opaque.
        final TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        above.setBackground(a.getDrawable(0));
        a.recycle();
    }

    /**
     * Moves the activity's content into this view and puts this view in its place. slideStyle 1
     * moves the content below the title bar; 0 moves the whole window's decor child.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        final ViewGroup parent = slideStyle == 0
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        final View content = parent.getChildAt(0);
        parent.removeView(content);
        above.addView(content);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu's layout.
     */
    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    /**
     * The menu's width in pixels; replaces any offset set before.
     */
    public void setBehindWidth(int width) {
        behindWidth = width;
        requestLayout();
    }

    /**
     * The width of content left showing when the menu is open, as a dimension resource; replaces
     * any width set before.
     */
    public void setBehindOffset(int offsetRes) {
        behindOffset = getResources().getDimensionPixelSize(offsetRes);
        behindWidth = -1;
        requestLayout();
    }

    /**
     * How far the menu moves along with the content, from 0 (it stays put) to 1.
     */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
        updatePositions();
    }

    /**
     * How dark the menu is while covered: 0 not at all, 1 black when closed.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    /**
     * Width of the shadow the content casts on the menu, as a dimension resource.
     */
    public void setShadowWidthRes(int widthRes) {
        shadowWidth = getResources().getDimensionPixelSize(widthRes);
        invalidate();
    }

    /**
     * 1 lets a drag anywhere on the content open the menu; otherwise it opens only by code.
     */
    public void setTouchModeAbove(int mode) {
        touchAnywhere = mode == 1;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    /**
     * Shows the menu.
     */
    public void showMenu() {
        animateTo(true);
    }

    /**
     * Shows the content (closes the menu).
     */
    public void showContent() {
        animateTo(false);
    }

    /**
     * True while the menu is open or opening.
     */
    public boolean isMenuShowing() {
        return open;
    }

    public void toggle() {
        animateTo(!open);
    }

    private int getMenuWidth() {
        final int width = behindWidth >= 0 ? behindWidth : getWidth() - behindOffset;
        return Math.max(0, Math.min(width, getWidth()));
    }

    private void animateTo(final boolean toOpen) {
        final float target = toOpen ? getMenuWidth() : 0;
        if (animator != null) {
            animator.cancel();
        }
        open = toOpen;
        if (offset == target) {
            fireListener();
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    fireListener();
                }
            }
        });
        animator.start();
    }

    private void fireListener() {
        if (open == reportedOpen) {
            return;
        }
        reportedOpen = open;
        if (open && openedListener != null) {
            openedListener.onOpened();
        } else if (!open && closedListener != null) {
            closedListener.onClosed();
        }
    }

    private void setOffset(float value) {
        offset = value;
        updatePositions();
    }

    private void updatePositions() {
        final int menuWidth = getMenuWidth();
        above.setTranslationX(offset);
        behind.setTranslationX((offset - menuWidth) * behindScrollScale);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(0, widthMeasureSpec);
        final int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        final int menuWidth = behindWidth >= 0 ? Math.min(behindWidth, width) : Math.max(0, width - behindOffset);
        behind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        above.layout(0, 0, r - l, b - t);
        behind.layout(0, 0, behind.getMeasuredWidth(), b - t);
        // An open menu keeps its full width after a size change.
        if (open && (animator == null || !animator.isRunning())) {
            offset = getMenuWidth();
        }
        updatePositions();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == behind) {
            final int menuWidth = getMenuWidth();
            if (fadeDegree > 0 && menuWidth > 0) {
                fadePaint.setColor(Color.argb((int) (255 * fadeDegree * (1 - offset / menuWidth)), 0, 0, 0));
                canvas.drawRect(0, 0, offset, getHeight(), fadePaint);
            }
            if (shadowWidth > 0 && offset > 0) {
                shadow.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
                shadow.draw(canvas);
            }
        }
        return result;
    }

    /**
     * Whether a view under (x, y) inside v can scroll horizontally in the given direction, so the
     * drag belongs to it.
     */
    private static boolean canScroll(View v, int direction, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                final int cx = x + v.getScrollX() - child.getLeft();
                final int cy = y + v.getScrollY() - child.getTop();
                if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                        && child.getVisibility() == VISIBLE && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return v.canScrollHorizontally(direction);
    }

    private boolean onContent(float x) {
        return x >= offset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                // While open, any touch on the visible strip of content belongs to the menu.
                return open && onContent(downX);
            case MotionEvent.ACTION_MOVE:
                final float dx = ev.getX() - downX;
                final float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    if (open || (touchAnywhere && dx > 0
                            && !canScroll(above, -1, (int) (downX - offset), (int) downY))) {
                        dragging = true;
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only for touches no child took: they may start a drag.
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                return open || touchAnywhere;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    setOffset(Math.max(0, Math.min(getMenuWidth(), downOffset + ev.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    final float velocity = velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        animateTo(velocity > 0);
                    } else {
                        animateTo(offset > getMenuWidth() / 2f);
                    }
                } else if (open && onContent(ev.getX())) {
                    animateTo(false);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
