/*
 * Sends widget refresh requests to the widget providers, with each static entry point choosing
 * which providers to touch for one kind of change. updateWidgets reaches all three providers. Only
 * updateActiveListWidgets calls refreshWidgets rather than updateWidgets on ExtWidgetProvider.
 */
package fennevio.apps.rootcallblocker.ui.appwidget;

import tiny.lib.log.Logger;
import fennevio.apps.rootcallblocker.ui.widgets.CompactWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.ExtWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.RCBWidgetProvider;

/**
 * Abstract and made up only of static methods, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class WidgetHelper {

    public static void updateWidgets() {
        Logger.debug("WidgetHelper", "updateAll()");

        RCBWidgetProvider.updateWidgets();
        CompactWidgetProvider.updateWidgets();
        ExtWidgetProvider.updateWidgets();
    }

    /**
     * CompactWidgetProvider is refreshed only by updateWidgets, not here or in onLogEntriesChanged.
     */
    public static void updateActiveListWidgets() {
        Logger.debug("WidgetHelper", "onActiveListChanged()");

        RCBWidgetProvider.updateWidgets();
        ExtWidgetProvider.refreshWidgets();
    }

    public static void onLogEntriesChanged() {
        Logger.debug("WidgetHelper", "onLogEntriesChanged()");

        RCBWidgetProvider.updateWidgets();
        ExtWidgetProvider.updateWidgets();
    }
}
