/*
 * Builds the extended home-screen widget, which shows a header with the active block list or a
 * no-root prompt, counts of new log events, and a scrolling list of events. onUpdate,
 * updateWidgets and refreshWidgets all funnel into updateWidget, which builds one RemoteViews per
 * widget id. It reads state from AppConfig, LogEntryTable and the entry lists. The rows come from
 * ExtWidgetService through a remote adapter, and row taps are routed through one shared
 * PendingIntent template that opens SpecificLogActivity. A full update replaces the whole widget,
 * while a refresh only patches the header.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntryTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.SpecificLogActivity;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.ui.appwidget.ExtWidgetService;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;

public class ExtWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context, appWidgetManager, true, appWidgetIds);
    }

    /**
     * Turns the widget's manifest component on or off so that launchers offer or hide it.
     * DONT_KILL_APP keeps the running process alive. It relies on AppContext.context, so it must
     * be called after that context is set.
     */
    public static void setEnabled(boolean enabled) {
        ComponentName widgetName = new ComponentName(AppContext.context, ExtWidgetProvider.class);
        AppContext.context.getPackageManager().setComponentEnabledSetting(
                widgetName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void updateWidgets(Context context, int... appWidgetIds) {
        updateWidget(context, null, true, appWidgetIds);
    }

    /**
     * With updateEvents false, only the header and its tap action are rebuilt and sent as a
     * partial update. Any exception is logged and ends the loop, so widgets after the failing id
     * keep their old content.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, boolean updateEvents, int... appWidgetIds) {
        try {
            if (appWidgetManager == null)
                appWidgetManager = AppWidgetManager.getInstance(context);

            assert appWidgetManager != null;

            // A null or empty id list means every placed instance of this provider.
            if (appWidgetIds == null || appWidgetIds.length == 0)
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ExtWidgetProvider.class));

            for (int curid : appWidgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), AppResources.layout.extended_widget_layout);

                PendingIntent settings;
                // While root mode is on but root has not been requested, the header shows the
                // no-root title and a tap starts the no-root service action. Otherwise it shows
                // the active list name, or service_disabled when the daemon is off, and a tap
                // opens WidgetDialog.
                if (AppConfig.isRootMode() && !AppConfig.isRootRequested()) {
                    views.setTextViewText(AppResources.id.tvActiveList, context.getString(AppResources.string.persist_notif_no_root_title));
                    settings = createNoRootIntent(context);
                } else {
                    views.setTextViewText(AppResources.id.tvActiveList, (AppConfig.isDaemonServiceEnabled()) ? getListName(AppConfig.getActiveListId()) : context.getString(AppResources.string.service_disabled));
                    settings = createDialogIntent(context);
                }

                views.setOnClickPendingIntent(AppResources.id.header, settings);
                views.setInt(AppResources.id.header, "setBackgroundColor", AppConfig.getWidgetBackgroundColor());

                if (updateEvents) {
                    // New blocked calls (type 0), and messages (types 1 and 2 together).
                    int blocked = LogEntryTable.countNewByType(new int[]{0});
                    int allow = LogEntryTable.countNewByType(new int[]{1, 2});
                    views.setTextViewText(AppResources.id.tvEventCount, buildEventCountText(context, blocked, allow));

                    Intent intent = new Intent(context, ExtWidgetService.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, curid);

                    // Intent.filterEquals ignores extras, so the intent's own URI is written into
                    // its data to make it distinct for each widget id. Without it, the system
                    // could serve one adapter to every widget.
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                    views.setRemoteAdapter(AppResources.id.list, intent);
                    views.setEmptyView(AppResources.id.list, AppResources.id.empty_view);

                    final Intent eventIntent = new Intent(context, SpecificLogActivity.class);
                    // This is the template for list row clicks; it is mutable so the rows'
                    // fill-in intents reach it. Request code 0 with FLAG_UPDATE_CURRENT means all
                    // widgets share one PendingIntent.
                    PendingIntent eventPendingIntent = PendingIntent.getActivity(context, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    views.setPendingIntentTemplate(AppResources.id.list, eventPendingIntent);

                    // Makes the adapter reload its rows now, not only the first time the adapter
                    // is bound.
                    appWidgetManager.notifyAppWidgetViewDataChanged(curid, AppResources.id.list);
                }

                // A full update replaces all views. A partial update merges only the header
                // actions set above, which keeps the earlier counts and list.
                if (updateEvents)
                    appWidgetManager.updateAppWidget(curid, views);
                else
                    appWidgetManager.partiallyUpdateAppWidget(curid, views);

            }

        } catch (Exception e) {
            Logger.error("ExtWidgetProvider", "updateWidget()", e);
        }
    }

    /**
     * Each count below 1000 is shown as a number, and anything from 1000 up becomes the
     * more_then_1000 string. For example, blocked=5 and allow=1200 fill widget_event_counts with
     * "5" and that string.
     */
    private static String buildEventCountText(Context context, int blocked, int allow) {
        return context.getString(AppResources.string.widget_event_counts,
                (blocked < 1000) ? String.valueOf(blocked) : context.getString(AppResources.string.more_then_1000),
                (allow < 1000) ? String.valueOf(allow) : context.getString(AppResources.string.more_then_1000));
    }

    /**
     * Runs a full update of every instance, including counts and the list, off the caller's
     * thread.
     */
    public static void updateWidgets() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateWidgets(AppContext.context);
            }
        });

    }

    /**
     * Runs a header-only partial update of every instance off the caller's thread. Event counts
     * and rows are left as they were.
     */
    public static void refreshWidgets() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateWidget(AppContext.context, null, false);
            }
        });

    }

    private static String getListName(int rowID) {
        // Any exception from this lookup ends up in the catch of updateWidget.
        return DataFactory.Holder.instance.entryLists.getById(rowID).listName;
    }

    /**
     * Request code 0 and FLAG_IMMUTABLE give one fixed activity PendingIntent for every widget.
     */
    private static PendingIntent createDialogIntent(Context context) {
        Intent myIntent = WidgetDialog.createIntent();
        return PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FLAG_UPDATE_CURRENT makes an existing matching service PendingIntent take this intent's
     * extras.
     */
    private static PendingIntent createNoRootIntent(Context context) {
        Intent myIntent = PhoneManager.createIntent("PROCESS_PERSIST_NOTIFICATION_NO_ROOT");
        return PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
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
