/*
 * Feeds rows to a collection widget from a grouped query over log entries, with one row per
 * groupKey and the newest group first. A DataSource cursor is opened lazily by getItems on first
 * use, replaced by updateData on each onDataSetChanged, and closed in onDestroy. getViewAt turns
 * each row into a RemoteViews holding a name or number, a count, a relative time, a call or
 * message icon and a click fill-in intent for SpecificLogActivity. A number-to-name cache avoids
 * asking each entry for its group name again. On any failure the row is replaced by a shared error
 * view.
 */
package fennevio.apps.rootcallblocker.ui.appwidget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.SpecificLogActivity;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import java.util.HashMap;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.cursor.DataSource;

public final class ExtWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    /**
     * Null until the first getItems or onDataSetChanged, and again after onDestroy; stays null if
     * the query throws.
     */
    private DataSource<LogEntry> items = null;
    private RemoteViews hintView;
    private RemoteViews errorView;

    /**
     * Maps a raw number to its group name; an empty string records that the entry had no group
     * name. Entries are kept for the factory's lifetime and updateData does not clear them.
     */
    private HashMap<String, String> nameCache;

    public ExtWidgetViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        // Reports 0 rows when no data could be loaded, so the widget shows an empty list rather
        // than failing.
        return (getItems() != null) ? getItems().size() : 0;
    }

    private DataSource<LogEntry> getItems() {
        // Lazy load: the first call after construction or onDestroy runs the query synchronously
        // on the caller's thread.
        if (items == null) {
            Logger.debug("ExtWidgetViewsFactory", "getItems(): mItems = null, updating");
            updateData();
            Logger.debugFormat("ExtWidgetViewsFactory", "getItems(): update %s", items == null ? "failed" : "successful");
        }
        return items;
    }

    private HashMap<String, String> getNameCache() {
        if (nameCache == null) {
            nameCache = new HashMap<String, String>();
        }
        return nameCache;
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        RemoteViews ret = null;
        try {
            // If the query failed, getItems returns null and the resulting exception lands in the
            // catch below, yielding the error row.
            LogEntry callInfo = getItems().get(position);

            ret = new RemoteViews(context.getPackageName(), AppResources.LayoutRes.remote_log_entry_item);

            String name = getNameCache().get(callInfo.number);

            // A cached value of "" means the number has no name, so the formatted number moves
            // into the name slot and the number slot is blanked.
            if (name != null) {
                if (!name.isEmpty()) {
                    ret.setTextViewText(AppResources.IdRes.tvName, name);
                    ret.setTextViewText(AppResources.IdRes.tvNumber, AppUtils.formatNumber(callInfo.number));
                } else {
                    ret.setTextViewText(AppResources.IdRes.tvName, AppUtils.formatNumber(callInfo.number));
                    ret.setTextViewText(AppResources.IdRes.tvNumber, "");
                }
            } else {
                String newName = callInfo.getGroupName();
                // A cache miss asks the entry for its group name and records the answer, including
                // "" for none, so later rows with the same number skip this lookup.
                if (newName == null) {
                    getNameCache().put(callInfo.number, "");

                    ret.setTextViewText(AppResources.IdRes.tvName, AppUtils.formatNumber(callInfo.number));
                    ret.setTextViewText(AppResources.IdRes.tvNumber, "");
                } else {
                    getNameCache().put(callInfo.number, newName);

                    ret.setTextViewText(AppResources.IdRes.tvName, newName);
                    ret.setTextViewText(AppResources.IdRes.tvNumber, AppUtils.formatNumber(callInfo.number));
                }
            }

            // newCount is the sum of isNew in the group. With no new entries the total groupCount
            // is shown in silver; otherwise the new count is shown in black. Example: three
            // entries, two of them new, shows "2" in black.
            if (callInfo.newCount == 0) {
                ret.setTextViewText(AppResources.IdRes.tvNew, String.valueOf(callInfo.groupCount));
                ret.setTextColor(AppResources.IdRes.tvNew,
                        AppContext.context.getResources().getColor(AppResources.ColorResources.silver));
            } else {
                ret.setTextViewText(AppResources.IdRes.tvNew, String.valueOf(callInfo.newCount));
                ret.setTextColor(AppResources.IdRes.tvNew,
                        AppContext.context.getResources().getColor(AppResources.ColorResources.black));
            }

            ret.setTextViewText(AppResources.IdRes.tvTime, AppUtils.formatRelativeTime(context, callInfo.time));

            // type 0 is a call, anything else a message
            ret.setInt(AppResources.IdRes.ivTypeMsg, "setVisibility", callInfo.type != 0 ? View.VISIBLE
                    : View.GONE);
            ret.setInt(AppResources.IdRes.ivTypeCall, "setVisibility", callInfo.type == 0 ? View.VISIBLE
                    : View.GONE);

            // Both branches above have filled the cache by now, so this reads the group name or
            // "". An empty value falls back to the formatted number for the log screen's title.
            name = getNameCache().get(callInfo.number);
            if (StringUtils.isEmpty((CharSequence) name)) {
                name = AppUtils.formatNumber(callInfo.number);
            }

            // The fill-in intent is merged with the widget's pending intent template, so each row
            // opens the log for its own groupKey.
            ret.setOnClickFillInIntent(AppResources.IdRes.content,
                    SpecificLogActivity.createIntentWithTitle(callInfo.groupKey, name));
        } catch (Exception e) {
            Logger.errorFormat("ExtWidgetViewsFactory", "getViewAt(%s)", e, position);

            // Built once and reused for every failing position.
            if (errorView == null) {
                errorView = new RemoteViews(context.getPackageName(), AppResources.LayoutRes.remote_item_loading);
                errorView.setTextViewText(AppResources.IdRes.text, AppContext.context.getString(AppResources.StringIds.error));
            }

            return errorView;
        }
        return ret;
    }

    @Override
    public final RemoteViews getLoadingView() {
        // Built on first request and reused for every row still loading.
        if (hintView == null) {
            hintView = new RemoteViews(context.getPackageName(), AppResources.LayoutRes.remote_item_loading);
        }
        return hintView;
    }

    @Override
    public final int getViewTypeCount() {
        // Each row, including the error row, is counted as the same single view type.
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        // Uses the row's _id. Because hasStableIds is false, the host does not rely on these ids
        // across data changes.
        return getItems().get(position)._id;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDataSetChanged() {
        updateData();
    }

    @Override
    public final void onDestroy() {
        // Nulled after closing so that a later getItems runs a fresh query instead of reading a
        // closed cursor.
        if (items != null) {
            items.close();
            items = null;
        }
    }

    private void updateData() {
        try {
            String table = PersistentDbObject.getTableName(LogEntry.class);
            // The old source is kept until the new one is assigned, so rows stay readable while
            // the query runs. If rawQuery throws, items keeps the old source.
            DataSource<LogEntry> oldItems = items;
            // Returns one row per groupKey with groupCount equal to the number of entries in the
            // group and newCount equal to the sum of isNew, and sorts the groups by time, newest
            // first.
            items = DataFactory.Holder.instance.logEntries.rawQuery(
                    "SELECT *, count(1) as groupCount, sum(isNew) as newCount FROM (SELECT * FROM " + table
                            + " ORDER BY time) t GROUP BY groupKey ORDER BY t.time DESC", new String[] {});
            // Closes the previous cursor only when it is a different object, so a source that is
            // returned again is never closed under itself.
            if (oldItems != null && oldItems != items) {
                oldItems.close();
            }
        } catch (Exception e) {
            Logger.errorFormat("ExtWidgetViewsFactory", "updateData()", e, new Object[] {});
        }
    }

}
