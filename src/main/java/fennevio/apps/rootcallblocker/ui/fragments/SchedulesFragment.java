/*
 * Shows the stored schedules in a list, marks the one currently active, and lets the user create,
 * edit, toggle and delete schedules and choose how a schedule ends. A loader reads the schedules
 * in the background, and its result is swapped into a DataSourceAdapter whose ScheduleRenderer
 * builds each row. The active schedule is announced through EventBus under NEW_SCHEDULE_ID:
 * setActiveSchedule posts an id, and the receiver stores it in activeScheduleId and redraws the
 * rows. The end-mode preference and its summary are kept in step with AppConfig, and choosing the
 * custom-list mode goes through a list picker activity before the setting is saved.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.db.objects.ScheduleTable;
import fennevio.apps.rootcallblocker.ui.AddScheduleDialog;
import fennevio.apps.rootcallblocker.ui.SelectingListActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.renderers.SelectableRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.RoundSpinner;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.EntityLoader;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Stack;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.Renderer;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.ui.preference.meta.MetaListDescPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.schedule_fragment")
public class SchedulesFragment extends ExMultiSelectFragment implements LoaderManager.LoaderCallbacks<DataSource<Schedule>>,
        CompoundButton.OnCheckedChangeListener {
    /**
     * EventBus event name whose first parameter is the id of the active schedule, with 0 meaning
     * that no schedule is active.
     */
    public static final String NEW_SCHEDULE_ID = "NEW_SCHEDULE_ID";
    private static final String TAG = SchedulesFragment.class.getSimpleName();
    private static final int SCHEDULE_LOADER = 1;
    /**
     * Request code for the list picker, matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_LIST = 1;

    @ViewId(value = "R.id.empty_view")
    private View mEmptyView;

    @ViewId(value = "R.id.btnCreate", clickable = true)
    private View btnCreate;

    private DataSourceAdapter<Schedule> mAdapter;

    @ViewId(value = "R.id.prefScheduleEndMode")
    MetaListDescPreference prefScheduleEndMode;

    /**
     * Id of the schedule that gets the active marker; 0 matches no schedule row unless a schedule
     * has _id 0.
     */
    private int activeScheduleId = 0;

    /**
     * Posts the active schedule id: the schedule that covers the current time when isEnabled is
     * true, or 0 when none covers it or when schedules are turned off.
     */
    public static void setActiveSchedule(boolean isEnabled) {
        if (isEnabled) {
            DataFactory dataFactory = DataFactory.Holder.instance;
            Schedule schedule = ScheduleTable.getCurrentSchedule(Calendar.getInstance().getTimeInMillis());
            EventBus.post(NEW_SCHEDULE_ID, schedule == null ? 0 : schedule._id);
        } else
            EventBus.post(NEW_SCHEDULE_ID, 0);
    }

    /**
     * Sends the scheduling service an intent built with the action string CHANGING_ACTION_ALARM;
     * it is called after a schedule is toggled or deleted.
     */
    public static void startScheduleService() {
        Intent serviceIntent = SchedulingService.createIntent("CHANGING_ACTION_ALARM");
        AppContext.context.startService(serviceIntent);
    }

    /**
     * Stores the posted id and, when schedules are on but none is active, sets the active list
     * back to the default list, then redraws so the active marker moves.
     */
    EventBus.Listener receiver = new EventBus.Listener() {
        @Override
        public final void onEvent(final String event, final Object... params) {
            activeScheduleId = (Integer) params[0];
            if (AppConfig.isSchedulesEnabled() && (activeScheduleId == 0)) {
                AppConfig.setActiveListId(AppConfig.getDefaultActiveListId());
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    public SchedulesFragment() {
    }

    public SchedulesFragment(final Bundle args) {
        super(args);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receiver is registered before the adapter exists, but mAdapter is created before
        // setActiveSchedule posts, because the receiver calls mAdapter.notifyDataSetChanged.
        EventBus.getInstance().register(receiver, true, NEW_SCHEDULE_ID);

        // The adapter starts with no data; onLoadFinished swaps the loaded data in.
        mAdapter = new DataSourceAdapter<Schedule>(getActivity(), null, 1, initRenderer(), false);

        setActiveSchedule(AppConfig.isSchedulesEnabled());

        getListView().setAdapter(mAdapter);
        getLoaderManager().initLoader(SCHEDULE_LOADER, null, this);

        // Loads the saved end mode without firing change listeners, which are attached only after
        // this, and then fills in the summary.
        prefScheduleEndMode.setWidgetVisible(false);
        prefScheduleEndMode.setValue(AppConfig.getScheduleEndMode(), false);
        updateSchedEndModeSummary();

        // Choosing mode 1 opens the list picker and passes the password hash along with it.
        prefScheduleEndMode.setOnPreferenceChangeListener(new MetaPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Object newValue) {
                final int intVal = (Integer) newValue;
                if (intVal == 1) {
                    SchedulesFragment.this.startActivityForResult(SelectingListActivity.
                            createIntent(AppContext.context.getString(AppResources.StringIds.schedule_end_select_list)).
                            putExtra("password", AppConfig.getPasswordHash()), REQUEST_SELECT_LIST);
                }
                // the custom list mode is applied once a list has been picked
                return (intVal != 1);
            }
        });

        // Runs only for changes that the listener above accepted, so it saves the new index and
        // refreshes the summary.
        prefScheduleEndMode.setOnPreferenceChangedListener(new MetaPreference.OnPreferenceChangedListener() {
            @Override
            public void onChanged(MetaPreference preference) {
                AppConfig.setScheduleEndMode(prefScheduleEndMode.getIndex());
                updateSchedEndModeSummary();
            }
        });

    }

    /**
     * Builds the summary from the label of the chosen mode and the name of the list with id
     * AppConfig.getDefaultActiveListId(); when that list is not found, it shows an empty summary
     * and logs an error.
     */
    private void updateSchedEndModeSummary() {
        String summaryLabel = prefScheduleEndMode.getEntryLabel(prefScheduleEndMode.getIndex());
        EntryList listInfo = DataFactory.Holder.instance.entryLists.getById(AppConfig.getDefaultActiveListId());
        if (listInfo == null) {
            prefScheduleEndMode.setSummary("");
            Logger.e(TAG, "updateSchedEndModeSummary(): list == null");
        } else
            prefScheduleEndMode.setSummary(getString(AppResources.StringIds.fmt_sched_end_mode, summaryLabel, listInfo.listName));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with a non-zero list id switches the mode to 1 and saves the
        // custom list id, so a cancelled pick or id 0 leaves the earlier mode in place.
        if ((requestCode == REQUEST_SELECT_LIST) && (resultCode == Activity.RESULT_OK)) {
            int selectedId = data.getIntExtra("list_id", 0);
            if (selectedId != 0) {
                AppConfig.setScheduleEndMode(1);
                AppConfig.setCustomScheduleListId(selectedId);
                // false sets the value without calling the change listeners again, which would
                // reopen the picker.
                prefScheduleEndMode.setValue(1, false);
                updateSchedEndModeSummary();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected Renderer<Schedule> initRenderer() {
        return new ScheduleRenderer();
    }

    /**
     * Holds the views of one schedule row; bindItemView sets schedule before any click can be
     * handled.
     */
    @LayoutId(value = "R.layout.schedule_item")
    class ViewHolder extends ViewHolderBase {
        @ViewId(value = "R.id.enableSchedule")
        CheckBox enableSchedule;

        @ViewId(value = "R.id.schIsActive")
        FrameLayout schIsActive;

        @ViewId(value = "R.id.handleListName")
        TextView handleListName;

        @ViewId(value = "R.id.handleTime")
        TextView handleTime;

        @ViewId(value = "R.id.handleDays")
        TextView handleDays;

        @ViewId(value = "R.id.enableScheduleLayout")
        ViewGroup enableScheduleLayout;

        Schedule schedule;

        String disabledMessage;

        /**
         * A listId of 0 marks a schedule without a list: tapping it shows a message instead of
         * toggling it.
         */
        public ViewHolder(final AdapterHost host, final ViewGroup parent) {
            super(host, parent);
            disabledMessage = AppContext.context.getResources().getString(AppResources.StringIds.list_disable);

            enableScheduleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (schedule.listId == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(disabledMessage)
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create();
                        builder.show();
                    } else {
                        // Flips the checkbox and the disabled flag together, notifies the
                        // scheduling service, saves the schedule and refreshes the end-mode
                        // summary.
                        enableSchedule.setChecked(!enableSchedule.isChecked());
                        schedule.disabled = !schedule.disabled;
                        SchedulesFragment.startScheduleService();
                        schedule.save();
                        showGapWarning();
                    }
                }
            });
        }
    }

    /**
     * Renders a schedule row; list names are cached by list id for the life of the renderer, so
     * each list is looked up once.
     */
    final class ScheduleRenderer extends SelectableRenderer {
        private SparseArray<String> listNameCache = new SparseArray<String>();
        private SparseArray<String> daysLabelCache = new SparseArray<String>();
        String nextDayLabel;
        String allDayLabel;
        String disabledListTitle;
        String[] dayNames;

        public ScheduleRenderer() {
            super();
            nextDayLabel = AppContext.context.getResources().getString(AppResources.StringIds.next_day);
            allDayLabel = AppContext.context.getResources().getString(AppResources.StringIds.all_day);
            dayNames = AddScheduleDialog.getDayNames();
            disabledListTitle = AppContext.context.getResources().getString(AppResources.StringIds.list_disable_title);
        }

        @Override
        public final void bindItemView(final AdapterHost host, final Object data, final int itemId, final View view,
                                    final int type, final int position) {
            final Schedule schedule = (Schedule) data;
            final ViewHolder holder = (ViewHolder) ViewHolder.fromView(view);

            holder.schedule = schedule;

            // The checkbox shows enabled, which is the inverse of the stored disabled flag.
            holder.enableSchedule.setChecked(!schedule.disabled);

            String listName;
            if (schedule.listId == 0)
                listName = disabledListTitle;
            else {
                final int list_id = schedule.listId;
                if (listNameCache.get(list_id) == null) {
                    EntryList entry = DataFactory.Holder.instance.entryLists.getById(list_id);
                    listName = entry.listName;
                    listNameCache.put(list_id, listName);
                } else
                    listName = listNameCache.get(list_id);
            }
            holder.handleListName.setText(listName);

            // startTime is in minutes from midnight, and the end is startTime plus duration, with
            // one day subtracted from the hour. For example, startTime 1320 with duration 180
            // gives an end of 1500, which is hour 25 and therefore 1:00, so the row reads 22:00 -
            // 1:00 followed by the next-day label.
            int startHour, startMin, endHour, endMin;
            startHour = schedule.startTime / 60;
            startMin = schedule.startTime % 60;
            int _curEndTime = schedule.startTime + schedule.duration;
            endHour = _curEndTime / 60;
            if (endHour >= 24)
                endHour -= 24;
            endMin = _curEndTime % 60;
            String startTimeStr = String.valueOf(startHour) + ":" + RoundSpinner.padTwoDigits(startMin);
            String endTimeStr = "";
            // The next-day label is added when the end hour is earlier than the start hour, or
            // when the end is at or before the start within the same hour (identical means a full
            // 24-hour span).
            if ((startHour > endHour) || ((startHour == endHour) && (startMin >= endMin)))
                endTimeStr += " " + nextDayLabel;

            endTimeStr = String.valueOf(endHour) + ":" + RoundSpinner.padTwoDigits(endMin) + endTimeStr;

            // This case is reached when start and end both fall at 0:00. For example, startTime 0
            // with duration 1440 gives an end of 1440, which is hour 24 and therefore 0:00, so the
            // row shows the all-day label instead of a time range.
            if ((startHour == 0) && (endHour == 0) && (startMin == 0) && (endMin == 0)) {   // All Day
                holder.handleTime.setText(allDayLabel);
            } else
                holder.handleTime.setText(startTimeStr + " - " + endTimeStr);


            holder.handleDays.setText(formatDays(schedule));

            // The active marker and bold list name appear only when this row's id matches
            // activeScheduleId and schedules are turned on.
            if ((schedule._id == activeScheduleId) && (AppConfig.isSchedulesEnabled())) {
                holder.schIsActive.setVisibility(View.VISIBLE);
                AppUtils.setTextBold(holder.handleListName, true);
            } else {
                holder.schIsActive.setVisibility(View.GONE);
                AppUtils.setTextBold(holder.handleListName, false);
            }
        }

        @Override
        public final View newView(final AdapterHost host, final Object data, final ViewGroup parent, final int type) {
            final ViewHolder holder = new ViewHolder(host, parent);
            return holder.rootView;
        }

        /**
         * Walks the seven days from Calendar.MONDAY on and wraps after SATURDAY to SUNDAY, testing
         * the mask bit at position (Calendar day - 1), so Sunday is bit 0 and Monday is bit 1. For
         * example, mask 3 gives dayNames[0] and dayNames[6], joined by a comma. A string already
         * in daysLabelCache for the mask is returned as is.
         */
        private String formatDays(Schedule schedule) {
            String result = "";
            String sep;
            int pos;
            if (daysLabelCache.get(schedule.daysMask) == null) {
                pos = Calendar.MONDAY;
                for (int i = 0; i < 7; i++) {
                    if ((schedule.daysMask & (1 << (pos - 1))) != 0) {
                        if (result.compareTo("") == 0)
                            sep = "";
                        else
                            sep = ", ";
                        result += sep + dayNames[i];
                    }
                    pos++;
                    if (pos == Calendar.SATURDAY + 1)
                        pos = Calendar.SUNDAY;
                }
            } else
                result = daysLabelCache.get(schedule.daysMask);
            return result;
        }
    }

    /**
     * Runs on the loader's background thread and returns an iterator over all stored schedules.
     */
    static final class ScheduleLoader extends EntityLoader {
        public ScheduleLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            return DataFactory.Holder.instance.schedules.openIterator();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Header rows are subtracted so the position indexes the adapter rather than the ListView.
        return super.onItemLongClick(parent, view, position - getListView().getHeaderViewsCount(), id);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, int position, final long id) {
        position -= l.getHeaderViewsCount();
        // In multi-select mode a tap toggles selection; otherwise it opens the editor for that
        // schedule, passing its id and the password hash.
        if (getMode() == SelectionMode.MultiSelect)
            super.onListItemClick(l, v, position, id);
        else {
            final Intent intent = new Intent(getActivity(), AddScheduleDialog.class);
            intent.putExtra("schedule_id", mAdapter.getItem(position)._id);
            startActivity(intent.putExtra("password", AppConfig.getPasswordHash()));
            l.invalidateViews();
        }
    }

    @Override
    public void onSelectItems(int position, boolean checked) {
    }

    /**
     * ab is the normal action bar and abs is the one shown in multi-select mode, each with its own
     * menu.
     */
    @Override
    public void onInitActionBar(final ExActionBar ab, final ExActionBar abs) {
        super.onInitActionBar(ab, abs);

        ab.setMenu(AppResources.MenuRes.schedule);
        ab.setTitle(AppResources.StringIds.schedules_fragment_title);
        ab.setBackButtonVisible(true);
        ab.setIcon(AppResources.DrawableRes.ic_action_bar_logo);
        ab.setIconClickable(true);

        abs.setMenu(AppResources.MenuRes.schedule_multi_select);

        ab.setOnActionClickListener(this);
    }

    @Override
    public FilterableListAdapter<?> getAdapter() {
        return mAdapter;
    }

    /**
     * Acts as a toggle: if every row is already checked, it clears the selection and leaves
     * multi-select mode; otherwise it checks all rows and updates the selected count.
     */
    private void selectAllItems() {
        if (getMode() == SelectionMode.MultiSelect) {
            if (mAdapter.getCheckedCount() >= mAdapter.getCount()) {
                clearSelection();
                setMode(SelectionMode.Normal);
            } else {
                mAdapter.checkAll();
                setSelectedCount(getAdapter().getCheckedCount());
            }
        }
    }

    @Override
    public Loader<DataSource<Schedule>> onCreateLoader(final int id, final Bundle args) {
        return new ScheduleLoader(getActivity());
    }

    /**
     * Data is swapped in first, then the summary is refreshed; the empty view is set only after
     * the data has arrived.
     */
    @Override
    public void onLoadFinished(final Loader<DataSource<Schedule>> loader, final DataSource<Schedule> data) {
        mAdapter.swapCursor(data);
        showGapWarning();
        getListView().setEmptyView(mEmptyView);
    }

    private void showGapWarning() {
        updateSchedEndModeSummary();
    }

    @Override
    public void onLoaderReset(final Loader<DataSource<Schedule>> loader) {
        mAdapter.clearCursor();
    }

    @Override
    public void onClick(final MenuItem item) {
        super.onClick(item);

        if (item.getItemId() == AppResources.IdRes.menu_select_all) {
            selectAllItems();
            return;
        }

        if (item.getItemId() == AppResources.IdRes.menu_add) {
            showAddDialog();
            return;
        }

        if (item.getItemId() == AppResources.IdRes.menu_cancel) {
            setMode(SelectionMode.Normal);
            return;
        }

        // Copies every item of mAdapter.dataSet onto a stack before deleting, so the loop over
        // dataSet ends before any delete runs. The items are then deleted last to first,
        // multi-select mode is left, and the scheduling service is notified.
        if (item.getItemId() == AppResources.IdRes.menu_delete) {
            final Stack<Schedule> stack = new Stack<Schedule>();
            final Collection<?> data = Collections.unmodifiableCollection(mAdapter.dataSet);

            for (Object schedule : data)
                stack.push((Schedule) schedule);

            while (!stack.empty())
                stack.pop().delete();
            setMode(SelectionMode.Normal);
            SchedulesFragment.startScheduleService();
            return;
        }
    }

    /**
     * Opens the editor for a new schedule with list_id 0 and the password hash.
     */
    private void showAddDialog() {
        final Intent intent = new Intent(getActivity(), AddScheduleDialog.class);
        intent.putExtra("list_id", 0);
        startActivity(intent.putExtra("password", AppConfig.getPasswordHash()));
    }

    @Override
    public void onClick(final View v) {
        if (v == btnCreate) {
            showAddDialog();
            return;
        }
        super.onClick(v);
    }

    /**
     * Writes the setting only when the new checkbox value differs from the stored one.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        if (AppConfig.isSchedulesEnabled() != value) {
            AppConfig.setSchedulesEnabled(value);
        }
    }

}
