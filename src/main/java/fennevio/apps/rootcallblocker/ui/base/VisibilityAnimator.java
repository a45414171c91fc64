/*
 * Shows or hides a view with a nineoldandroids property animation. The steps bitmask picks the
 * effects: bit 1 fades alpha, and bit 2 scales Y with the pivot at the top edge, so steps 3 fades
 * and collapses together. Showing first sets the chosen properties to zero, makes the view visible
 * when the animation starts, and animates them to one. Hiding first sets them to one, animates to
 * zero, and applies the requested visibility when the animation ends or is cancelled.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import tiny.lib.misc.context.AppContext;

public final class VisibilityAnimator {

    public static void animateVisibility(final View view, final int visibility, final int steps) {

        // A view already in the requested state is left untouched and nothing is animated.
        if (view.getVisibility() == visibility) {
            return;
        } else if (visibility == View.VISIBLE) {
            // Start values are set before the view becomes visible, so it appears from zero
            // instead of flashing at full size.
            applyVisibilityState(view, steps, true);
            
            animateVisibilityStep(ViewPropertyAnimator.animate(view), steps, true)
                .setListener(new Animator.AnimatorListener() {
                
                    @Override
                    public final void onAnimationCancel(Animator animator) {
                    }
    
                    @Override
                    public final void onAnimationRepeat(Animator animator) {
                    }
    
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                    }
                    
                    @Override
                    public final void onAnimationStart(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .start();
            
        } else {
            // Hiding starts from full values, so the animation runs from shown to zero even if a
            // show animation was interrupted.
            applyVisibilityState(view, steps, false);
            
            animateVisibilityStep(ViewPropertyAnimator.animate(view), steps, false)
            .setListener(new Animator.AnimatorListener() {
            
                    @Override
                    public final void onAnimationCancel(Animator animator) {
                        try {
                            // Applying the target visibility on cancel as well as on end leaves
                            // the view in the requested state even when another animation
                            // interrupts this one.
                            view.setVisibility(visibility);
                        } catch (Exception ex) {}
                    }
    
                    @Override
                    public final void onAnimationRepeat(Animator animator) {
                    }
    
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        try {
                            view.setVisibility(visibility);
                        } catch (Exception ex) {}
                    }
                    
                    @Override
                    public final void onAnimationStart(Animator animator) {
                    }
                })
                .start();
        }
    }

    /**
     * Only the properties selected by steps are set. For example, steps 2 when showing sets scaleY
     * to 0 with pivotY 0, so the view grows down from its top edge.
     */
    private static View applyVisibilityState(final View view, final int steps, final boolean visible) {
        
        if ((steps & 1) != 0) {
            ViewHelper.setAlpha(view, visible ? 0.f : 1.f);
        }
        
        if ((steps & 2) != 0) {
            ViewHelper.setScaleY(view, visible ? 0.f : 1.f);
            ViewHelper.setPivotY(view, 0.f);
        }
        
        return view;
    }


    /**
     * Each selected property animates to 1 when showing or 0 when hiding, over the platform's
     * short animation time; both bits use the same duration.
     */
    private static ViewPropertyAnimator animateVisibilityStep(ViewPropertyAnimator builder, final int steps, final boolean visible) {

        if ((steps & 1) != 0) {
            builder.alpha(visible ? 1.f : 0.f).setDuration(
                    AppContext.context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        if ((steps & 2) != 0) {
            builder.scaleY(visible ? 1.f : 0.f).setDuration(
                    AppContext.context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        return builder;
    }
}
