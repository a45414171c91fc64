/*
 * A list fragment with a normal mode and a multi-select mode. A long press enters multi-select,
 * and the fragment then fades a separately built selection action bar in over the main action bar;
 * leaving the mode fades them back. The selection bar is created by initActionBar, which runs from
 * onViewCreated unless the activity is a UiMarker, in which case it runs only when
 * initActionBar(bar, container) is called. setSelectedCount, clearSelection, selectItem, showMSBar
 * and hideMSBar all use that bar, so it must exist before any of them is called. Subclasses supply
 * the adapter holding the checked state and react to selections through onSelectItems.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.ActionBarHost;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.UiMarker;
import fennevio.apps.rootcallblocker.ui.base.kolhoz.KolhozListFragment;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.menu.MenuItemViewCallbacks;
import tiny.lib.ui.widget.ExActionBar;

public abstract class ExMultiSelectFragment extends KolhozListFragment implements AdapterView.OnItemLongClickListener, ActionBarHost, MenuItemViewCallbacks {
    public static enum SelectionMode {
        Normal, MultiSelect;
    }

    private static final String TAG = "ExMultiSelectFragment";

    /**
     * Starts in Normal. setMode and restoreActionBarDefault are the only writers.
     */
    private SelectionMode mMode = SelectionMode.Normal;
    /**
     * Built in initActionBar; removed from its container and nulled in restoreActionBarDefault.
     */
    private ExActionBar selActionBar;
    /**
     * Loaded lazily and shared by showMSBar and hideMSBar, which swap which bar each animation is
     * attached to.
     */
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    @ViewId(id = "R.id.actionBar")
    protected ExActionBar actionBar;

    @ViewId(id = "R.id.actionBarsContainer")
    private ViewGroup actionBarsContainer;

    public ExMultiSelectFragment() {
        super();
    }

    public ExMultiSelectFragment(Bundle args) {
        super(args);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // For UiMarker hosts the selection bar is built only when initActionBar(bar, container) is
        // called.
        if (!(getActivity() instanceof UiMarker)) {
            initActionBar();
        }

        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void initActionBar(ExActionBar bar, ViewGroup container) {
        // Adopts the host's bar and container before building the selection bar, which
        // initActionBar adds to that container.
        actionBar = bar;
        actionBarsContainer = container;

        initActionBar();
    }

    @Override
    public void restoreActionBarDefault() {
        try {
            // Sets the mode directly rather than through setMode, so there is no haptic feedback
            // and no fade.
            mMode = SelectionMode.Normal;

            getListView().clearChoices();
            getAdapter().clearChecked();

            if (actionBarsContainer != null && selActionBar != null) {
                actionBarsContainer.removeView(selActionBar);
                selActionBar = null;
            }

            if (actionBar != null) {

                // A zero-duration 1-to-1 alpha animation replaces any fade still running, leaving
                // the main bar fully opaque at once.
                AlphaAnimation a = new AlphaAnimation(1, 1);
                a.setDuration(0);

                actionBar.startAnimation(a);
                actionBar.setMenu(AppResources.MenuRes.empty_menu);

                actionBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.errorFormat(TAG, "restoreActionBarDefault()", e);
        }
    }

    protected abstract FilterableListAdapter<?> getAdapter();

    public ExMultiSelectFragment.SelectionMode getMode() {
        return mMode;
    }

    public void setMode(ExMultiSelectFragment.SelectionMode mode) {
        setMode(mode, true);
    }

    protected void setSelectedCount(int count) {
        selActionBar.setIconText(getString(AppResources.StringIds.formatSelected, count));
    }

    protected void setSelectedCount(String count) {
        selActionBar.setIconText(getString(AppResources.StringIds.formatSelected, count));
    }

    public void setMode(ExMultiSelectFragment.SelectionMode mode, boolean vibr) {
        // Returning early on the same mode keeps repeated long presses from replaying the fade.
        if (mode == mMode)
            return;

        mMode = mode;

        // vibr applies only when returning to Normal; entering multi-select never vibrates here.
        if (mMode == SelectionMode.Normal) {
            getListView().clearChoices();
            getAdapter().clearChecked();

            hideMSBar();

            if (vibr)
                getListView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // Posted to the list's queue so the rows redraw after their checked state has been
            // cleared.
            getListView().post(new Runnable() {
                @Override
                public final void run() {
                    getListView().invalidateViews();
                }
            });

        } else if (mMode == SelectionMode.MultiSelect) {
            showMSBar();
        }

    }

    @Override
    public void onClick(MenuItem item) {
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // In Normal mode a click does nothing here; in multi-select it toggles the row's checked
        // state.
        if (mMode == SelectionMode.MultiSelect) {
            selectItem(position, !getAdapter().isChecked(position));
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Enters multi-select and then checks the pressed row. Returning true consumes the press
        // so no click follows.
        setMode(SelectionMode.MultiSelect);
        selectItem(position, true);

        return true;
    }

    protected void clearSelection() {
        getListView().clearChoices();
        getAdapter().clearChecked();
        // Shows the count after clearing, but the mode stays MultiSelect, unlike when selectItem
        // unchecks the last row.
        selActionBar.setIconText(getString(AppResources.StringIds.formatSelected, getAdapter().getCheckedCount()));
    }

    protected ExActionBar getMSActionBar() {
        return selActionBar;
    }

    @TargetApi(8)
    protected void hideMSBar() {
        // Animation.cancel needs API 8; on older versions the animation is only reset.
        if (Build.VERSION.SDK_INT >= 8) {
            getFadeOutAnimation().cancel();
        }
        getFadeOutAnimation().reset();
        selActionBar.clearAnimation();
        // The selection bar fades out and the main bar fades in; the listener hides the selection
        // bar once the fade ends.
        selActionBar.setAnimation(getFadeOutAnimation());

        actionBar.clearAnimation();
        actionBar.setAnimation(getFadeInAnimation());

        getFadeOutAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                try {
                    selActionBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });

        // Drops the listener set by showMSBar, which would otherwise hide the main bar when this
        // fade-in ends.
        getFadeInAnimation().setAnimationListener(null);

        // The main bar is made visible before the fade starts so that the fade-in is seen.
        actionBar.setVisibility(View.VISIBLE);

        getFadeOutAnimation().startNow();
        getFadeInAnimation().startNow();

    }

    protected void initActionBar() {
        // Built in code with the actionBarStyle attribute and kept hidden until multi-select
        // starts.
        selActionBar = new ExActionBar(actionBarsContainer.getContext(), null, AppResources.AttrRes.actionBarStyle);

        selActionBar.setVisibility(View.GONE);
        actionBarsContainer.addView(selActionBar,
                tiny.lib.misc.view.LayoutParamsBuilder.of(tiny.lib.misc.view.LayoutParamsBuilder.DEFAULT_WIDTH,
                        tiny.lib.misc.view.LayoutParamsBuilder.DEFAULT_HEIGHT).params);

        selActionBar.setOnActionClickListener(this);
        selActionBar.setTitleVisible(false);
        selActionBar.setIconClickable(true);
        selActionBar.setIcon(AppResources.DrawableRes.ic_action_navigation_accept_holo_dark);
        selActionBar.setIconText("");

        selActionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // A click on the selection bar's icon leaves multi-select with haptic feedback.
                setMode(SelectionMode.Normal);
            }
        });

        actionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                try {
                    // Toggles the menu when hosted by RcbMainActivity and finishes any other
                    // activity. If no activity is attached, the exception is caught and logged.
                    Activity act = getActivity();
                    if (act instanceof RcbMainActivity) {
                        ((RcbMainActivity) act).menu.toggle();
                    } else {
                        act.finish();
                    }
                } catch (Exception e) {
                    Logger.errorFormat(TAG, "onClick()", e);
                }
            }
        });

        // Hook for subclasses to set up both bars, for example their menus, once both exist.
        onInitActionBar(actionBar, selActionBar);
    }

    protected void onInitActionBar(ExActionBar mainActionBar, ExActionBar selActionBar) {
    }

    /**
     * Called only while at least one item is still checked.
     */
    protected abstract void onSelectItems(final int idx, final boolean checked);

    protected void selectItem(final int idx, final boolean checked) {
        getAdapter().setChecked(idx, checked);
        selActionBar.setIconText(getString(AppResources.StringIds.formatSelected, getAdapter().getCheckedCount()));

        // Example: with one item checked, unchecking it drops the count to 0, so the mode returns
        // to Normal and onSelectItems is not called.
        if (getAdapter().getCheckedCount() > 0) {
            onSelectItems(idx, checked);
        } else {
            setMode(SelectionMode.Normal);
        }
    }

    @TargetApi(8)
    protected void showMSBar() {
        // Without an adapter nothing is shown, although setMode has already switched mMode to
        // MultiSelect.
        if (getAdapter() != null) {
            selActionBar.setIconText(getString(AppResources.StringIds.formatSelected, getAdapter().getCheckedCount()));

            if (Build.VERSION.SDK_INT >= 8) {
                getFadeInAnimation().cancel();

            }
            getFadeInAnimation().reset();
            selActionBar.clearAnimation();
            selActionBar.setAnimation(getFadeInAnimation());

            actionBar.clearAnimation();
            actionBar.setAnimation(getFadeOutAnimation());

            // Shows the selection bar when the fade starts and hides the main bar when it ends.
            getFadeInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                    selActionBar.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    try {
                        selActionBar.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            });

            // Made visible right away, before the listener's start callback runs.
            selActionBar.setVisibility(View.VISIBLE);
            // Drops the listener set by hideMSBar, which would otherwise hide the selection bar
            // when this fade-out ends.
            getFadeOutAnimation().setAnimationListener(null);

            getFadeInAnimation().startNow();
            getFadeOutAnimation().startNow();
        }
    }

    private Animation getFadeInAnimation() {
        if (mFadeInAnimation != null)
            return mFadeInAnimation;

        // Loaded once with the activity as context and cached for later calls.
        return (mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), AppResources.AnimRes.fade_in));
    }

    private Animation getFadeOutAnimation() {
        if (mFadeOutAnimation != null)
            return mFadeOutAnimation;

        return (mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), AppResources.AnimRes.fade_out));
    }

}
