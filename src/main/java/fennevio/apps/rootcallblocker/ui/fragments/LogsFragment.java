/*
 * Shows the blocked call, SMS and MMS log from the local database as a list, either flat or folded
 * into one row per groupKey, and also serves as the per-group view when mGroupKey is set.
 * LogsLoader turns mGroupKey, mFilter and the search state into SQL, onLoadFinished hands the
 * cursor to mAdapter, and LogsRenderer draws each row and matches the search text. Multi-select
 * actions (delete, export, copy, quick add, number test) turn the checked rows into SQL or object
 * lists through getSelectedEntries and delete. Every write goes through onLogsChanged, which
 * restarts the loader and refreshes the widget and the persistent notification. A swipe panel on
 * each row offers call and message buttons, and new entries seen in flat mode are marked viewed
 * when the fragment detaches.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.importer.OldDatabaseImporter;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.NumberTestActivity;
import fennevio.apps.rootcallblocker.ui.SpecificLogActivity;
import fennevio.apps.rootcallblocker.ui.appwidget.WidgetHelper;
import fennevio.apps.rootcallblocker.ui.base.BackPressHandler;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment.SelectionMode;
import fennevio.apps.rootcallblocker.ui.base.MenuPressHandler;
import fennevio.apps.rootcallblocker.ui.base.SimpleTextWatcher;
import fennevio.apps.rootcallblocker.ui.renderers.SelectableRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.InCallPopup;
import fennevio.apps.rootcallblocker.ui.widgets.SwipeListener;
import fennevio.apps.rootcallblocker.ui.widgets.SwipeTouchListener;
import fennevio.apps.rootcallblocker.ui.widgets.TooltipView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.CallLogHelper;
import fennevio.apps.rootcallblocker.utils.ContactHelper;
import fennevio.apps.rootcallblocker.utils.EntityLoader;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;
import fennevio.apps.rootcallblocker.utils.cache.MessageItemCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.Dialogs.DialogCallback;
import tiny.lib.misc.app.Dialogs.DialogHandle;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.misc.app.Renderer;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.cache.Caches.NameCache;
import tiny.lib.misc.app.cache.Caches.RendererCache;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentCollection;
import tiny.lib.misc.collect.fluent.FluentCollections;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.PhoneEntry;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.mms.ui.MessageItem;
import tiny.lib.phone.records.CallLogRecord;
import tiny.lib.phone.records.SmsRecord;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.utils.CallLogSource;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.phone.utils.SmsLogSource;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.QueryBuilder;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceFactory;
import tiny.lib.sorm.cursor.DbObjectListener;
import tiny.lib.ui.widget.ExActionBar;
import tiny.lib.ui.widget.MenuItemView;
import tiny.lib.ui.widget.ThemeUtils;

/**
 * An empty mGroupKey means the top-level log over all groups; a non-empty one limits every query
 * to that group, which is how the fragment behind SpecificLogActivity behaves.
 */
@LayoutId(value = "R.layout.logs_fragment")
public class LogsFragment
        extends ExMultiSelectFragment
        implements LoaderManager.LoaderCallbacks<DataSource<LogEntry>>, AbsListView.OnScrollListener,
                   AdapterView.OnItemSelectedListener,
                   BackPressHandler, MenuPressHandler, SwipeListener, DbObjectListener {

    /**
     * groupKey is a masked column, so values compared with it in SQL are masked the same way.
     */
    private static final NumberUtils.TextMasker GROUP_KEY_MASKER = new NumberUtils.TextMasker();

    /**
     * Static, so it is shared by every instance: it maps a raw number to a display name. The
     * renderer's requestName callback and matches() fill it, and onListItemClick reads it. A
     * cached null means the number was looked up and has no name.
     */
    public static final NameCache NAMES_CACHE = new NameCache();

    /**
     * Process-wide guard, so the showcase is tried at most once per process even when several
     * instances exist; AppConfig keeps the same flag across launches.
     */
    private static boolean mShowcaseShowed = false;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_FILTER = "mFilter";
    private static final String KEY_GROUP_KEY = "mGroupKey";
    private static final String KEY_TITLE = "mTitle";
    private static final String TAG = "LogsFragment";
    /**
     * EventBus event name. The listener registered in onLoadFinished reacts to it by rebuilding
     * the adapter with a fresh renderer and restarting the loader.
     */
    public static final String VIEW_CHANGED = "LogsFragment.VIEW_CHANGED";

    /**
     * Single loader id, shared by initLoader, every restartLoader call and the LoaderCallbacks
     * methods.
     */
    protected static final int LOGS_LOADER = 1;

    /**
     * Search box. Its text filters mAdapter through filterWatcher, and its visibility alone is
     * enough for isSearching to return true.
     */
    @ViewId(value = "R.id.findNameEdit")
    EditText filterEdit;

    /**
     * Replaced with a new instance in onLoadFinished when recreateAdapter is set, so callers read
     * the field each time rather than keeping a reference.
     */
    protected DataSourceAdapter<LogEntry> mAdapter;

    /**
     * Action view of the copy item in the multi-select bar; onSelectItems shows it only while
     * exactly one row is checked.
     */
    private View mCopyBtn;

    /**
     * Taken in onActivityCreated; showKeyboard needs it, so the search box cannot be toggled
     * before then.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Created lazily on the first finished load, so it is registered on the bus at most once per
     * instance.
     */
    private EventBus.Listener mReceiver;

    private com.github.amlcurran.showcaseview.ShowcaseView mShowcase;

    private SwipeTouchListener mSwipeListener;

    /**
     * Last row whose swipe panel was opened; onDown uses it to close that panel on the next touch.
     */
    private View mSwipedView;

    @ViewId(value = "R.id.tooltip_view")
    private TooltipView mTooltip;

    /**
     * Cache of resolved colours keyed by resource or attribute id, holding boxed Integers;
     * getColorRes and getColorAttr both fill it on first use.
     */
    protected SparseArray<Object> resources = new SparseArray<Object>();

    /**
     * _id strings of new entries drawn in flat mode. The contains check keeps each id once, and
     * onDetach marks them all viewed in one UPDATE.
     */
    private ArrayList<String> viewedIDs = new ArrayList<String>();

    /**
     * -1 means all types. Otherwise it is the type column value the spinner picked: 0 for calls, 1
     * for SMS, following onItemSelected.
     */
    private int mFilter = -1;

    /**
     * Empty for the top-level log. Compared in SQL only after GROUP_KEY_MASKER has masked it.
     */
    private String mGroupKey = "";
    private String mTitle = "";
    /**
     * Set by setTypeFilter so the next finished load scrolls back to the top.
     */
    private boolean isFilterChanged = false;
    /**
     * Set by the VIEW_CHANGED listener. The next load then builds a new adapter, and so a new
     * renderer that rereads the AppConfig display modes, instead of only swapping the cursor.
     */
    private boolean recreateAdapter = false;
    /**
     * Every edit of the search box re-runs the adapter filter. onViewStateRestored detaches this
     * watcher while the saved text is put back.
     */
    private TextWatcher filterWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            onFilterTextChanged(s.toString());
        }
    };
    /**
     * Set in onDeactivated when a search was cancelled in grouped top-level mode; onActivated then
     * restarts the loader once and clears it.
     */
    private boolean restartOnActivation = false;

    public LogsFragment() {
    }

    /**
     * Arguments go to the base fragment. Group, filter and title are not read from them here; they
     * come only from the three-argument constructor or from saved state.
     */
    public LogsFragment(Bundle args) {
        super(args);
    }

    /**
     * Opens a group view: group is the groupKey to show, filter the initial type (-1 for all) and
     * title the action bar label.
     */
    public LogsFragment(String group, int filter, String title) {
        mGroupKey = group;
        mFilter = filter;
        mTitle = title;
    }

    /**
     * Runs only when the adapter has rows and neither the static flag nor AppConfig marks the
     * showcase as shown. Both flags are set before the background wait, so the showcase counts as
     * shown even if no suitable row ever appears.
     */
    private void showAddContactShowcase() {
        if (mAdapter.getCount() > 0 && !mShowcaseShowed && !AppConfig.isShowcaseInLogsShown()) {
            mShowcaseShowed = true;
            AppConfig.markShowcaseInLogsShown();
            BackgroundExecutor.execute(new BackgroundTask() {

                @Override
                public void run() {
                    try {
                        View v;
                        int i = 0;
                        // Polls every 100 ms for the first non-header row that still has an
                        // uninflated swipe stub. After 50 tries, about five seconds, it gives up
                        // silently.
                        do {
                            v = getListView().getChildAt(
                                    getListView().getHeaderViewsCount());
                            SystemClock.sleep(100);
                            if (++i > 5 * 10) {
                                return;
                            }
                        } while (v == null || v.findViewById(R.id.swipePanelStub) == null);

                        // View work must happen on the UI thread, so the row is fetched again
                        // there instead of reusing the background reference.
                        onUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    View v2 = getListView().getChildAt(
                                            getListView().getHeaderViewsCount());
                                    // The position passed in includes the header count, because
                                    // the button handlers in showSwipe subtract it again to get
                                    // the adapter index.
                                    showSwipe(
                                            v2,
                                            getListView().getFirstVisiblePosition()
                                                    + getListView().getHeaderViewsCount(), null);

                                    // Shown once per install: the single-shot id is the showcase view id.
                                    mShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity())
                                            .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(v2.findViewById(R.id.swipePanel)))
                                            .setContentTitle(getString(R.string.showcaseTitleSwipeLogs))
                                            .setContentText(getString(R.string.showcaseDescSwipeLogs))
                                            .singleShot(R.id.showcaseView).build();
                                    // When the showcase is dismissed, the swipe panel it pointed
                                    // at slides closed again.
                                    mShowcase.setOnShowcaseEventListener(new com.github.amlcurran.showcaseview.SimpleShowcaseEventListener() {
                                        @Override
                                        public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
                                            cancelSwipe(mSwipedView);
                                        }

                                    });

                                } catch (Exception e) {
                                    Logger.log(TAG, "run()", e);
                                }

                            }
                        });

                    } catch (Exception e) {
                    }
                }

            });
        }
    }

    /**
     * callActivate runs first. A reload deferred by onDeactivated happens only after that.
     */
    @Override
    public void onActivated() {
        super.onActivated();
        callActivate();

        if (restartOnActivation) {
            restartOnActivation = false;
            getLoaderManager().restartLoader(LOGS_LOADER, null, this);
        }
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();

        // cancelSearch clears an active search. In top-level grouped mode the list was loaded flat
        // while searching, so a reload is needed to group it again, and that reload waits until
        // the next activation.
        if (cancelSearch() && mGroupKey.isEmpty() && AppConfig.getLogModeIndex() == 1) {
            restartOnActivation = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. Inserts, updates and deletes of any LogEntry then call
        // onLogsChanged and restart the loader; onPause removes the listener again.
        LogEntry.addListener(LogEntry.class, this);
    }

    @Override
    public void onPause() {
        LogEntry.removeListener(LogEntry.class, this);
        super.onPause();
    }

    /**
     * List positions include header rows, so the header count is subtracted before reading the
     * adapter, and the base class also gets the adapter-relative position.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            if (getMode() == SelectionMode.Normal) {
                final LogEntry item = mAdapter.getItem(position - l.getHeaderViewsCount());

                // In the top-level view a click opens the group's own log and passes the current
                // type filter along. In a group view, clicking a new entry only clears its new
                // flag.
                if (mGroupKey.isEmpty()) {

                    // The title falls back from the cached name to the entry's group name to the
                    // formatted number.
                    String name = (String) NAMES_CACHE.get(item.number);
                    if (name == null) {
                        name = item.getGroupName();
                        if (name == null) {
                            name = AppUtils.formatNumber(item.number);
                        }
                    }

                    startActivity(SpecificLogActivity.createIntentWithFilter(item.groupKey, name, mFilter)
                            .putExtra("password", AppConfig.getPasswordHash()));

                } else if (item.isNew == 1) {
                    // save() fires the registered onUpdate listener, which restarts the loader so
                    // the row loses its new marker.
                    item.isNew = 0;
                    item.save();
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "onListItemClick()", e);
        }
        super.onListItemClick(l, v, position - l.getHeaderViewsCount(), id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifted by the header count, like onListItemClick, so the base multi-select logic works
        // in adapter positions.
        return super.onItemLongClick(parent, view, position - getListView().getHeaderViewsCount(),
                id);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Needed by showKeyboard. onViewCreated runs before this, so showKeyboard cannot be
        // reached until here.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        mTooltip.updateTooltips(getResources().getStringArray(R.array.logs_tooltips),
                getResources().getStringArray(R.array.last_tip));

        getListView().setOnScrollListener(this);
        // The IME Done action hides the search box and the keyboard but keeps the typed text, so
        // the filter stays applied.
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showFilterEdit(false);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored values replace the constructor ones only when present: empty strings are
        // ignored, while a filter of -1 (all types) passes the check and is restored.
        if (savedInstanceState != null) {
            final String groupKey = savedInstanceState.getString(KEY_GROUP_KEY);
            if (!groupKey.isEmpty()) {
                mGroupKey = groupKey;
            }
            final String title = savedInstanceState.getString(KEY_TITLE);
            if (!title.isEmpty()) {
                mTitle = title;
            }
            final int filter = savedInstanceState.getInt(KEY_FILTER, -2);
            // -2 means no filter was saved
            if (filter > -2) {
                mFilter = filter;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The renderer reads the grouping and body-style settings once at construction, so this
        // adapter shows whatever modes were set at this moment.
        mAdapter = new DataSourceAdapter<LogEntry>(getActivity(), initRenderer());

        getListView().setAdapter(mAdapter);

        // Only left swipes reach the SwipeListener callbacks. The same listener also handles
        // touches, which onDown uses to close an open panel.
        mSwipeListener = new SwipeTouchListener(getListView(), SwipeTouchListener.SwipeDirection.Left, this);
        getListView().setOnTouchListener(mSwipeListener);

        // The loader starts only after the adapter exists, because onLoadFinished writes into
        // mAdapter.
        initLoader();
        if (AppConfig.isPro2()) {
            promptToImportOldDatabase();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All three values are saved, because the three-argument constructor does not put them in
        // the fragment arguments.
        outState.putString(KEY_GROUP_KEY, mGroupKey);
        outState.putString(KEY_TITLE, mTitle);
        outState.putInt(KEY_FILTER, mFilter);

    }

    private void promptToImportOldDatabase() {
        // After an import finishes, the main activity is started again through AppUtils.
        OldDatabaseImporter.promptImport(new Runnable() {

            @Override
            public void run() {
                AppUtils.startMainActivity(getActivity());
            }
        });
    }

    /**
     * Overridable. Both onViewCreated and the adapter rebuild in onLoadFinished get the renderer
     * through here.
     */
    protected Renderer<LogEntry> initRenderer() {
        return new LogsRenderer(NAMES_CACHE);
    }

    protected void initLoader() {
        // initLoader reuses an existing loader with this id, so a recreated view reconnects to the
        // loader's last result instead of querying again.
        getLoaderManager().initLoader(LOGS_LOADER, null, this);
    }

    @Override
    public void onInitActionBar(ExActionBar bar, ExActionBar msBar) {
        super.onInitActionBar(bar, msBar);
        // The normal bar gets the log menu and the title. The multi-select bar gets its own menu,
        // whose copy item is looked up just below.
        bar.setMenu(actionBarMenuResId());
        bar.setTitle(mTitle);
        bar.setIcon(actionBarIconResId());
        msBar.setMenu(R.menu.logs_multi_select);

        bar.setOnActionClickListener(this);

        final ActionMenuItem copyItem = msBar.menu.findItem(R.id.menu_copy);
        mCopyBtn = copyItem.actionView;

        // A group view swaps the title text for a spinner. Each spinner row shows the title as
        // main text and one logs_filter_items string as sub text.
        if (!mGroupKey.isEmpty()) {
            bar.setTitleVisible(false);

            final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
            final String sFilterLabel = mTitle;
            final String[] filters = bar.getResources().getStringArray(R.array.logs_filter_items);

            for (String s : filters) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("main_text", sFilterLabel);
                item.put("sub_text", s);

                data.add(item);
            }

            SimpleAdapter adpater = new SimpleAdapter(bar.getContext(), data,
                    tiny.lib.ui.R.layout.title_spinner_item, new String[] {
                            "main_text", "sub_text"
                    }, new int[] {
                            tiny.lib.ui.R.id.spinnerItemMainText, tiny.lib.ui.R.id.spinnerItemSubText
                    });

            adpater.setDropDownViewResource(tiny.lib.ui.R.layout.title_spinner_item_dropdown);
            bar.titleSpinner.setAdapter(adpater);

            // Maps mFilter to a spinner index, the reverse of onItemSelected: 0 goes to 1 and 1
            // goes to 2, while -1 leaves the default index 0.
            switch (mFilter) {
            case 0:
                bar.setTitleSpinnerSelection(1);
                break;
            case 1:
                bar.setTitleSpinnerSelection(2);
                break;
            default:
                break;
            }

            // The listener is attached after the selection is set. If the spinner still reports
            // that selection, setTypeFilter ignores it because the value has not changed.
            bar.setTitleSpinnerOnItemSelectedListener(this);
            bar.setTitleSpinnerVisible(true);
        }

    }

    protected int actionBarIconResId() {
        return R.drawable.ic_action_bar_logo_text;
    }

    protected int actionBarMenuResId() {
        // AppConfig.debug switches to the debug menu resource; the debug actions handled in
        // onClick (fake event, number types, in-call preview) are reached through it.
        if (AppConfig.debug) {
            return R.menu.logs_debug;
        } else {
            return R.menu.logs;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // New entries drawn in flat mode are marked viewed half a second after detaching, on a
        // background thread. notify is false, so no loader is restarted for the fragment that is
        // going away.
        if (!viewedIDs.isEmpty()) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    setViewed(viewedIDs, false);
                }
            });

        }
    }

    @Override
    public void onClick(MenuItem item) {
        // Menu actions are matched by item id after the base class has seen the click.
        super.onClick(item);

        if (item.getItemId() == R.id.quick_add) {
            startActivity(EntryEditorActivity.createIntent(null, true).putExtra("password",
                    AppConfig.getPasswordHash()));
        } else if (item.getItemId() == R.id.menu_delete) {
            delete();
        } else if (item.getItemId() == R.id.menu_cancel) {
            setMode(SelectionMode.Normal);
        } else if (item.getItemId() == R.id.menu_select_all) {
            selectAllItems();
        } else if (item.getItemId() == R.id.menu_export) {
            handleExportLogs();
        } else if (item.getItemId() == R.id.set_viewed) {
            setAllViewed();
        } else if (item.getItemId() == R.id.import_from_system) {
            // Importing needs both call log and SMS read permissions. The import runs only if the
            // request succeeds.
            PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener() {

                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        importLogsFromSystem();
                    }
                }
            }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);

        } else if (item.getItemId() == R.id.fake_phone_event) {
            fakePhoneEvent();
        } else if (item.getItemId() == R.id.menu_quick_add_selected) {
            try {
                final Entry entry = new Entry();
                // This item is visible only while exactly one row is checked (see onSelectItems),
                // and the code takes the first element of dataSet as that row.
                LogEntry logEntry = Collections.unmodifiableCollection(mAdapter.dataSet).iterator()
                        .next();

                entry.entryNumber = logEntry.number;
                entry.entryName = logEntry.getGroupName();

                startActivity(EntryEditorActivity.createIntent(entry, false).putExtra(
                        "password", AppConfig.getPasswordHash()));

            } catch (Exception e) {
                Logger.debug(TAG, "onClick()", e);
            }
        } else if (item.getItemId() == R.id.in_call_preview) {
            InCallPopup.InstanceHolder.instance.showWithSwipeCallback(null);
            // preview current in-call popup
        } else if (item.getItemId() == R.id.get_number_type_test) {
            getNumbersTypes();
        } else if (item.getItemId() == R.id.menu_copy_text) {
            // Copying runs only when a row is present. Either way the fragment leaves multi-select
            // mode afterwards.
            if (Collections.unmodifiableCollection(mAdapter.dataSet).iterator().hasNext()) {
                copySmsBody(Collections.unmodifiableCollection(mAdapter.dataSet).iterator().next());
            }
            setMode(SelectionMode.Normal);
        } else if (item.getItemId() == R.id.menu_copy_number) {
            if (Collections.unmodifiableCollection(mAdapter.dataSet).iterator().hasNext()) {
                copyEntryNumber(Collections.unmodifiableCollection(mAdapter.dataSet).iterator()
                        .next());
            }
            setMode(SelectionMode.Normal);
        } else if (item.getItemId() == R.id.menu_search) {
            // Toggles the search box; showFilterEdit also handles the keyboard and the reload that
            // grouping may need.
            showFilterEdit(filterEdit.getVisibility() == View.VISIBLE ? false : true);
        } else if (item.getItemId() == R.id.test_number) {
            startActivity(NumberTestActivity.newIntent().putExtra("password",
                    AppConfig.getPasswordHash()));
        } else if (item.getItemId() == R.id.test_selected_number) {
            // The result can be a live database query when every row is checked, so it is closed
            // in finally if it is a DataSource.
            final FluentCollection<LogEntry> selected = getSelectedEntries();
            try {
                if (selected.size() > 0) {
                    LogEntry logEntry = selected.iterator().next();
                    startActivity(NumberTestActivity.newIntentWithExtras(logEntry.getNumberRawFormatted(),
                            logEntry.getBody()).putExtra("password", AppConfig.getPasswordHash()));
                }
            } finally {
                if (selected instanceof DataSource) {
                    ((DataSource<?>) selected).close();
                }
            }
        }

    }

    private void copyEntryNumber(LogEntry logEntry) {
        // An empty number only logs an error; nothing is copied and no toast is shown.
        if (StringUtils.isEmpty(logEntry.number)) {
            Logger.error(TAG, "copySmsBody(): empty body");
        } else {
            Logger.log(TAG, "copyEntryNumber(): { %s }", logEntry.number);
            // Before API 11 only the old android.text ClipboardManager exists. Newer devices get a
            // labelled ClipData with the number as plain text.
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager myClipboard = (android.text.ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setText(logEntry.number);
            } else {
                android.content.ClipboardManager myClipboard = (android.content.ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setPrimaryClip(ClipData.newPlainText(AppContext.instance
                        .getString(R.string.logentry_copy_label), logEntry.number));
            }
            Toast.makeText(getActivity(),
                    AppContext.instance.getString(R.string.logentry_copy_success_msg), Toast.LENGTH_LONG)
                    .show();
        }
    }
    private void copySmsBody(final LogEntry logEntry) {
        if (StringUtils.isEmpty(logEntry.body)) {
            Logger.error(TAG, "copySmsBody(): empty body");
        } else {
            // The copied text comes from a format resource filled with the formatted number, the
            // entry's date and time, and the message body.
            String s = getActivity().getString(
                    R.string.logentry_body_copy_format,
                    AppUtils.formatNumber(logEntry.number),
                    DateUtils.formatDateTime(getActivity(), logEntry.time,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                    logEntry.body);
            Logger.log(TAG, "copySmsBody(): { %s }", s);
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager myClipboard = (android.text.ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setText(s);
            } else {
                android.content.ClipboardManager myClipboard = (android.content.ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setPrimaryClip(ClipData.newPlainText(AppContext.instance
                        .getString(R.string.logentry_copy_label), s));
            }
            Toast.makeText(getActivity(),
                    AppContext.instance.getString(R.string.logentry_copy_success_msg), Toast.LENGTH_LONG)
                    .show();
        }

    }

    private void getNumbersTypes() {

        // Debug report of the number type of every distinct number in the log and the phone book.
        // It runs inside a progress dialog, and the text is shown in a message dialog at the end.
        Dialogs.showProgress("Number type", "Working...", false, new DialogCallback() {

            @Override
            public void run(final DialogHandle dialog) {
                dialog.setIndeterminate(true);
                final String query =
                        "SELECT count(1) FROM "
                                + PersistentDbObject.tableName(LogEntry.class);
                // Stays -1 if the cursor is null or empty, and then the first phase keeps an
                // indeterminate progress bar.
                int totalEntries = -1;
                Cursor cursor = Database.getReadable().rawQuery(query, new String[0]);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            totalEntries = cursor.getInt(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (totalEntries > 0) {
                    dialog.setMax(totalEntries);
                    dialog.setIndeterminate(false);
                }

                // A set, so a number found in both the log and the phone book is parsed and listed
                // once.
                final HashSet<String> numbers = new HashSet<String>();

                dialog.setMessage("Collecting from RCB logs...");

                DataFactory.Holder.instance.logEntries.forEach(new FluentFunctions.Consumer() {
                    @Override
                    public void accept(Object item) {
                        LogEntry t = (LogEntry) item;
                        if (!numbers.contains(t.number)) {
                            numbers.add(t.number);
                        }
                        dialog.advance();
                    }

                });

                /* get number from phone book */

                dialog.setIndeterminate(true);
                dialog.setMessage("Collecting from phonebook...");

                DataSource<Contact> source =
                        PhoneBookUtils.createContactSource(BaseContact.DisplayMode.Number);
                if (null != source) {
                    dialog.setProgress(0);
                    // An always-true predicate makes countWhere count every contact, which sets
                    // the progress maximum for the phone book phase.
                    dialog.setMax(source.countWhere(new FluentFunctions.Predicate() {
                        @Override
                        public boolean test(Object item) {
                            return true;
                        }
                    }));

                    dialog.setIndeterminate(false);

                    try {

                        source.forEach(new FluentFunctions.Consumer() {
                            @Override
                            public void accept(Object item) {
                                for (PhoneEntry entry : ((Contact) item).getEntries()) {
                                    if (!numbers.contains(entry.getNumber())) {
                                        numbers.add(entry.getNumber());
                                    }
                                }
                                dialog.advance();
                            }
                        });

                    } finally {
                        source.close();
                    }
                }

                dialog.setMessage("Getting numbers types...");
                dialog.setProgress(0);

                dialog.setMax(numbers.size());
                dialog.setIndeterminate(false);

                final StringBuilder builder = new StringBuilder();
                // One PhoneNumber object is reused: each parse call overwrites its fields for the
                // next number.
                com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parseResult = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();

                for (String number : numbers) {
                    builder.append(number);
                    builder.append(" - ");
                    try {
                        // With a null default region, libphonenumber parses only numbers in
                        // international form; other numbers throw, and the catch writes the error
                        // type name in place of a number type.
                        com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(number, null, parseResult);
                        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
                        String region = null;
                        // A country code shared by several regions is resolved from the number
                        // itself. If no region is found, or the region is unsupported, the type is
                        // written as UNKNOWN.
                        List<String> regions = util.getRegionCodesForCountryCode(parseResult.getCountryCode());
                        if (regions != null) {
                            if (regions.size() == 1) {
                                region = regions.get(0);
                            } else {
                                region = util.getRegionCodeForNumber(parseResult);
                            }
                        }
                        builder.append((!util.getSupportedRegions().contains(region) ? com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.UNKNOWN
                                : util.getNumberType(parseResult)).name());
                    } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                        Logger.warn(TAG, "Error parsing number \"%s\": %s, %s", number,
                                e.getErrorType().name(), e.getMessage());

                        builder.append(e.getErrorType().name());
                    }
                    // Each number adds one line, for example "+4930123 - FIXED_LINE;".
                    builder.append(";\n");
                    dialog.advance();
                }
                // The finished report is handed to Strings.post and shown in a dialog with a
                // single OK button.
                Strings.post(new BackgroundTask() {

                    @Override
                    public void run() {
                        Dialogs.message(
                                builder.toString(),
                                new int[] {
                                    R.string.dialog_ok
                                }).show();
                    }
                });

            }
        }, 0, false);

    }

    private void handleExportLogs() {
        // Nothing happens unless the user picks Yes. After that, export runs only once call log
        // and SMS write permissions are granted.
        Dialogs.confirm(R.string.rcb_app_name, R.string.msgExportAsk, true, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    PermissionHelper.requestPermissions(LogsFragment.this, new PermissionHelper.PermissionResultListener() {

                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                exportLogs();
                            }
                        }
                    }, Manifest.permission.WRITE_CALL_LOG, PermissionHelper.writeSmsPermission);
                }
            }
        }, new int[] {
                R.string.yes, R.string.no
        }).show();
    }

    /**
     * Returns the entries an action should cover. If every row is checked and no search hides
     * any, it queries the whole current view (groupKey and type), newest first, instead of
     * reading dataSet. In grouped mode the checked rows stand for groups and are expanded to
     * every entry of those groups. Otherwise it returns the checked rows themselves. The code
     * treats dataSet as the checked entries.
     */
    private FluentCollection<LogEntry> getSelectedEntries() {
        // A search hides rows, so "all checked" stands for the whole view only when the filter
        // text is empty.
        if (mAdapter.isAllChecked() && StringUtils.isEmpty(mAdapter.getFilterText())) {
            final QueryBuilder builder = new QueryBuilder();
            if (!mGroupKey.isEmpty()) {
                // The same where clauses as LogsLoader, without the MMS clause or grouping. A -1
                // filter adds no type clause, and an empty group key adds no group clause.
                builder.where("groupKey", GROUP_KEY_MASKER.mask(mGroupKey)).and();
            }
            if (mFilter != -1) {
                builder.where("type", mFilter);
            }

            final QueryBuilder.Selection res = builder.build();
            return DataFactory.Holder.instance.logEntries.query("_id desc", res.selection, res.selectionArgs);
        } else {
            // Copies dataSet into a stack; both the IN list and the plain return take their
            // entries from it.
            final Stack<LogEntry> stack = new Stack<LogEntry>();
            for (LogEntry e : Collections.unmodifiableCollection(mAdapter.dataSet)) {
                stack.push(e);
            }

            if (isGrouped()) {
                StringBuilder builder = new StringBuilder();

                if (!stack.isEmpty()) {
                    // Single quotes are doubled to form SQL literals. For example, keys a and b'c
                    // give "'b''c', 'a'", popped in reverse order, which does not matter inside
                    // IN.
                    builder.append("'").append(String.valueOf(GROUP_KEY_MASKER.mask(stack.pop().groupKey)).replace("'", "''")).append("'");
                    while (!stack.isEmpty()) {
                        builder.append(", '").append(String.valueOf(GROUP_KEY_MASKER.mask(stack.pop().groupKey)).replace("'", "''")).append("'");
                    }

                }
                StringBuilder query = new StringBuilder();
                query.append("groupKey IN (");
                query.append(builder.toString());
                query.append(")");

                if (mFilter != -1) {
                    query.append(" AND type = ").append(mFilter);
                }

                // The selection is fully inlined, so no arguments are passed. Rows come newest
                // first by _id.
                return DataFactory.Holder.instance.logEntries.query("_id desc", query.toString(), new String[0]);
            } else {
                return FluentCollections.of(stack);
            }
        }
    }

    private void exportLogs() {
        // Selection is worked out on the UI thread before the dialog starts, so later checkbox
        // changes do not affect what is exported.
        final FluentCollection<LogEntry> entries = getSelectedEntries();
        Dialogs.showProgress(R.string.titleExport, R.string.msgExport, false,
                new DialogCallback() {

                    // When the dialog finishes, the loader is restarted without notifyChanged and
                    // multi-select mode ends.
                    @Override
                    public void onFinish(DialogHandle dialog) {
                        super.onFinish(dialog);
                        onLogsChanged(false);
                        setMode(SelectionMode.Normal);
                    }

                    @Override
                    public void run(final DialogHandle dialog) {
                        if (null != entries) {
                            CallLogHelper.ExportProgressListener listener = new CallLogHelper.ExportProgressListener() {

                                @Override
                                public void onProgress(int value) {
                                    dialog.setProgress(value);
                                }

                                @Override
                                public void onTotal(int total) {
                                    dialog.setMax(total);
                                    dialog.setProgress(0);
                                    dialog.setIndeterminate(false);
                                }

                            };
                            // The total is reported before the loop, which sets the dialog maximum
                            // and makes it determinate. ExportConsumer then reports progress for
                            // each entry.
                            listener.onTotal(entries.size());
                            entries.forEach(new CallLogHelper.ExportConsumer(listener));

                            if (entries instanceof DataSource) {
                                ((DataSource<?>) entries).close();
                            }
                        }
                    }
                });
    }

    /**
     * Three paths, as in getSelectedEntries(). All checked, with no search, deletes the whole
     * current view through the deleter. Grouped deletes every entry of each checked group with
     * one raw statement. Otherwise each checked row is deleted one by one with a progress dialog.
     */
    private void delete() {
        if (mAdapter.isAllChecked() && StringUtils.isEmpty(mAdapter.getFilterText())) {

            final QueryBuilder builder = new QueryBuilder();
            if (!mGroupKey.isEmpty()) {
                // Mirrors the query in getSelectedEntries. An empty group key and a -1 filter give
                // an empty selection, which deletes every row through the deleter.
                builder.where("groupKey", GROUP_KEY_MASKER.mask(mGroupKey)).and();
            }
            if (mFilter != -1) {
                builder.where("type", mFilter);
            }

            final QueryBuilder.Selection res = builder.build();
            DataFactory.Holder.instance.logEntries.deleter().where(res.selection, res.selectionArgs).execute();

            // Only restarts the loader; notifyChanged is not called on this path.
            onLogsChanged(false);
            setMode(SelectionMode.Normal);
        } else if (!Collections.unmodifiableCollection(mAdapter.dataSet).isEmpty()) {

            final Stack<LogEntry> stack = new Stack<LogEntry>();
            for (LogEntry e : Collections.unmodifiableCollection(mAdapter.dataSet)) {
                stack.push(e);
            }

            if (isGrouped()) {

                StringBuilder builder = new StringBuilder();

                // The first pop cannot fail, because the else-if above ensured dataSet was not
                // empty.
                builder.append("'").append(String.valueOf(GROUP_KEY_MASKER.mask(stack.pop().groupKey)).replace("'", "''")).append("'");
                while (!stack.isEmpty()) {
                    builder.append(", '").append(String.valueOf(GROUP_KEY_MASKER.mask(stack.pop().groupKey)).replace("'", "''")).append("'");
                }

                StringBuilder query = new StringBuilder();

                query.append("DELETE FROM ")
                        .append(PersistentDbObject.tableName(LogEntry.class))
                        .append(" WHERE groupKey IN (").append(builder.toString()).append(")");
                if (mFilter != -1) {
                    query.append(" AND type = ").append(mFilter);
                }

                // The raw statement runs directly on the writable database. onLogsChanged(true)
                // therefore also calls notifyChanged on the log entries data before restarting the
                // loader.
                Database.getWritable().execute(query.toString());

                onLogsChanged(true);
                setMode(SelectionMode.Normal);
            } else {
                // Each checked row is deleted as its own object; a Stack is a List, so wrapDelete
                // can index it.
                wrapDelete(stack);
            }

        }
    }

    /**
     * Deletes entries one by one inside a cancellable progress dialog. The listener is removed so
     * the individual deletes do not each restart the loader, and onFinish adds it back and
     * restarts the loader once.
     */
    private void wrapDelete(final List<LogEntry> entries) {

        final Database writer = Database.getWritable();

        Dialogs.showProgress(AppContext.instance.getString(R.string.titleProgressWorking),
                AppContext.instance.getString(R.string.del_log_entries_progress_msg),
                false, new DialogCallback() {

                    // Set from onCancel and checked before each delete, so a cancel stops after
                    // the entry in progress and keeps the rest.
                    boolean cancelled = false;

                    @Override
                    public void run(final DialogHandle dialog) {

                        LogEntry.removeListener(LogEntry.class, LogsFragment.this);

                        int total = entries.size();
                        dialog.setProgress(0);
                        dialog.setMax(total);

                        for (int i = 0; i < total && !cancelled; ++i) {
                            entries.get(i).delete(writer);
                            // Progress counts deleted entries: after the third delete of ten, the
                            // bar shows 3 of 10.
                            dialog.setProgress(i + 1);
                        }
                    }

                    @Override
                    public void onCancel(DialogHandle dialog) {
                        super.onCancel(dialog);
                        cancelled = true;
                    }

                    @Override
                    public void onFinish(DialogHandle dialog) {
                        super.onFinish(dialog);
                        LogEntry.addListener(LogEntry.class, LogsFragment.this);
                        onLogsChanged(false);
                        setMode(SelectionMode.Normal);
                    }

                }, 150, true);
    }

    /**
     * Debug helper. It picks a random type-0 entry from the active list and feeds a fake incoming
     * call or SMS (50/50) to that list's processEvent. Entries with effective auto-reply are
     * refused, and a toast reports when the event was not blocked.
     */
    private void fakePhoneEvent() {
        // Only type-0 entries of the active list are candidates; if none exist, a toast asks for
        // some.
        final ArrayList<Entry> phones = new ArrayList<Entry>();
        final EntryList list =
                DataFactory.Holder.instance.entryLists.get(AppConfig.getActiveListId());
        for (Entry e : list.getEntries()) {
            if (e.entryType == 0) {
                phones.add(e);
            }
        }

        if (phones.isEmpty()) {
            Toast.makeText(getActivity(), "Add some entries with type = NUMBER to active list",
                    Toast.LENGTH_LONG).show();

        } else {
            final Random rnd = new Random();
            final Entry entry = phones.get(rnd.nextInt(phones.size()));

            // An entry-level override wins; otherwise the flag of the entry's own list decides.
            final boolean hasOverrideAutoReply =
                    entry.hasOverrideAutoReply() ? entry.autoReply : DataFactory.Holder.instance.entryLists
                            .get(entry.listId).autoReply;
            if (hasOverrideAutoReply) {
                Toast.makeText(getActivity(), "Don't generate fake events with auto reply on!",
                        Toast.LENGTH_LONG).show();

            } else {
                final boolean isCall = rnd.nextBoolean();
                // Calls carry an empty body. SMS events carry a fixed sample text, and both use
                // the current time.
                final PhoneEvent event =
                        PhoneEvent.create(
                                isCall ? EventType.Call : EventType.Sms,
                                Direction.Incoming,
                                entry.entryNumber,
                                isCall ? "" : "Hello! Some sms text here. Bye :)",
                                true, System.currentTimeMillis());

                // A false result from processEvent counts as not blocked, which is shown as a
                // toast and logged with the event text.
                if (!list.processEvent(event)) {
                    Toast.makeText(getActivity(), "Event not blocked!\nNumber: " + entry.entryNumber,
                            Toast.LENGTH_LONG).show();
                    Logger.log("LogsFragment.fakePhoneEvent()", "Event not blocked! \n"
                            + event.toString());
                }
            }

        }
    }

    /**
     * Copies the system call log and SMS inbox into the log table: missed and incoming calls
     * become type 0, incoming messages type 1. Each entry gets entryId 0, and its group key is the
     * raw formatted number.
     */
    private void importLogsFromSystem() {
        Dialogs.showProgress("Working", "Importing logs...", false, new DialogCallback() {

            @Override
            public void run(final DialogHandle dialog) {
                DataSource<CallLogRecord> calls = null;
                DataSource<SmsRecord> sms = null;
                try {

                    dialog.setIndeterminate(true);
                    calls = DataSourceFactory.create(new CallLogSource());
                    dialog.setIndeterminate(false);
                    dialog.setMessage("Importing calls...");

                    dialog.setProgress(0);
                    dialog.setMax(calls.size());
                    for (CallLogRecord call : calls) {
                        if (call.direction == Direction.Missed || call.direction == Direction.Incoming) {
                            LogEntry entry = new LogEntry();
                            entry.entryId = 0;
                            entry.groupKey = call.getNumberRawFormatted();
                            entry.number = call.getNumber();
                            entry.type = 0;
                            entry.time = call.getDateTime();
                            // Each save fires onInsert while the fragment is resumed, and that
                            // restarts the loader.
                            entry.save();
                        }
                        // Progress advances for every record read, kept or skipped, so it reaches
                        // calls.size().
                        dialog.advance();
                    }
                    calls.close();

                    dialog.setIndeterminate(true);
                    sms = DataSourceFactory.create(new SmsLogSource());
                    dialog.setIndeterminate(false);
                    dialog.setMessage("Importing messages...");

                    dialog.setProgress(0);
                    dialog.setMax(sms.size());

                    for (SmsRecord message : sms) {
                        if (message.direction == Direction.Incoming) {
                            LogEntry entry = new LogEntry();
                            entry.entryId = 0;
                            entry.groupKey = message.getNumberRawFormatted();
                            entry.number = message.getNumber();
                            entry.type = 1;
                            entry.time = message.getDateTime();
                            entry.body = message.getBody();
                            entry.save();
                        }
                        dialog.advance();
                    }
                    sms.close();
                } finally {
                    // Both sources are closed again in finally, so an exception partway through
                    // still releases them.
                    if (null != calls) {
                        calls.close();
                    }
                    if (null != sms) {
                        sms.close();
                    }
                }
            }
        }, 100, false);
    }

    private void selectAllItems() {
        // Works only in multi-select mode. When everything is already checked it clears the
        // selection and leaves the mode; otherwise it checks all rows and updates the count.
        if (getMode() == SelectionMode.MultiSelect) {
            if (mAdapter.isAllChecked()) {
                clearSelection();
                setMode(SelectionMode.Normal);
            } else {
                mAdapter.checkAll();
                setSelectedCount(mAdapter.getCheckedCount());
            }
        }
    }

    @Override
    public FilterableListAdapter<?> getAdapter() {
        return mAdapter;
    }

    @Override
    public void onSelectItems(int count, boolean itemSelected) {
        // With exactly one row checked, the copy-text entry is shown only for non-call rows, since
        // calls have no body to copy.
        int checkedCount = mAdapter.getCheckedCount();

        if (checkedCount == 1) {
            LogEntry entry = Collections.unmodifiableCollection(mAdapter.dataSet).iterator().next();
            if (null != entry) {
                try {

                    getMSActionBar().getMenu().findItem(R.id.menu_copy).getSubMenu()
                            .findItem(R.id.menu_copy_text)
                            .setVisible(entry.type != 0);
                } catch (Exception e) {
                    Logger.debug(TAG, "onSelectItems()", e);
                }
            }
        }

        try {
            // The copy button, quick add and number test all act on a single entry, so they are
            // shown only at a count of exactly one.
            mCopyBtn.setVisibility(mAdapter.getCheckedCount() == 1 ? View.VISIBLE : View.GONE);

            getMSActionBar().findMenuItem(R.id.menu_menu).menu.findItem(R.id.menu_quick_add_selected)
                    .setVisible(mAdapter.getCheckedCount() == 1);
            getMSActionBar().findMenuItem(R.id.menu_menu).menu.findItem(R.id.test_selected_number)
                    .setVisible(mAdapter.getCheckedCount() == 1);
        } catch (Exception e) {
            Logger.debug(TAG, "onClick()", e);
        }
    }

    @Override
    public Loader<DataSource<LogEntry>> onCreateLoader(int id, Bundle args) {
        // The loader takes group key, filter and search state when it is created. Any later change
        // reaches the query only through restartLoader.
        return new LogsLoader(getActivity(), mGroupKey, mFilter, isSearching());
    }

    @Override
    public void onLoadFinished(Loader<DataSource<LogEntry>> loader, DataSource<LogEntry> c) {
        // Registered lazily on the first finished load. The false argument and the event name are
        // passed to EventBus as given.
        if (mReceiver == null) {
            mReceiver = new EventBus.Listener() {

                @Override
                public void onEvent(String name, Object... params) {
                    // The bus keeps the listener until it is collected, also after this fragment
                    // is gone (a closed SpecificLogActivity); such a fragment has no loaders.
                    if (!isAdded()) {
                        return;
                    }
                    // The flag makes the next onLoadFinished build a fresh adapter and renderer.
                    recreateAdapter = true;
                    getLoaderManager().restartLoader(LOGS_LOADER, null, LogsFragment.this);
                }
            };

            EventBus.getInstance().register(mReceiver, false, VIEW_CHANGED);
        }
        // Rebuild path: the old adapter is closed, a new renderer rereads the AppConfig modes, the
        // current search text is applied again, and the list gets the new adapter.
        if (recreateAdapter) {
            mAdapter.close();
            mAdapter = new DataSourceAdapter<LogEntry>(getActivity(), initRenderer());
            mAdapter.swapCursor(c);
            mAdapter.getFilter(false).filter(getFilterText());

            getListView().setAdapter(mAdapter);
            recreateAdapter = false;
        } else {
            // Normal path: the new cursor goes into the existing adapter.
            mAdapter.updateCursor(c, true);
        }
        // New data can change the rows, so any multi-select state is dropped on every load.
        if (getMode() != SelectionMode.Normal) {
            setMode(SelectionMode.Normal, false);
        }
        // Only a type-filter change scrolls to the top. Ordinary reloads keep the scroll position.
        if (isFilterChanged) {
            isFilterChanged = false;
            getListView().setSelection(0);
        }
        // Checked after every load, because the showcase needs at least one row.
        showAddContactShowcase();
    }

    @Override
    public void onLoaderReset(Loader<DataSource<LogEntry>> loader) {
        // The cursor is about to become invalid, so the adapter is closed and the list told its
        // data is gone.
        mAdapter.close();
        mAdapter.notifyDataSetInvalidated();
        Logger.log(TAG, "onLoaderReset()");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner index to type filter: 0 shows all (-1), 1 calls (0), 2 SMS (1). Other indexes
        // are ignored.
        switch (position) {
        case 0:
            setTypeFilter(-1);
            break;
        case 1:
            setTypeFilter(0);
            break;
        case 2:
            setTypeFilter(1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void setTypeFilter(int filter) {
        // Nothing happens for the current value. A change reloads and scrolls to the top once the
        // load finishes.
        if (filter != mFilter) {
            mFilter = filter;
            isFilterChanged = true;
            getLoaderManager().restartLoader(LOGS_LOADER, null, this);
        }
    }

    public void setAllViewed() {
        // Marks every new entry in the current view as viewed, regardless of selection or search
        // text.
        setViewed(mFilter, mGroupKey);
    }

    /**
     * Builds the WHERE part from the group key and the type filter. For example, group "g" and
     * filter 1 give "UPDATE table SET isNew = 0 WHERE (groupKey = "m") AND (type = 1)", where m is
     * the masked key with double quotes doubled. With an empty key and a negative filter it
     * updates every row.
     */
    private void setViewed(int filter, String groupkey) {
        StringBuilder builder = new StringBuilder();
        if (!groupkey.isEmpty()) {
            builder.append("(groupKey = \"");
            builder.append(GROUP_KEY_MASKER.mask(groupkey).replace("\"", "\"\""));
            builder.append("\")");
        }
        if (filter >= 0) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            builder.append("(type = ").append(filter).append(")");
        }

        if (builder.length() > 0) {
            builder.insert(0, " WHERE ");
        }

        Database.getWritable().execute("UPDATE " + PersistentDbObject.tableName(LogEntry.class)
                + " SET isNew = 0" + builder.toString());
        onLogsChanged(true);
    }

    /**
     * Marks the given _id values viewed and restarts the loader afterwards.
     */
    protected void setViewed(List<String> ids) {
        setViewed(ids, true);
    }

    protected void setViewed(List<String> ids, boolean notify) {
        // Null or empty lists return early, since "IN ()" would be invalid SQL.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String table = PersistentDbObject.tableName(LogEntry.class);
        // The ids are joined as they are, for example "3, 7, 12", because they are numeric _id
        // strings taken from entries.
        final String idsStr = TextUtils.join(", ", ids);

        Database.getWritable().execute(
                "UPDATE " + table + " SET isNew = 0 WHERE _id IN (" + idsStr + ")");

        // notify becomes the requery flag, so false updates the data without restarting the
        // loader.
        onLogsChanged(true, notify);
    }

    private void onLogsChanged(boolean reloadData) {
        onLogsChanged(reloadData, true);
    }

    private void onLogsChanged(boolean reloadData, boolean requery) {
        // reloadData signals the log entries data for writes that bypass the object layer. requery
        // restarts this fragment's loader.
        if (reloadData) {
            DataFactory.Holder.instance.logEntries.notifyChanged();
        }
        if (requery) {
            // The LogEntry listener methods run on the writer's thread (export, imports, the
            // blocking service), and loaders restart on the main thread only.
            Strings.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        getLoaderManager().restartLoader(LOGS_LOADER, null, LogsFragment.this);
                    }
                }
            });
        }
        // Runs on every call, requery or not, so the widget and the persistent notification follow
        // each log change.
        WidgetHelper.onLogEntriesChanged();
        Notifications.getInstance().updatePersistent(false, null);

    }

    protected int getColorRes(int res) {
        // The colour is resolved once per id and reused from the SparseArray afterwards.
        Object tmp = resources.get(res);
        if (null == tmp) {
            tmp = getResources().getColor(res);
            resources.put(res, tmp);
        }
        return ((Integer) tmp).intValue();
    }

    protected int getColorAttr(int attr) {
        Object tmp = resources.get(attr);
        if (null == tmp) {
            // Resolves the theme attribute to a colour resource, falling back to black if the
            // theme has none, and caches the result under the attribute id.
            tmp =
                    getResources().getColor(
                            ThemeUtils.resolveAttribute(getActivity(), attr, R.color.black));
            resources.put(attr, tmp);
        }
        return ((Integer) tmp).intValue();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll movement hides the search box and the keyboard; the typed text stays.
        if (scrollState != SCROLL_STATE_IDLE) {
            showFilterEdit(false);
        }
    }

    @Override
    public void onDelete(PersistentDbObject object) {
        // All three LogEntry listener callbacks only restart the loader; none calls notifyChanged.
        onLogsChanged(false);
    }

    @Override
    public void onUpdate(PersistentDbObject object) {
        onLogsChanged(false);
    }

    @Override
    public void onInsert(PersistentDbObject object) {
        onLogsChanged(false);
    }

    /**
     * Draws log rows and matches them against the search text. Grouping and body style are read
     * from AppConfig once, in the constructor.
     */
    protected final class LogsRenderer extends SelectableRenderer implements ItemMatcher {

        private final int groupingMode;

        private final int bodyDisplayMode;

        /**
         * A search always forces the flat mode 0, so grouped counters are hidden while searching.
         */
        private int getDisplayMode() {
            return isSearching() ? 0 : groupingMode;
        }

        @LayoutId(value = "R.layout.log_entry_item")
        class ViewHolder extends ViewHolderBase implements View.OnClickListener {

            LogEntry entry;

            @ViewId(value = "R.id.ivEventType")
            ImageView ivEventType;
            @ViewId(value = "R.id.tvBody")
            TextView tvBody;
            @ViewId(value = "R.id.tvNew")
            TextView tvNew;
            @ViewId(value = "R.id.tvName")
            TextView tvName;
            @ViewId(value = "R.id.tvNumber")
            TextView tvNumber;
            @ViewId(value = "R.id.tvTime")
            TextView tvTime;
            @ViewId(value = "R.id.simSlotImageName")
            ImageView simSlotImageName;
            @ViewId(value = "R.id.simSlotImageNumber")
            ImageView simSlotImageNumber;

            public ViewHolder(final AdapterHost host, ViewGroup parent) {
                super(host, parent);
            }

            @Override
            public void onClick(View v) {
            }

        }

        public LogsRenderer(RendererCache cache) {
            super(cache);
            groupingMode = AppConfig.getLogModeIndex();
            bodyDisplayMode = AppConfig.getLogStyleIndex();
        }

        @Override
        public View newView(AdapterHost host, Object item, ViewGroup parent, int type) {
            return new ViewHolder(host, parent).view;
        }

        @Override
        public void bindItemView(final AdapterHost host, Object item, int position, View view, int type,
                int mask) {

            final LogEntry entry = (LogEntry) item;

            // The holder is looked up from the recycled view; newView created it through the
            // ViewHolder constructor.
            final ViewHolder holder = (ViewHolder) ViewHolder.getHolder(view);

            holder.entry = entry;
            final CharSequence filterText = host.getFilterText();

            final int SimSlotId = entry.slot;

            // Phones with several SIMs get the slot icon for the entry's slot; others hide it.
            if (AppConfig.hasMultipleSims()) {
                holder.simSlotImageNumber.setImageResource(AppConfig.getSimSlotIcon(SimSlotId));
                holder.simSlotImageNumber.setVisibility(View.VISIBLE);
            } else {
                holder.simSlotImageNumber.setVisibility(View.GONE);
            }

            // A cached non-null name shows the name with the number below it, and a cached null
            // shows the number alone. An uncached number shows the number now and asks for its
            // group name to be cached.
            if (isCached(entry.number)) {

                String cachedName = (String) getCached(entry.number);

                if (null != cachedName) {
                    holder.tvName.setText(highlightMatch(cachedName, filterText, highlightColor));
                    holder.tvNumber.setText(highlightMatch(AppUtils.formatNumber(entry.number),
                            filterText, highlightColor));

                } else {
                    holder.tvName.setText(highlightMatch(AppUtils.formatNumber(entry.number),
                            filterText, highlightColor));
                    holder.tvNumber.setText("");
                }
            } else {
                holder.tvName.setText(highlightMatch(AppUtils.formatNumber(entry.number),
                        filterText, highlightColor));
                holder.tvNumber.setText("");

                requestName(new Runnable() {

                    @Override
                    public void run() {
                        putCached(entry.number, entry.getGroupName());
                    }
                });
            }

            // Flat mode marks a new entry with bold time. Grouped mode shows a counter: a group of
            // 5 with 2 new shows a highlighted 2, and with none new a plain 5.
            if (getDisplayMode() == 0) {
                AppUtils.setTextBold(holder.tvTime, entry.isNew == 1);
                holder.tvNew.setVisibility(View.GONE);
            } else {
                if (entry.newCount == 0) {
                    holder.tvNew.setText(String.valueOf(entry.groupCount));
                    holder.tvNew.setTextColor(getColorAttr(R.attr.logCountTextColor));
                } else {
                    holder.tvNew.setText(String.valueOf(entry.newCount));
                    holder.tvNew.setTextColor(getColorAttr(R.attr.logCountTextColorHighlight));
                }
                holder.tvNew.setVisibility(View.VISIBLE);
            }

            holder.tvTime.setText(AppUtils.formatRelativeTime(host.getContext(), entry.time));

            String mediaText = null;

            // Type 0 shows the call icon with no body, 1 the SMS body, and 2 the cached MMS text
            // or a placeholder when none is available.
            switch (entry.type) {
            case 0:
                holder.ivEventType.setImageResource(R.drawable.ic_call);
                break;
            case 1:
                holder.ivEventType.setImageResource(R.drawable.ic_message);
                mediaText = entry.body;
                break;
            case 2:
                holder.ivEventType.setImageResource(R.drawable.ic_mms);
                if (StringUtils.isNotEmpty(entry.mmsUri)) {
                    final MessageItem value =
                            MessageItemCache.MessageItemCacheHolder.INSTANCE.get(entry.mmsUri);
                    if (null != value) {
                        mediaText = value.formatMessage().toString();
                    }
                }
                if (mediaText == null) {
                    mediaText = host.getContext().getString(R.string.main_log_empty_mms_body);
                }
                break;
            default:
                break;
            }


            holder.tvBody.setText(highlightMatch(mediaText == null ? "" : mediaText, filterText,
                    highlightColor));

            // A search forces style 2, so matches are shown in full. Style 0 hides the body and
            // shows the type icon, and style 1 shows one ellipsized line. Empty bodies are hidden
            // in styles 1 and 2.
            switch (isSearching() ? 2 : bodyDisplayMode) {
            case 0:
                holder.tvBody.setVisibility(View.GONE);
                holder.tvBody.setSingleLine();
                holder.ivEventType.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.tvBody.setSingleLine();
                holder.tvBody.setEllipsize(TextUtils.TruncateAt.END);
                holder.tvBody.setVisibility(holder.tvBody.getText().length() > 0 ? View.VISIBLE
                        : View.GONE);
                holder.ivEventType.setVisibility(View.GONE);
                break;
            case 2:
                holder.tvBody.setSingleLine(false);
                holder.tvBody.setEllipsize(null);
                holder.tvBody.setVisibility(holder.tvBody.getText().length() > 0 ? View.VISIBLE
                        : View.GONE);
                holder.ivEventType.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            // MMS rows keep their type icon whatever body style hid it above.
            if (entry.type == 2) {
                holder.ivEventType.setVisibility(View.VISIBLE);
            }

            // Only flat mode records new ids; in grouped mode a row stands for a group, not for
            // one entry.
            if (getDisplayMode() == 0) {
                if (entry.isNew == 1) {
                    final String id = String.valueOf(entry._id);
                    if (!viewedIDs.contains(id)) {
                        viewedIDs.add(id);
                    }
                }
            }
        }

        @Override
        public boolean matches(final Object item, final String filter) {
            final LogEntry entry = (LogEntry) item;
            // An empty filter matches every row. Otherwise the formatted number, then the body,
            // then the contact name are tried in that order.
            if (StringUtils.isEmpty(filter)
                    || matches(AppUtils.formatNumber(entry.number), filter)
                    || matches(entry.body, filter)) {
                return true;
            } else {
                String name;

                // The name lookup fills the shared cache, so later binds of the same number show
                // the name without another request.
                if (isCached(entry.number)) {
                    name = (String) getCached(entry.number);
                } else {
                    name = entry.getGroupName();
                    putCached((Object) entry.number, (Object) name);
                }

                return matches(name, filter);
            }
        }

    }

    /**
     * Background query for the list. It captures group key, type filter and search state, so a
     * change to any of them needs a new loader.
     */
    static final class LogsLoader extends EntityLoader {

        private final int filterType;

        private final String groupKey;

        private final boolean searching;

        public LogsLoader(Context context, String groupKey, int filterType, boolean searching) {
            super(context);
            this.filterType = filterType;
            this.groupKey = groupKey;
            this.searching = searching;
        }

        @Override
        public Object loadInBackground() {
            final QueryBuilder builder = new QueryBuilder();
            // Clauses are joined with and(): a group view adds the masked groupKey, and a
            // non-negative filter adds the type.
            if (!groupKey.isEmpty()) {
                builder.where("groupKey", GROUP_KEY_MASKER.mask(groupKey)).and();
            }
            if (filterType >= 0) {
                builder.where("type", Integer.valueOf(filterType)).and();
            }

            // With MMS auto-download on, a bracketed clause is added through groupStart that
            // combines the type with the MMS type code and mmsState values. Unless roaming
            // download is also on, a further mmsState alternative is added with or().
            if (AppConfig.isMmsAutoDownload()) {
                final QueryBuilder b2 = builder.groupStart();
                final String mmsType = QueryBuilder.toSqlValue(Integer.valueOf(EventType.Mms.code));
                final String mmsTypeValue = mmsType == null ? "" : mmsType;
                b2.clauses.add(new QueryBuilder.Clause(QueryBuilder.Operator.NOT_EQUALS, "type",
                        QueryBuilder.toSqlValue(mmsTypeValue)));
                b2.or().groupStart().where("mmsState", Integer.valueOf(2));

                if (!AppConfig.isMmsAutoDownloadRoaming()) {
                    builder.or().where("mmsState", Integer.valueOf(3));
                }
            }

            final QueryBuilder.Selection qr = builder.build();

            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ").append(PersistentDbObject.tableName(LogEntry.class));
            // An empty selection leaves out WHERE, and rows are ordered by time.
            query.append(qr.selection.isEmpty() ? "" : " WHERE " + qr.selection);
            query.append(" ORDER BY time");

            // Grouped only at the top level in log mode 1 and not while searching, the same test
            // isGrouped applies. The flat query is wrapped and grouped by groupKey, adding
            // groupCount and the newCount sum that the renderer shows, with the newest group
            // first.
            if (groupKey.isEmpty() && AppConfig.getLogModeIndex() == 1 && !searching) {
                query.insert(0, "SELECT *, count(1) as groupCount, sum(isNew) as newCount FROM (")
                        .append(") t").append(" GROUP BY groupKey").append(" ORDER BY t.time DESC");
            }
            else {
                // Flat views list the newest entry first.
                query.append(" DESC");
            }

            return DataFactory.Holder.instance.logEntries.rawQuery(query.toString(), qr.selectionArgs);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an active search. Only when no search was active does the press go
        // further.
        return cancelSearch();
    }

    @Override
    public void onMenuPressed() {
        // The hardware menu key clicks the overflow action view, if the bar has one built as a
        // MenuItemView.
        if (actionBar != null) {
            final Menu menu = actionBar.getMenu();
            if (null != menu) {
                final MenuItem item = menu.findItem(R.id.menu_menu);
                if (null != item && item instanceof ActionMenuItem) {
                    final View actionView = ((ActionMenuItem) item).actionView;
                    if (null != actionView && actionView instanceof MenuItemView) {
                        ((MenuItemView) actionView).callOnClick();
                    }
                }
            }
        }
    }

    protected void onFilterTextChanged(String filter) {
        // Filters the rows already loaded; it does not restart the loader.
        mAdapter.getFilter(false).filter(filter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The watcher is detached while the base class restores the saved text and attached again
        // afterwards, so the restore itself does not trigger filtering.
        filterEdit.removeTextChangedListener(filterWatcher);
        super.onViewStateRestored(savedInstanceState);
        filterEdit.addTextChangedListener(filterWatcher);
    }

    protected String getFilterText() {
        // Null before the view has been bound, which both isSearching and the empty-text checks
        // accept.
        return null != filterEdit ? filterEdit.getText().toString() : null;
    }

    protected void showFilterEdit(boolean show) {
        // Asking for the state already shown does nothing, including the reload below.
        if (show == (filterEdit.getVisibility() == View.VISIBLE)) {
            return;
        }

        if (show) {
            filterEdit.setVisibility(View.VISIBLE);

            filterEdit.requestFocus();

            showKeyboard(true);
        } else {
            showKeyboard(false);
            filterEdit.clearFocus();
            filterEdit.setVisibility(View.GONE);
        }

        // Showing or hiding the box flips isSearching even with empty text. In top-level grouped
        // mode that switches between the flat and the grouped query, so the loader is restarted.
        if (StringUtils.isEmpty(getFilterText()) && mGroupKey.isEmpty()
                && AppConfig.getLogModeIndex() == 1) {
            getLoaderManager().restartLoader(LOGS_LOADER, null, this);
        }
    }

    private void showKeyboard(boolean show) {
        if (show) {
            // SHOW_FORCED opens the keyboard for the search box as soon as it appears.
            mInputMethodManager.showSoftInput(filterEdit, InputMethodManager.SHOW_FORCED);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
    }

    protected boolean isSearching() {
        // An open search box counts as searching even before any text is typed.
        return StringUtils.isNotEmpty(getFilterText()) || (filterEdit != null && filterEdit.getVisibility() == View.VISIBLE);
    }

    protected boolean isGrouped() {
        // True only for the top-level view in log mode 1 without a search; in that state each row
        // stands for a whole group.
        return !isSearching() && mGroupKey.isEmpty() && AppConfig.getLogModeIndex() == 1;
    }

    /**
     * Inflates the row's swipe stub on first use; once inflated the stub is gone, so a later call
     * does nothing. position counts header rows, and the handlers subtract the header count again.
     */
    private void showSwipe(final View swipedView, final int position, final Runnable r) {
        ViewStub vs = (ViewStub) swipedView.findViewById(R.id.swipePanelStub);
        if (vs != null) {
            vs.inflate();

            final View panel = swipedView.findViewById(R.id.swipePanel);

            panel.findViewById(R.id.btnCall).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelSwipe(swipedView);

                            LogEntry entry = mAdapter.getItem(position
                                    - getListView().getHeaderViewsCount());

                            // Rows whose number fails NumberUtils.isValidNumber or equals "-1" or
                            // "-2" get a toast instead of the dialer.
                            if (null != entry && NumberUtils.isValidNumber(entry.number)
                                    && !"-2".equals(entry.number) && !"-1".equals(entry.number)) {
                                ContactHelper.startDialer(getActivity(), entry.number);
                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.msgInvalidNumberForCall, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            panel.findViewById(R.id.btnMessage).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelSwipe(swipedView);

                            LogEntry entry = mAdapter.getItem(position
                                    - getListView().getHeaderViewsCount());

                            if (null != entry && NumberUtils.isValidNumber(entry.number)
                                    && !"-2".equals(entry.number) && !"-1".equals(entry.number)) {
                                ContactHelper.startSmsComposer(getActivity(), entry.number);
                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.msgInvalidNumberForSms, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            panel.setVisibility(View.VISIBLE);
            // Remembered so the next touch (onDown) or the showcase dismissal can close it.
            mSwipedView = swipedView;
        }

    }

    @Override
    public void onSwipe(ListView listView, int position, View swipedView, float offset,
            float topOffset, float velocity) {
        try {
            // A row whose stub is still present has no panel yet, so the drag is ignored until
            // onSwipeStart inflates it.
            if (swipedView.findViewById(R.id.swipePanelStub) != null) {
                return;
            }

            final View panel = swipedView.findViewById(R.id.swipePanel);
            int width = panel.getWidth();

            // The open fraction is rowWidth / panelWidth times velocity, capped at 1. For example,
            // 720 / 360 = 2 and velocity 0.3 give 0.6, so a 360-pixel panel is shifted by 360 -
            // 216 = 144.
            float percents = Math.min(1.0F, swipedView.getWidth() / width * velocity);
            com.nineoldandroids.view.ViewHelper.setTranslationX(panel, Math.max(0.0F, width - width * percents));

            if (panel.getVisibility() != View.VISIBLE) {
                panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onSwipe()", e);
        }

    }

    @Override
    public void onSwipeEnd(final ListView listView, final int position, final View swipedView,
            float offset, float topOffset, float velocity, float distance, float speed) {
        try {
            if (swipedView.findViewById(R.id.swipePanelStub) != null) {
                return;
            }

            final View panel = swipedView.findViewById(R.id.swipePanel);

            int width = panel.getWidth();

            // Same ratio as onSwipe but with the end speed. With a ratio of 2, speed 0.2 gives 0.4
            // and opens the panel, while speed 0.1 gives 0.2 and closes it.
            float percents = Math.min(1.0F, swipedView.getWidth() / width * speed);

            if (percents > 0.3f) {
                // The panel slides fully in, and its buttons are wired here because a panel
                // inflated by onSwipeStart has no handlers yet.
                com.nineoldandroids.view.ViewPropertyAnimator.animate(panel).translationX(0.0F).setListener(null)
                        .setDuration(AppContext.instance.getResources().getInteger(
                                android.R.integer.config_shortAnimTime)).start();

                mSwipedView = swipedView;
                panel.findViewById(R.id.btnCall).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelSwipe(swipedView);

                                LogEntry entry = mAdapter.getItem(position
                                        - getListView().getHeaderViewsCount());

                                if (null != entry && NumberUtils.isValidNumber(entry.number)
                                        && !"-2".equals(entry.number)
                                        && !"-1".equals(entry.number)) {
                                    ContactHelper.startDialer(getActivity(), entry.number);
                                } else {
                                    Toast.makeText(getActivity(), R.string.msgInvalidNumberForCall,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                panel.findViewById(R.id.btnMessage).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelSwipe(swipedView);

                                LogEntry entry = mAdapter.getItem(position
                                        - getListView().getHeaderViewsCount());

                                if (null != entry && NumberUtils.isValidNumber(entry.number)
                                        && !"-2".equals(entry.number)
                                        && !"-1".equals(entry.number)) {
                                    ContactHelper.startSmsComposer(getActivity(), entry.number);
                                } else {
                                    Toast.makeText(getActivity(), R.string.msgInvalidNumberForSms,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            } else {
                // Otherwise the panel slides out by its own width and becomes invisible when the
                // animation ends, so it no longer takes touches.
                com.nineoldandroids.view.ViewPropertyAnimator.animate(panel)
                        .translationX((float) width)
                        .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                try {
                                    panel.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    Logger.debug(TAG, "onAnimationEnd()", e);
                                }
                            }

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                            }
                        })
                        .setDuration(AppContext.instance.getResources().getInteger(
                                android.R.integer.config_shortAnimTime)).start();
            }
        } catch (Exception e) {
            Logger.log(TAG, "onSwipeEnd()", e);
        }

    }

    /**
     * Returns true only when the panel was visible and the close animation started; a missing
     * panel is logged and gives false.
     */
    boolean cancelSwipe(View swipedView) {
        try {
            final View panel = swipedView.findViewById(R.id.swipePanel);

            if (panel.getVisibility() == View.VISIBLE) {
                com.nineoldandroids.view.ViewPropertyAnimator.animate(panel)
                        .translationX((float) panel.getWidth())
                        .setDuration(AppContext.instance.getResources().getInteger(
                                android.R.integer.config_shortAnimTime))
                        .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                try {
                                    panel.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    Logger.debug(TAG, "onAnimationEnd()", e);
                                }
                            }

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                            }
                        }).start();
                return true;
            }
        } catch (Exception e) {
            Logger.log(TAG, "cancelSwipe()", e);
        }
        return false;
    }

    @Override
    public boolean onSwipeStart(ListView listView, int position, View swipedView, float x_downX,
            float y_downY, float velocity) {
        // Only a swipe faster than 0.6 starts. It inflates the panel stub on first use so onSwipe
        // and onSwipeEnd find a panel.
        if (velocity > 0.6) {
            final ViewStub vs = (ViewStub) swipedView.findViewById(R.id.swipePanelStub);
            if (vs != null) {
                vs.inflate();
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(ListView listView, MotionEvent ev) {
        try {
            // Returns false when this touch closed an open panel, and true when no panel was open
            // or none needed closing.
            return mSwipedView != null ? cancelSwipe(mSwipedView) == false : true;
        } catch (Exception e) {
            Logger.log(TAG, "onDown()", e);
            return true;
        }

    }

    public boolean cancelSearch() {
        // Clearing the text re-runs the filter through the watcher, and hiding the box may reload
        // the grouped query. The result tells callers whether a search was actually cancelled.
        if (isSearching()) {
            filterEdit.setText("");
            showFilterEdit(false);
            return true;
        }
        return false;
    }

}
