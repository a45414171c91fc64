/*
 * Marks a fragment that can be switched on and off and exposes its own underlying loader manager.
 */
package fennevio.apps.rootcallblocker.ui.base.kolhoz;

import android.support.v4.app.LoaderManager;

public interface Activatable {
    public void onActivated();

    boolean isActivated();

    LoaderManager getLoaderManagerNative();

    void onDeactivated();
}
