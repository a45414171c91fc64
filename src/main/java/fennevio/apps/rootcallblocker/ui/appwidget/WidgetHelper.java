package fennevio.apps.rootcallblocker.ui.appwidget;

import tiny.lib.log.Logger;
import fennevio.apps.rootcallblocker.ui.widgets.CompactWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.ExtWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.RCBWidgetProvider;

/**
 * Sends refresh requests to the widget providers, touching only those whose content depends on the
 * event.
 */
public abstract class WidgetHelper {

    public static void updateAll() {
        Logger.debug("WidgetHelper", "updateAll()");

        RCBWidgetProvider.updateWidgets();
        CompactWidgetProvider.updateWidgets();
        ExtWidgetProvider.updateWidgets();
    }

    /**
     * CompactWidgetProvider is refreshed only by updateAll, not here or in onLogEntriesChanged.
     */
    public static void onActiveListChanged() {
        Logger.debug("WidgetHelper", "onActiveListChanged()");

        RCBWidgetProvider.updateWidgets();
        ExtWidgetProvider.updateActiveList();
    }

    public static void onLogEntriesChanged() {
        Logger.debug("WidgetHelper", "onLogEntriesChanged()");

        RCBWidgetProvider.updateWidgets();
        ExtWidgetProvider.updateWidgets();
    }
}
