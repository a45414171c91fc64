/*
 * Supplies the collection widget host with a new ExtWidgetViewsFactory, bound to the application
 * context, each time a factory is requested.
 */
package fennevio.apps.rootcallblocker.ui.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import tiny.lib.log.Logger;

public class ExtWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logger.debug("ExtWidgetService", "onGetViewFactory()");

        return new ExtWidgetViewsFactory(getApplicationContext());
    }

}
