/*
 * Builds the standard home-screen widget, which shows either a no-root prompt or the active list
 * name with counts of new log events. onUpdate and the background updateWidgets both lead to
 * updateWidget. Because nothing in the view depends on the widget id, one RemoteViews is built and
 * pushed to every id at once. The tap action, logo visibility and background color come from
 * AppConfig.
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

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntryTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;

public class RCBWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Turns the widget's manifest component on or off. DONT_KILL_APP keeps the process running,
     * and AppContext.context must already be set.
     */
    public static void setEnabled(boolean enabled) {
        ComponentName widgetName = new ComponentName(AppContext.context, RCBWidgetProvider.class);
        AppContext.context.getPackageManager().setComponentEnabledSetting(
                widgetName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int... appWidgetIds) {
        try {
            if (appWidgetManager == null)
                appWidgetManager = AppWidgetManager.getInstance(context);

            assert appWidgetManager != null;

            // A null or empty id list means every placed instance of this provider.
            if (appWidgetIds == null || appWidgetIds.length == 0)
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RCBWidgetProvider.class));

            // One view tree is shared by all ids, since no content depends on the id.
            RemoteViews views = new RemoteViews(context.getPackageName(), AppResources.layout.standard_widget_layout);

            PendingIntent settings;
            // While root mode is on but root has not been requested, the widget shows the no-root
            // title and a tap starts the no-root service action. Otherwise it shows the list and
            // counts, and a tap opens WidgetDialog.
            if (AppConfig.isRootMode() && !AppConfig.isRootRequested()) {
                views.setTextViewText(AppResources.id.tvActiveList, context.getString(AppResources.string.persist_notif_no_root_title));

                final Intent intent = PhoneManager.createIntent("PROCESS_PERSIST_NOTIFICATION_NO_ROOT");
                // Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching PendingIntent
                // take this intent's extras.
                settings = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // New blocked calls (type 0) and messages (types 1 and 2). Values of 1000 or more
                // show as the more_then_1000 string.
                int blocked = LogEntryTable.countNewByType(new int[]{0});
                int allow = LogEntryTable.countNewByType(new int[]{1, 2});

                String listName;
                if (AppConfig.isDaemonServiceEnabled()) {
                    int listId = AppConfig.getActiveListId();
                    // If this lookup throws, the catch below logs the error and no widget is
                    // updated.
                    listName = DataFactory.Holder.instance.entryLists.getById(listId).listName;
                } else {
                    listName = context.getString(AppResources.string.service_disabled);
                }

                views.setTextViewText(AppResources.id.tvActiveList, listName);
                // For example, blocked=12 and allow=1000 fill widget_event_counts with "12" and
                // the more_then_1000 string.
                views.setTextViewText(AppResources.id.tvEventCount,
                        context.getString(AppResources.string.widget_event_counts,
                                (blocked < 1000) ? String.valueOf(blocked) : context.getString(AppResources.string.more_then_1000),
                                (allow < 1000) ? String.valueOf(allow) : context.getString(AppResources.string.more_then_1000))
                );

                settings = PendingIntent.getActivity(context, 0, WidgetDialog.createIntent(), PendingIntent.FLAG_IMMUTABLE);
            }

            views.setOnClickPendingIntent(AppResources.id.widget, settings);

            // The logo is hidden with GONE rather than INVISIBLE, so it takes no space when
            // disabled.
            views.setInt(AppResources.id.logo, "setVisibility", AppConfig.isWidgetLogoEnabled() ? View.VISIBLE : View.GONE);
            views.setInt(AppResources.id.content, "setBackgroundColor", AppConfig.getWidgetBackgroundColor());

            // A single call updates every id in the array.
            appWidgetManager.updateAppWidget(appWidgetIds, views);

        } catch (Exception e) {
            Logger.error("RCBWidgetProvider", "updateWidget()", e);
        }
    }

    public static void updateWidgets() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null manager and no ids make updateWidget fetch the manager and update every
                // instance.
                updateWidget(AppContext.context, null);
            }
        });

    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
    }

}
