/*
 * Holds back a fragment's loaders until it is activated. When a subclass returns true from
 * usingActivation, getLoaderManager hands out a wrapper that records each loader request, and
 * onActivated replays the recorded loaders on the fragment's real manager. An activation that
 * arrives while the fragment is not added or has no activity is marked pending. onAttach, onStart
 * and onResume retry it while the fragment is still activated.
 */
package fennevio.apps.rootcallblocker.ui.base.kolhoz;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ExFragment;

/**
 * Fragment that starts its loaders only while it is activated.
 * You need to override protected boolean usingActivation() without calling superclass implementation and
 * return true to activate kolhoz logic.
 */
public class KolhozFragment extends ExFragment implements Activatable {

    public KolhozFragment(Bundle initialArgs) {
        super(initialArgs);
    }

    public KolhozFragment() {
    }

    // in order to make this for LoaderManager customization we need isActivated flag;
    private boolean mActivated = false;
    /**
     * True when activation was requested before loaders could start; cleared once they start or on
     * deactivation.
     */
    private boolean mPendingActivationExists = false;
    private static final String TAG = "KolhozListFragment";

    /**
     * With the default false, getLoaderManager returns the native manager and callActivate only
     * sets the pending flag.
     */
    protected boolean usingActivation() {
        return false;
    }

    // Starts the registered loaders, or marks the activation as pending while the fragment is not attached.
    protected void callActivate() {
        if (usingActivation() && this.isAdded() && getActivity() != null) {
            mPendingActivationExists = false;
            if (usingActivation() && getActivity() != null) {
                // Every recorded loader goes through initLoader, and the loader it returns
                // replaces the stored one.
                for (KolhozListFragment.LoaderInfo lInf : managerWrapper.loaders.values()) {
                    lInf.loader = getLoaderManagerNative().initLoader(lInf.id, lInf.args, lInf.callbacks);
                }
            }
        } else {
            mPendingActivationExists = true;
        }
    }

    @Override
    public void onActivated() {
        Logger.debug(this.getClass().getSimpleName(), "onActivated()");
        mActivated = true;
        callActivate();
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug(this.getClass().getSimpleName(), "onAttach()");
        super.onAttach(activity);
        if (mPendingActivationExists && isActivated()) {
            callActivate();
        }
    }

    @Override
    public void onResume() {
        Logger.debug(this.getClass().getSimpleName(), "onResume()");
        if (mPendingActivationExists && isActivated()) {
            callActivate();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPendingActivationExists && isActivated()) {
            callActivate();
        }
    }

    @Override
    public void onDeactivated() {
        Logger.debug(this.getClass().getSimpleName(), "onDeactivated()");
        // Only the flags change here; no loader is destroyed or stopped.
        mActivated = false;
        mPendingActivationExists = false;
    }

    @Override
    public boolean isActivated() {
        return mActivated;

    }

    @Override
    public LoaderManager getLoaderManager() {
        // Subclasses that use activation get the wrapper, whose initLoader returns null until the
        // fragment is activated.
        if (usingActivation()) {
            return managerWrapper;
        }
        return getLoaderManagerNative();
    }


    final KolhozListFragment.LoaderManagerWrapper managerWrapper = new KolhozListFragment.LoaderManagerWrapper(this);

    @Override
    public LoaderManager getLoaderManagerNative() {
        // Calls the superclass directly, so the wrapper and callActivate reach the real manager
        // rather than the wrapper itself.
        return super.getLoaderManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(this.getClass().getSimpleName(), "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

}
