/*
 * Delays a fragment's loaders until activation. With usingActivation overridden to return true,
 * getLoaderManager returns a KolhozListFragment.LoaderManagerWrapper that remembers each requested
 * loader. Once the fragment is added and has an activity, callActivate starts every remembered
 * loader with initLoader on the native manager. An activation that cannot run yet sets a pending
 * flag. onAttach, onStart and onResume check that flag together with the activated flag before
 * they retry.
 */
package fennevio.apps.rootcallblocker.ui.base.kolhoz;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ExFragment;

/**
 * Preference fragment that starts its loaders only while it is activated.
 * You need to override protected boolean usingActivation() without calling superclass implementation and
 * return true to activate kolhoz logic.
 */
public class KolhozPreferenceFragment extends ExFragment implements Activatable {


    public KolhozPreferenceFragment(Bundle initialArgs) {
        super(initialArgs);
    }

    public KolhozPreferenceFragment() {
    }

    private boolean mActivated = false;
    /**
     * Set when callActivate could not run yet; reset after the loaders start or by onDeactivated.
     */
    private boolean mPendingActivationExists = false;
    private static final String TAG = "KolhozListFragment";

    /**
     * Returning false keeps the native loader manager in use and leaves activation as a flag
     * change only.
     */
    protected boolean usingActivation() {
        return false;
    }

    // Starts the registered loaders, or marks the activation as pending while the fragment is not attached.
    protected void callActivate() {
        if (usingActivation() && this.isAdded() && getActivity() != null) {
            mPendingActivationExists = false;
            if (usingActivation() && getActivity() != null) {
                // The map is filled by the wrapper's initLoader calls made while the fragment was
                // not activated.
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
        // Clearing the pending flag stops a later onAttach, onStart or onResume from starting
        // loaders.
        mActivated = false;
        mPendingActivationExists = false;
    }

    @Override
    public boolean isActivated() {
        return mActivated;

    }

    @Override
    public LoaderManager getLoaderManager() {
        // The wrapper records loaders for later, so callers must accept a null loader before
        // activation.
        if (usingActivation()) {
            return managerWrapper;
        }
        return getLoaderManagerNative();
    }


    /**
     * The wrapper's loader map is what callActivate walks when the fragment is activated.
     */
    final KolhozListFragment.LoaderManagerWrapper managerWrapper = new KolhozListFragment.LoaderManagerWrapper(this);

    @Override
    public LoaderManager getLoaderManagerNative() {
        // Bypasses the overridden getLoaderManager so the real manager is never confused with the
        // wrapper.
        return super.getLoaderManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(this.getClass().getSimpleName(), "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

}
