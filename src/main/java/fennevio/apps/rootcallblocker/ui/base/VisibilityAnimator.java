package fennevio.apps.rootcallblocker.ui.base;

import android.view.View;

import tiny.lib.misc.compat.anim.animation.Anim;
import tiny.lib.misc.compat.anim.view.ViewAnimation;
import tiny.lib.misc.compat.anim.view.ViewProps;
import tiny.lib.misc.core.AppContext;

public final class VisibilityAnimator {

    public static void animateVisibility(final View view, final int visibility, final int steps) {

        if (view.getVisibility() == visibility) {
            return;
        } else if (visibility == View.VISIBLE) {
            applyVisibilityState(view, steps, true);
            
            animateVisibilityStep(ViewAnimation.of(view), steps, true)
                .setListener(new Anim.Listener() {
                
                    @Override
                    public final void onCancel(Anim animator) {
                    }
    
                    @Override
                    public final void onRepeat(Anim animator) {
                    }
    
                    @Override
                    public final void onEnd(Anim animator) {
                    }
                    
                    @Override
                    public final void onStart(Anim animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .start();
            
        } else {
            applyVisibilityState(view, steps, false);
            
            animateVisibilityStep(ViewAnimation.of(view), steps, false)
            .setListener(new Anim.Listener() {
            
                    @Override
                    public final void onCancel(Anim animator) {
                        try {
                            view.setVisibility(visibility);
                        } catch (Exception ex) {}
                    }
    
                    @Override
                    public final void onRepeat(Anim animator) {
                    }
    
                    @Override
                    public final void onEnd(Anim animator) {
                        try {
                            view.setVisibility(visibility);
                        } catch (Exception ex) {}
                    }
                    
                    @Override
                    public final void onStart(Anim animator) {
                    }
                })
                .start();
        }
    }

    private static View applyVisibilityState(final View view, final int steps, final boolean visible) {
        
        if ((steps & 1) != 0) {
            ViewProps.setAlpha(view, visible ? 0.f : 1.f);
        }
        
        if ((steps & 2) != 0) {
            ViewProps.setScaleY(view, visible ? 0.f : 1.f);
            ViewProps.setPivotY(view, 0.f);
        }
        
        return view;
    }


    private static ViewAnimation animateVisibilityStep(ViewAnimation builder, final int steps, final boolean visible) {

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
