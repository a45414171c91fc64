/*
 * A list fragment that remembers the list's scroll position through saved instance state and
 * through explicit saveListViewPosition and restoreListViewPosition calls. It also lazily supplies
 * two handlers from BackgroundExecutor: a background handler for postBackground, released in
 * onDestroy, and a second handler that the overridden post uses.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.utils.BackgroundExecutor;

public class BaseListFragment extends ExListFragment {
    /**
     * Bundle keys holding the first visible position and that row's pixel offset.
     */
    private static final String EXTRA_VIEW_POSITION_IDX = "BaseListFragment.EXTRA_VIEW_POSITION_IDX";
    private static final String EXTRA_VIEW_POSITION_TOP = "BaseListFragment.EXTRA_VIEW_POSITION_TOP";
    /**
     * Written by onViewCreated from saved state and by saveListViewPosition; read only by
     * restoreListViewPosition.
     */
    private int mLVIndex;
    private int mLVTop;
    private Handler mBackHandler;

    private Handler mUiHandler;

    public BaseListFragment() {
        super();
    }

    public BaseListFragment(Bundle args) {
        super(args);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (savedInstanceState != null) {
            // Missing keys default to 0, which is the top of the list.
            mLVIndex = savedInstanceState.getInt(EXTRA_VIEW_POSITION_IDX, 0);
            mLVTop = savedInstanceState.getInt(EXTRA_VIEW_POSITION_TOP, 0);
        }
    }

    @Override
    public void onDestroy() {
        // The field is passed as it stands, which is null if nothing was ever posted to the
        // background handler.
        BackgroundExecutor.release(mBackHandler);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The outer try logs any failure, including one in super, and leaves outState as far
            // as it got.
            super.onSaveInstanceState(outState);

            int index = 0;
            int top = 0;
            try {
                // Example: if row 12 is the first visible row and is scrolled up by 30px, this
                // saves index 12 and top -30, and setSelectionFromTop later puts that row back at
                // the same offset.
                index = getListView().getFirstVisiblePosition();
                View lvView = getListView().getChildAt(0);
                top = (lvView != null) ? lvView.getTop() : 0;
            } catch (Exception e) {
                // If the list view is not available, falls back to the top of the list.
                index = 0;
                top = 0;
            }

            outState.putInt(EXTRA_VIEW_POSITION_IDX, index);
            outState.putInt(EXTRA_VIEW_POSITION_TOP, top);

        } catch (Exception e) {
            Logger.error("BaseListFragment: failed to save state");
        }
    }

    protected Handler getBackHandler() {
        // Double-checked creation under a lock on this fragment, so concurrent first callers share
        // one handler.
        if (mBackHandler == null) {
            synchronized (this) {
                if (mBackHandler == null) {
                    mBackHandler = BackgroundExecutor.newBackgroundHandler();
                }
            }
        }

        return mBackHandler;
    }

    protected Handler getHandler() {
        if (mUiHandler == null) {
            synchronized (this) {
                if (mUiHandler == null) {
                    mUiHandler = BackgroundExecutor.newHandler(null);
                }
            }
        }

        return mUiHandler;
    }

    protected void postBackground(Runnable r) {
        getBackHandler().post(r);
    }

    /**
     * Applies the values from the last saveListViewPosition call or the saved instance state, or
     * 0 and 0 (top of the list) if neither exists.
     */
    protected void restoreListViewPosition() {
        getListView().setSelectionFromTop(mLVIndex, mLVTop);
    }

    protected void saveListViewPosition() {
        // Stores into fields rather than a bundle, for a later restoreListViewPosition within the
        // same view lifetime.
        int index = 0;
        int top = 0;
        try {
            index = getListView().getFirstVisiblePosition();
            View lvView = getListView().getChildAt(0);
            top = (lvView != null) ? lvView.getTop() : 0;
        } catch (Exception e) {
            index = 0;
            top = 0;
        }
        mLVIndex = index;
        mLVTop = top;
    }

    @Override
    public void post(Runnable r) {
        getHandler().post(r);
    }

}
