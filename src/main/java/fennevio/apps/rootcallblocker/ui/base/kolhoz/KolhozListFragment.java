package fennevio.apps.rootcallblocker.ui.base.kolhoz;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ExListFragment;

/**
 * List fragment that starts its loaders only while it is activated.
 * You need to override protected boolean usingActivation() without calling superclass implementation and
 * return true to activate kolhoz logic.
 */
public class KolhozListFragment extends ExListFragment implements Activatable {
    // in order to make this for LoaderManager customization we need isActivated flag;
    private boolean mActivated = false;
    /**
     * Set when activation was requested before the fragment was added. onAttach, onStart and
     * onResume then retry activation, and onDeactivated clears the flag.
     */
    private boolean mPendingActivationExists = false;
    private static final String TAG = "KolhozListFragment";

    public KolhozListFragment(Bundle initialArgs) {
        super(initialArgs);
    }

    public KolhozListFragment() {
    }

    protected boolean usingActivation() {
        return false;
    }

    // Starts the registered loaders, or marks the activation as pending while the fragment is not attached.
    protected void callActivate() {
        // Loaders start only when usingActivation() is true and an activity is attached. Otherwise
        // the activation stays pending.
        if (usingActivation() && this.isAdded() && getActivity() != null) {
            mPendingActivationExists = false;
            if (usingActivation() && getActivity() != null) {
                for (LoaderInfo lInf : managerWrapper.loaders.values()) {
                    // Replays each remembered loader on the native manager and stores the loader
                    // it returns. A restart requested while deactivated is replayed as a restart.
                    if (lInf.restart) {
                        lInf.restart = false;
                        lInf.loader = getLoaderManagerNative().restartLoader(lInf.id, lInf.args, lInf.callbacks);
                    } else {
                        lInf.loader = getLoaderManagerNative().initLoader(lInf.id, lInf.args, lInf.callbacks);
                    }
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
        // Checked before super.onResume() so that deferred loaders are started first.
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
        mActivated = false;
        // Only clears the flags. Loaders already started keep running.
        mPendingActivationExists = false;
    }

    @Override
    public boolean isActivated() {
        return mActivated;

    }

    @Override
    public LoaderManager getLoaderManager() {
        // The deferring wrapper is handed out only when activation is in use.
        if (usingActivation()) {
            return managerWrapper;
        }
        return getLoaderManagerNative();
    }


    final LoaderManagerWrapper managerWrapper = new LoaderManagerWrapper(this);

    @Override
    public LoaderManager getLoaderManagerNative() {
        return super.getLoaderManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(this.getClass().getSimpleName(), "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Remembers requested loaders and starts them on the native loader manager only while the fragment is activated.
     */
    public static final class LoaderManagerWrapper extends LoaderManager {
        final Activatable fragment;
        /**
         * Keyed by loader id. A second initLoader with the same id replaces the earlier entry.
         */
        ConcurrentHashMap<Integer, LoaderInfo> loaders = new ConcurrentHashMap<Integer, KolhozListFragment.LoaderInfo>();

        public LoaderManagerWrapper(Activatable fragment) {
            this.fragment = fragment;
        }

        @Override
        public final <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
            Logger.debug("LoaderManagerWrapper", "initLoader()");
            // While the fragment is not activated this returns null, so callers must accept a null
            // loader. The entry is still stored and started later by callActivate().
            Loader<D> loader = fragment.isActivated() ? fragment.getLoaderManagerNative().initLoader(id, args, callback) : null;
            LoaderInfo lInf = new LoaderInfo(id, args, callback);
            lInf.loader = loader;
            loaders.put(id, lInf);
            return lInf.loader;
        }

        @Override
        public final <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
            Logger.debug("LoaderManagerWrapper", "restartLoader()");
            // The stored args and callback are replaced, so a later activation replays these.
            LoaderInfo old = loaders.get(id);
            LoaderInfo lInf = new LoaderInfo(id, args, callback);
            if (fragment.isActivated()) {
                lInf.loader = fragment.getLoaderManagerNative().restartLoader(id, args, callback);
            } else {
                lInf.loader = old != null ? old.loader : null;
                lInf.restart = true;
            }
            loaders.put(id, lInf);
            // When not activated, the previously stored loader is returned.
            return lInf.loader;
        }

        @Override
        public final void destroyLoader(int id) {
            Logger.debug("LoaderManagerWrapper", "destroyLoader()");
            // The entry is removed from the loaders map, so the next activation does not start this id.
            loaders.remove(id);
            fragment.getLoaderManagerNative().destroyLoader(id);
        }

        @Override
        public final <D> Loader<D> getLoader(int id) {
            // Looks only at the native manager, so a loader deferred until activation is not found
            // here.
            return fragment.getLoaderManagerNative().getLoader(id);
        }

        @Override
        public final void markForRedelivery() {
            fragment.getLoaderManagerNative().markForRedelivery();
        }

        @Override
        public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }

    /**
     * Keeps what is needed to replay initLoader once the fragment is activated.
     */
    static final class LoaderInfo {
        final Bundle args;
        LoaderManager.LoaderCallbacks callbacks;
        Loader loader;
        int id;
        boolean restart;

        LoaderInfo(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
            this.id = id;
            this.args = args;
            this.callbacks = callbacks;
        }
    }
}
