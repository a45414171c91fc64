/*
 * Home-screen widget provider that shows whether the daemon service is enabled and sends taps to a
 * service intent. Both onUpdate and updateWidgets go through updateWidget. updateWidget builds one
 * RemoteViews from AppConfig state and pushes it to the given ids, or to every placed instance
 * when no ids are given. updateWidgets runs that work on the background executor. setEnabled
 * switches the provider component on or off in the package manager, and exceptions during an
 * update are logged rather than thrown.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;

public class CompactWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Refreshes exactly the ids the system asked to update.
        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Accepts a null manager or no ids. Either one is filled in from the context, so callers can
     * pass only a context.
     */
    public static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int... appWidgetIds) {
        try {
            final AppWidgetManager awMan = appWidgetManager != null ? appWidgetManager : AppWidgetManager.getInstance(context);
            assert awMan != null;

            // For example, updateWidgets passes no ids, so every placed instance of this provider
            // is refreshed.
            final int[] widgetIds = (appWidgetIds == null || appWidgetIds.length == 0) ? awMan.getAppWidgetIds(new ComponentName(context, CompactWidgetProvider.class)) : appWidgetIds;

            final String packageName = context.getPackageName();
            // A single RemoteViews is applied to all ids, so every instance shows the same state
            // and style.
            final RemoteViews updateViews = new RemoteViews(packageName, R.layout.compact_widget_layout);

            // Tapping the widget starts a service with this action-named intent built by
            // PhoneManager.
            final Intent intent = PhoneManager.createIntent("PROCESS_COMPACT_WIDGET_CLICK");
            // Request code 0 and only the immutability flag (required from API 31), so an equal
            // intent keeps resolving to the same PendingIntent on every update.
            final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Both the state and the style are read fresh on each update, so a config change shows
            // up only after the next updateWidget call.
            final boolean isEnabled = AppConfig.isDaemonServiceEnabled();
            final int widgetStyle = AppConfig.getCompactWidgetStyle();

            // Style 1 hides the indicators and shows the state through the background color
            if (widgetStyle != 1) {
                updateViews.setInt(R.id.indicatorOn, "setVisibility", isEnabled ? View.VISIBLE : View.GONE);
                updateViews.setInt(R.id.indicatorOff, "setVisibility", isEnabled ? View.GONE : View.VISIBLE);
                updateViews.setInt(R.id.content, "setBackgroundColor", AppContext.context.getResources().getColor(R.color.transparent));
            } else {
                updateViews.setInt(R.id.indicatorOn, "setVisibility", View.GONE);
                updateViews.setInt(R.id.indicatorOff, "setVisibility", View.GONE);
                // In style 1 an enabled daemon shows the configured widget background color, and a
                // disabled one shows the alert color.
                updateViews.setInt(R.id.content, "setBackgroundColor", isEnabled ? AppConfig.getWidgetBackgroundColor() : AppContext.context.getResources().getColor(R.color.compact_widget_alert_bg));
            }

            // Pushes the views to all chosen ids in one call.
            awMan.updateAppWidget(widgetIds, updateViews);
        } catch (final Exception e) {
            Logger.error("CompactWidgetProvider", "updateWidget()", e, new Object[0]);
        }
    }

    /**
     * Uses a null manager and no ids, so updateWidget looks up the manager and every instance
     * itself.
     */
    public static void updateWidgets() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateWidget(AppContext.context, null);
            }
        });
    }

    public static void setEnabled(final boolean isEnabled) {
        final PackageManager packageManager = AppContext.context.getPackageManager();
        // DONT_KILL_APP keeps the app process alive while the component state changes.
        packageManager.setComponentEnabledSetting(new ComponentName(AppContext.context, CompactWidgetProvider.class), isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
