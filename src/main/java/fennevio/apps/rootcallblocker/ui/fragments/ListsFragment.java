/*
 * Shows the stored entry lists, lets the user pick which one is active, and runs copy and delete
 * jobs over them. An EntryListLoader queries every list ordered by priority then name, and the
 * result feeds a DataSourceAdapter drawn by ListRenderer. Taps on a list change the active-list
 * setting, or open a dialog first when a schedule is running. Menu actions start other screens or
 * run progress tasks in the background, and these return the fragment to normal selection mode
 * when they finish. Lists whose listType is 2 are kept out of activation, long-press and
 * multi-select, and they open their details screen instead.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.db.objects.ScheduleTable;
import fennevio.apps.rootcallblocker.ui.AddListDialog;
import fennevio.apps.rootcallblocker.ui.ListDetailsActivity;
import fennevio.apps.rootcallblocker.ui.NumberTestActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.renderers.BaseListsRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.TooltipView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.EntityLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.CloneContext;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.lists_fragment")
public class ListsFragment extends ExMultiSelectFragment implements LoaderManager.LoaderCallbacks<DataSource<EntryList>> {

    /**
     * Renderer for one list row. It adds a details button to the base list row and hides that
     * button for type-2 lists.
     */
    public static final class ListRenderer extends BaseListsRenderer {

        class ViewHolder extends BaseViewHolder implements View.OnClickListener {

            @ViewId(value = "R.id.llDetails")
            protected LinearLayout llDetails;

            @ViewId(value = "R.id.ivDetails")
            protected ImageView ivDetails;

            public ViewHolder(AdapterHost host, ViewGroup parent, int layoutId) {
                super(host, parent, layoutId);
                ivDetails.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Opens the details screen for the list bound to this row and passes the stored
                // password hash under the "password" extra, as every screen started from this
                // fragment does.
                context.startActivity(ListDetailsActivity.createIntent(entryList._id).putExtra("password", AppConfig.getPasswordHash()));
            }
        }

        @Override
        public final View newView(AdapterHost host, Object item, ViewGroup parent, int position) {
            return createBaseView(host, (EntryList) item, parent, position);
        }

        @Override
        public final void bindItemView(AdapterHost host, Object item, int position, View view, int flags, int itemIndex) {
            bindBaseView(host, (EntryList) item, position, view, flags, itemIndex);
        }

        @Override
        public final View createBaseView(AdapterHost<EntryList> host, EntryList listId, ViewGroup parent, int position) {
            // The listId parameter is the EntryList itself. Each new row gets its own ViewHolder,
            // which is later found again from the view in bindBaseView.
            return new ViewHolder(host, parent, AppResources.LayoutRes.entry_list_item).rootView;
        }

        @Override
        public final void bindBaseView(AdapterHost<EntryList> host, EntryList listId, int position, View view, int flags, int itemIndex) {
            super.bindBaseView(host, listId, position, view, flags, itemIndex);
            final ViewHolder holder = ((ViewHolder) ViewHolder.fromView(view));
            // Type-2 rows show no details button here; onListItemClick opens their details on a
            // plain tap instead.
            holder.llDetails.setVisibility(listId.listType == 2 ? View.GONE : View.VISIBLE);
        }
    }

    static final class EntryListLoader extends EntityLoader {
        public EntryListLoader(Context context) {
            super(context);
        }

        @Override
        public final Object loadInBackground() {
            // Loads every list, highest listPriority first and then by name, so the adapter order
            // matches the order on screen.
            return DataFactory.InstanceHolder.INSTANCE.entryLists.query("listPriority DESC, listName", null, new String[0]);
        }
    }

    /**
     * Loader id used with initLoader, so this fragment registers a single loader.
     */
    private static final int ENTRY_LOADER = 1;

    @ViewId(value = "R.id.tooltip_view")
    private TooltipView mTooltip;

    private DataSourceAdapter<EntryList> mAdapter;

    public ListsFragment() {
        super();
    }

    public ListsFragment(final Bundle args) {
        super(args);
    }

    /**
     * Asks before activating a list while a schedule is active, because choosing a list by hand
     * turns scheduling off for the whole app.
     */
    public static void createListActiveDialog(final EntryList list, final ListView listView) {
        final String sChange = AppContext.context.getResources().getString(AppResources.StringIds.dialog_uncheck_scheduling);
        Dialogs.createDialog(AppContext.context.getResources().getString(AppResources.StringIds.dialog_change_list), sChange, false, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // The positive case has no break, so after it saves the choice and redraws the
                    // rows it also runs the cancel call below.
                    case DialogInterface.BUTTON_POSITIVE: {
                        AppConfig.setSchedulesEnabled(false);
                        AppConfig.setActiveListIdAsDefault(list._id);
                        // Redraws the visible rows so the active-list marker moves to the new list
                        // without reloading data.
                        listView.invalidateViews();

                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialogInterface.cancel();
                        break;
                    }
                    default:
                        break;
                }
            }
        }, new int[]{AppResources.StringIds.dialog_yes, AppResources.StringIds.dialog_no}).show();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the tooltip view from two string arrays before the list is set up.
        mTooltip.updateTooltips(getResources().getStringArray(AppResources.ArrayRes.lists_tooltips), getResources().getStringArray(AppResources.ArrayRes.last_tip));
        mAdapter = new DataSourceAdapter<EntryList>(getActivity(), new ListRenderer());
        getListView().setAdapter(mAdapter);
        // initLoader reuses an existing loader with this id after a configuration change, so the
        // query does not have to run again.
        getLoaderManager().initLoader(ENTRY_LOADER, null, this);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> listView, final View v, final int pos, final long id) {
        // List positions include header views, so the header count is subtracted to get the
        // adapter index. With one header, tap position 3 maps to item 2.
        final EntryList entryList = mAdapter.getItem(pos - getListView().getHeaderViewsCount());
        // Long press usually enters multi-select, so refusing it for type-2 lists keeps them out
        // of any selection.
        return entryList.listType != 2 ? super.onItemLongClick(listView, v, pos - getListView().getHeaderViewsCount(), id) : false;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final EntryList entryList = mAdapter.getItem(position - l.getHeaderViewsCount());

        if (entryList.listType != 2) {
            // In multi-select a tap toggles selection rather than activating. The base class
            // receives the position after the header offset has been taken off.
            if (getMode() == SelectionMode.MultiSelect) {
                super.onListItemClick(l, v, position - l.getHeaderViewsCount(), id); return;
            }
            if (AppConfig.getActiveListId() == entryList._id) { //already active
                Toast.makeText(AppContext.context, String.format(AppContext.context.getString(AppResources.StringIds.list_already_active), entryList.listName),
                        0 /* Toast.LENGTH_SHORT */).show();
                return;
            }

            // A confirmation is needed only when scheduling is on and a schedule covers the
            // current time. Otherwise the list is activated at once.
            if (AppConfig.isSchedulesEnabled() && ScheduleTable.getCurrentSchedule(System.currentTimeMillis()) != null) {
                ListsFragment.createListActiveDialog(entryList, l);
            } else {
                AppConfig.setActiveListIdAsDefault(entryList._id);
                l.invalidateViews();
            }
        } else if(entryList.listType == 2 && getMode() == SelectionMode.Normal) // reserved list: open its details instead of activating it
            startActivity(ListDetailsActivity.createIntent(entryList._id).putExtra("password", AppConfig.getPasswordHash()));
    }

    @Override
    public void onInitActionBar(final ExActionBar actionBar, final ExActionBar multiSelectActionBar) {
        super.onInitActionBar(actionBar, multiSelectActionBar);
        actionBar.setMenu(AppResources.MenuRes.lists);
        actionBar.setTitle(AppContext.context.getString(AppResources.StringIds.lists_fragment_title));
        actionBar.setBackButtonVisible(true);
        actionBar.setIcon(AppResources.DrawableRes.ic_action_bar_logo);
        actionBar.setIconClickable(true);
        multiSelectActionBar.setMenu(AppResources.MenuRes.lists_multi_select);
        actionBar.setOnActionClickListener(this);
    }

    @Override
    public FilterableListAdapter<?> getAdapter() {
        return mAdapter;
    }

    @Override
    public void onSelectItems(int pos, boolean selected) {
        if(selected) {
            EntryList entry = mAdapter.getItem(pos);
            if(entry.listType == 2)
                selectItem(pos, false);
        }
    }

    /**
     * Works as a toggle. If almost everything is already selected, the selection is cleared and
     * the mode goes back to normal; otherwise every list except type 2 is selected.
     */
    private void selectAllItems() {
        if (getMode() == SelectionMode.MultiSelect) {
            // The limit is count minus one, which leaves room for one unselectable list. With 5
            // rows, 4 or more selected counts as all selected.
            if (mAdapter.getSelectedCount() >= mAdapter.getCount() - 1) {
                clearSelection();
                setMode(SelectionMode.Normal);
            } else {
                for (int i=0; i < mAdapter.getCount(); ++i) {
                    if(mAdapter.getItem(i).listType == 2)
                       continue;
                    selectItem(i, true);
                }
            }
        }
    }

    @Override
    public Loader<DataSource<EntryList>> onCreateLoader(int i, Bundle bundle) {
        return new EntryListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DataSource<EntryList>> loader, DataSource<EntryList> entryLists) {
        // Swaps in the new query result each time the loader delivers one; onLoaderReset drops it
        // again.
        mAdapter.setCursor(entryLists);
    }

    @Override
    public void onLoaderReset(Loader<DataSource<EntryList>> loader) {
        mAdapter.clearCursor();
    }

    @Override
    public void onClick(final MenuItem item) {
        super.onClick(item);
        final int id = item.getItemId();
        if (id == AppResources.IdRes.menu_copy) {
            // The dataSet is wrapped read-only before it is handed to the background copy task.
            copyLists(Collections.unmodifiableCollection(mAdapter.dataSet));
            return;
        }

        if (id == AppResources.IdRes.menu_select_all) {
            selectAllItems();
            return;
        }

        if (id == AppResources.IdRes.menu_add) {
            startActivity(new Intent(getActivity(), AddListDialog.class).putExtra("password", AppConfig.getPasswordHash()));
            return;

        }

        if (id == AppResources.IdRes.menu_delete) {
            // The lists are copied into a Stack, which is a List, because wrapDelete reads them by
            // index. The Stack's push and pop order plays no part here.
            final Stack<EntryList> lists2Delete = new Stack<EntryList>();
            final Collection<EntryList> lists = Collections.unmodifiableCollection(mAdapter.dataSet);
            for (final EntryList entryList : lists)
                lists2Delete.push(entryList);
            wrapDelete(lists2Delete);
            return;
        }

        if (id == AppResources.IdRes.menu_cancel) {
            setMode(SelectionMode.Normal);
            return;
        }

        if (id == AppResources.IdRes.test_number) {
            startActivity(NumberTestActivity.newIntent().putExtra("password", AppConfig.getPasswordHash()));
            return;
        }
    }

    /**
     * Deletes the given lists in a background progress task. Each list's schedules are turned off
     * first, then its entries are removed, then the list row itself.
     */
    private void wrapDelete(final List<EntryList> lists) {
        final String title = AppContext.context.getString(AppResources.StringIds.titleProgressWorking);
        final String msg = AppContext.context.getString(AppResources.StringIds.del_lists_progress_msg);

        Dialogs.runProgressTask(title, msg, false, new Dialogs.DialogCallback() {
            // Set from onCancel and checked before each list, so a cancel stops at the next list
            // and leaves the lists already deleted in place.
            boolean cancelled = false;
            boolean activeListDeleted = false;

            @Override
            public final void doInBackground(final Dialogs.DialogHandle handle) {
                // Adapter updates are held from here until endUpdate in onFinish, so the rows are
                // not redrawn while lists are being deleted.
                mAdapter.beginUpdate();
                final int nLists = lists.size();
                handle.setProgress(0);
                handle.setMax(nLists);
                // The active list is read once before the loop. That list is never deleted; it is
                // only skipped.
                final int activeListId = AppConfig.getActiveListId();

                int i = 0;
                while (i < nLists && !cancelled) {
                    final EntryList list = lists.get(i);
                    if (list._id == activeListId) { //TODO: What if multiple selected items with active included?
                        // The alert is flagged only when the active list was the single item
                        // given, so with several lists the active one is skipped without any
                        // message.
                        if (nLists == 1) activeListDeleted = true;
                        i++;
                        continue;
                    }
                    changeSchedulesByListId(list._id); //Change all Schedules to disabled
                    DataFactory.InstanceHolder.INSTANCE.entries.delete().where("listId = ?", list._id).execute();
                    list.delete();
                    // Progress moves only for lists that were deleted. A skipped active list
                    // advances i but not the bar, so the bar can end below its max.
                    handle.setProgress(++i);
                }
            }

            @Override
            public final void onCancel(final Dialogs.DialogHandle handle) {
                super.onCancel(handle);
                cancelled = true;
            }

            @Override
            public final void onFinish(final Dialogs.DialogHandle handle) {
                super.onFinish(handle);
                // If the active list was the only target, an explanation is shown and the current
                // mode is kept; otherwise multi-select ends.
                if (activeListDeleted)
                    showAlert();
                else
                    setMode(SelectionMode.Normal);
                mAdapter.endUpdate();
            }
        }, 150l, true);
    }

    private void showAlert() {
        // An information-only dialog. Its single button has an empty handler, so pressing it just
        // closes the dialog.
        new AlertDialog.Builder(mAdapter.getContext()).setMessage(AppContext.context.getString(AppResources.StringIds.del_active_list_dialog_msg)).setTitle(AppContext.context.getString(AppResources.StringIds.del_active_list_dialog_title))
                .setPositiveButton(AppContext.context.getString(AppResources.StringIds.del_active_list_dialog_btn), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                }).show();
    }

    /**
     * Duplicates each list and every one of its entries in a background progress task, writing
     * through the shared Database.
     */
    private void copyLists(final Collection<EntryList> lists) {
        final Database db = Database.get();
        Dialogs.runProgressTask(AppContext.context.getString(AppResources.StringIds.titleProgressWorking), "", false, new Dialogs.DialogCallback() {

            boolean cancelled = false;

            @Override
            public final void doInBackground(final Dialogs.DialogHandle handle) {
                final boolean cycleIndeterminate = true;
                EntryList list2Copy;
                int newListId, nEntries;
                for (EntryList list : lists) {
                    if (list == null) continue;
                    if (cancelled) return;

                    // The bar stays indeterminate while the list row is copied and the entries are
                    // read, then switches to counting entries.
                    handle.setIndeterminate(cycleIndeterminate);

                    handle.setMessage(Strings.format(AppResources.StringIds.list_copy_progress_msg, list.listName));

                    // Setting _id to -1 makes insert store a new row instead of overwriting the
                    // original. The id returned by insert then links the copied entries to the new
                    // list.
                    list2Copy = (EntryList) list.copy((CloneContext) null);
                    list2Copy._id = -1;
                    // The copy's name comes from a format string that takes the original name, so
                    // the two stay distinct in the sorted view.
                    list2Copy.listName = Strings.format(AppResources.StringIds.list_name_copy, list.listName);
                    newListId = list2Copy.insert(db);

                    final List<Entry> entries = list.getEntries().map(new FluentFunctions.Mapper() {
                        @Override
                        public final Entry map(final Object obj) {
                            return (Entry) obj;
                        }
                    });
                    nEntries = entries.size();

                    handle.setIndeterminate(!cycleIndeterminate);
                    handle.setProgress(0);
                    handle.setMax(nEntries);

                    int i = 0;
                    Entry newEntry;
                    // A cancel is checked between entries as well as between lists, so stopping
                    // partway leaves a new list that holds only the entries copied so far.
                    while (i < nEntries && !cancelled) {
                        newEntry = (Entry) entries.get(i).copy((CloneContext) null); //copy
                        newEntry._id = -1;
                        newEntry.listId = newListId;
                        newEntry.insert(db);
                        handle.setProgress(++i);
                    }
                }
            }

            @Override
            public final void onCancel(final Dialogs.DialogHandle handle) {
                super.onCancel(handle);
                cancelled = true;
            }

            @Override
            public final void onFinish(final Dialogs.DialogHandle handle) {
                super.onFinish(handle);
                setMode(SelectionMode.Normal);
            }
        }, 150l, true);
    }

    /**
     * Points each schedule that used the given list at listId 0 and disables it, so no schedule
     * still refers to a deleted list.
     */
    private void changeSchedulesByListId(final int listId) {
        final Iterable<Schedule> schedules = DataFactory.InstanceHolder.INSTANCE.schedules.query(null, "listId = ?", StringUtils.toStringArray(listId));
        for (final Schedule schedule : schedules) {
            schedule.listId = 0;
            schedule.disabled = true;
            schedule.update();
        }
    }
}
