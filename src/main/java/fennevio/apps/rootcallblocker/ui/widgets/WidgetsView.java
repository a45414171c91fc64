/*
 * Rotates among positions 0 to 3, asking an adapter for each position's view and wrapping it in a
 * centered frame cached per position. A swap slides the old wrapper up off the top while the new
 * one slides in from below over 900 ms. The transitioning flag drops any request that arrives
 * before the current swap ends. start posts autoRotate on the main handler, and autoRotate reposts
 * itself each interval until stop. A click reports the current position to the listener. The
 * adapter must be set before the first swap, because showPosition calls it.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.Random;

import tiny.lib.log.Logger;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.UiHandler;
import tiny.lib.misc.view.LayoutParamsBuilder;

public class WidgetsView extends FrameLayout implements View.OnClickListener {

    /**
     * The position last shown, or being shown. Clicks report it, and getNextPosition steps from
     * it.
     */
    private int currentPosition;

    /**
     * Passed straight to postDelayed, so the handler treats it as milliseconds.
     */
    private long interval;

    private Random random;
    private ShowOrder showOrder = ShowOrder.Inc;
    private ViewAdapter adapter;
    /**
     * One wrapper per position, reused on later visits so the adapter can get back its earlier
     * view.
     */
    private SparseArray<CenteredFrameLayout> viewCache;
    /**
     * transitioning is true from showPosition until the new view's slide ends or is canceled.
     */
    private boolean running, transitioning;
    private CenteredFrameLayout currentView;
    private Randomizer randomizer;
    private OnItemClickListener itemClickListener;
    private UiHandler uiHandler;
    // NOOP listener
    public NoOpCallback noOpListener = new NoOpCallback() {
    };

    public WidgetsView(Context context) {
        super(context);
        initView();
    }

    public WidgetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WidgetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();

    }

    private void initView() {
        viewCache = new SparseArray<CenteredFrameLayout>();
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Shows the first position at once. Random order stores its start position through
     * showPosition.
     */
    public void setAdapter(ViewAdapter adapter) {
        this.adapter = adapter;
        int firstPos = getFirstPosition();
        showPosition(firstPos);
    }

    private int getFirstPosition() {
        switch (showOrder) {
            case Desc:
                return currentPosition = 3; //so next will return 0
            case Random:
                return getRandomPos();
            default:
                return currentPosition = 0;
        }
    }

    private int getRandomPos() {
        if (randomizer != null) {
            return randomizer.nextPosition();
        } else {
            // Without a custom randomizer, each of 0 to 3 is equally likely.
            return getRandom().nextInt(4);
        }
    }

    int getNextPosition() {
        switch (showOrder) {
            case Desc:
                // From 0 the decrement leaves -1 and 3 is returned. currentPosition only becomes 3
                // when showPosition stores it.
                return --currentPosition >= 0 ? currentPosition : 3;
            case Random:
                //prevent return same that currentPosition
                int rnd;
                // The randomizer must be able to return a value other than the current position,
                // or this loop never ends.
                do {
                    rnd = getRandomPos();
                } while (rnd == currentPosition);
                return currentPosition = rnd;
            default:
                // Stepping from 3 gives 4, which falls back to getFirstPosition and resets to 0.
                return (++currentPosition) < 4 ? currentPosition : getFirstPosition();
        }
    }

    private Random getRandom() {
        if (random == null)
            random = new Random();

        return random;
    }

    final void showPosition(final int position) {
        // The timer has already advanced currentPosition before this point, so a dropped call
        // skips that step.
        if (transitioning)
            return;

        transitioning = true;
        currentPosition = position;

        CenteredFrameLayout view = viewCache.get(position);
        if (view == null) {
            view = new CenteredFrameLayout(getContext());
            viewCache.put(position, view);
        }

        // The adapter receives the wrapper's previous content for reuse.
        // CenteredFrameLayout.addView ignores the same view and replaces a different one.
        view.addView(adapter.getView(position, view.content, view));

        // On the first show there is no current view yet, so only the new view slides in.
        swapViews(getCurrentView(), view, position);
    }

    private void swapViews(final CenteredFrameLayout oldView, final CenteredFrameLayout newView, int position) {

        // The new view stays hidden until its slide starts, so it never flashes at its final
        // place.
        newView.setVisibility(INVISIBLE);

        // A wrapper is detached when it is swapped out, so a cached one is attached again here on
        // a later visit.
        if (newView.getParent() == null)
            addView(newView, LayoutParamsBuilder.create().params);

        animateSwap(oldView, newView, new Runnable() {

            @Override
            public void run() {
                // When the same position is shown again, old and new are one wrapper, and removing
                // it would clear the display.
                if (oldView != null && oldView != newView) {
                    removeView(oldView);
                }

                currentView = newView;

                transitioning = false;
            }
        });
    }

    private void animateSwap(final CenteredFrameLayout oldView, final CenteredFrameLayout newView, final Runnable onDone) {

        if (oldView != null) {
            ViewHelper.setTranslationY(oldView, 0f);
        }

        // Both views move up by one full height. For example, at height 300 the new view goes from
        // 300 to 0 and the old one from 0 to -300. At height 0 nothing moves.
        ViewHelper.setTranslationY(newView, getHeight());

        if (oldView != null) {
            ViewPropertyAnimator.animate(oldView)
                    .translationY(-getHeight())
                    .setDuration(900)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            oldView.setVisibility(INVISIBLE);

                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {

                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {

                        }
                    })
                    .start();
        }

        ViewPropertyAnimator.animate(newView)
                .translationY(0f).setDuration(900)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Runs on both end and cancel, so transitioning is always cleared and
                        // later swaps are not blocked forever.
                        onDone.run();

                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        newView.setVisibility(VISIBLE);

                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                        onDone.run();

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {


                    }
                })
                .start();
    }

    private CenteredFrameLayout getCurrentView() {
        return currentView;
    }

    public void setShowOrder(ShowOrder showOrder) {
        this.showOrder = showOrder;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(currentPosition);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setCustomRandomizer(Randomizer r) {
        randomizer = r;
    }

    public final void start(long delaySec) {
        // Clears every pending callback and message on this handler, so repeated starts don't run
        // two loops. The first step comes one interval later.
        getUiHandler().removeCallbacksAndMessages(null);
        interval = delaySec;
        running = true;
        getUiHandler().postDelayed(autoRotate, interval);
    }

    private Handler getUiHandler() {
        if (uiHandler == null)
            uiHandler = BackgroundExecutor.getMainHandler();

        return uiHandler;
    }

    /**
     * Reposts itself after each step while running, also after an exception, which is logged.
     */
    final Runnable autoRotate = new Runnable() {

        @Override
        public void run() {
            try {
                if (running) {
                    showPosition(getNextPosition());
                    getUiHandler().postDelayed(this, interval);

                } else {
                    getUiHandler().removeCallbacksAndMessages(null);
                }
            } catch (Exception e) {
                Logger.d("WidgetsView", "run()", e);
                // Resets the flag so a swap that failed partway does not block every later step.
                transitioning = false;
                if (running)
                    getUiHandler().postDelayed(this, interval);
            }

        }
    };

    public final void stop() {
        running = false;
        // Only the pending step is removed. A slide already under way still runs to its end.
        getUiHandler().removeCallbacksAndMessages(null);
    }

    public interface ViewAdapter {

        /**
         * cachedView is the content this position's wrapper held last time, or null on its first
         * use.
         */
        public View getView(int position, View cachedView, ViewGroup parent);
    }

    public interface OnItemClickListener {

        public void onItemClick(int currentPosition);
    }

    public interface Randomizer {

        /**
         * The returned value is used directly as the position.
         */
        public int nextPosition();
    }

    public interface NoOpCallback {

    }

    public enum ShowOrder {
        Inc, Desc, Random
    }

    static final class CenteredFrameLayout extends FrameLayout {

        View content;

        CenteredFrameLayout(Context context) {
            super(context);
        }

        /**
         * Only the single-argument addView is overridden. Adding the current content again does
         * nothing. A different view first removes the old one, then is added centered.
         */
        @Override
        public final void addView(View v) {
            if (content != v) {

                if (content != null)
                    removeAllViews();

                content = v;
                LayoutParamsBuilder builder = LayoutParamsBuilder.create();
                ((FrameLayout.LayoutParams) builder.params).gravity = Gravity.CENTER;
                super.addView(content, builder.params);
            }
        }
    }
}
