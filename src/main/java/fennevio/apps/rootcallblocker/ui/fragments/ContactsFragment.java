/*
 * Shows the entries of one call-blocking list, lets the user filter, sort, add, import and delete
 * them, and enforces the unlicensed size limits. A loader started in onActivityCreated queries the
 * entries for mListId and swaps them into a filterable adapter that ContactRenderer draws. Adding
 * goes through validateBeforeAdd first. Then it either opens the entry editor or the contacts
 * browser, or picks a file. The results arrive in onActivityResult, keyed by the REQUEST_
 * constants. A plain-text import stores its lines in mNumbers, and createEntries reads them later,
 * after a behavior screen for exception lists. Long deletes and imports run in progress dialogs
 * that bracket adapter updates with beginUpdate and endUpdate.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.CSVImportActivity;
import fennevio.apps.rootcallblocker.ui.ContactsBrowser;
import fennevio.apps.rootcallblocker.ui.EntryBehaviorActivity;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.base.BackPressHandler;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.base.SimpleTextWatcher;
import fennevio.apps.rootcallblocker.ui.renderers.SelectableRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.TooltipView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.EntityLoader;
import fennevio.apps.rootcallblocker.utils.ImportHelper;
import fennevio.apps.rootcallblocker.utils.LicenseChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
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
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.ui.widget.ExActionBar;

/**
 * The fragment is bound to its layout by annotation, and it acts as the loader callback, the list
 * scroll listener and the back-press handler. It must be built with a Bundle holding LIST_ID,
 * because onCreateLoader and the constructor both read the list id from those arguments.
 */
@LayoutId(id = "R.layout.contacts_fragment")
public class ContactsFragment extends ExMultiSelectFragment implements LoaderManager.LoaderCallbacks<DataSource<Entry>>, AbsListView.OnScrollListener, BackPressHandler {
    /**
     * MIME type sent with ACTION_GET_CONTENT when the user picks a CSV file, paired with
     * REQUEST_CHOOSE_CSV.
     */
    private static final String CHOOSE_CSV_MIME_TYPE = "text/csv";

    /**
     * MIME type sent with ACTION_GET_CONTENT for a plain line-per-number file, paired with
     * REQUEST_CHOOSE_FILE.
     */
    private static final String CHOOSE_FILE_MIME_TYPE = "text/plain";

    private static final String CONTACT_ID = "contact_id";

    /**
     * Loader id used for both initLoader and restartLoader, so a restart replaces the same query
     * instead of adding a second one.
     */
    private static final int ENTRY_LOADER = 1;

    /**
     * Bundle key for the list id, read from the fragment arguments, the loader arguments and the
     * saved instance state, and written in onSaveInstanceState.
     */
    private static final String LIST_ID = "list_id";

    private static final int NEW_CONTACT = 0;

    /**
     * Result of the contacts browser. runImportContactDialog passes the literal 3, which equals
     * this value, so its result lands in the matching onActivityResult branch.
     */
    private static final int REQUEST_ADD_CONTACTS = 3;

    private static final int REQUEST_CHOOSE_CSV = 4;

    private static final int REQUEST_CHOOSE_FILE = 1;

    /**
     * Result of the behavior screen opened for exception lists after a file import; that branch
     * turns the returned sample entry into entries for every imported number.
     */
    private static final int REQUEST_GET_BEHAVIOR = 2;

    private static final String TAG = "ContactsFragment";
    // endregion

    // region Widgets
    @ViewId(id = "R.id.btnCreate", clickable = true) private View btnCreate;
    @ViewId(id = "R.id.btnImport", clickable = true) private View btnImport;

    /**
     * Search box whose text filters the adapter through filterWatcher. Its visibility is also
     * treated as being in search mode by isSearching.
     */
    @ViewId(id = "R.id.findNameEdit") EditText filterEdit;

    @ViewId(id = "R.id.empty_view") private View mEmptyView;
    /**
     * Footer prompting a purchase. It is created only when the app is unlicensed, so any code
     * touching it checks for null.
     */
    private View mFooter;
    private InputMethodManager mInputMethodManager;

    /**
     * Lines read by the last plain-file import. They are written on the dialog's background thread
     * and read later in onComplete and createEntries, possibly after a round trip through the
     * behavior screen.
     */
    private List<String> mNumbers;
    @ViewId(id = "R.id.tooltip_view") private TooltipView mTooltip;
    // endregion

    // region Fields
    private DataSourceAdapter<Entry> mAdapter;
    /**
     * Id of the list being shown. It is set from the constructor arguments, from the loader
     * arguments in onCreateLoader, and from saved state when the fragment is recreated.
     */
    private int mListId = 0;
    /**
     * Cached flag for whether the list is an exception list. It selects the lite limit (1 instead
     * of 5), the tooltips, whether an import first asks for a behavior, and whether the renderer
     * marks overridden entries.
     */
    private boolean isException = false;

    /**
     * Forwards every text change in filterEdit to onFilterTextChanged. It is detached and
     * reattached around view state restoration in onViewStateRestored.
     */
    private TextWatcher filterWatcher = new SimpleTextWatcher() {

        @Override
        public final void afterTextChanged(final Editable s) {
            super.afterTextChanged(s);
            onFilterTextChanged(s.toString());
        }
    };

    // region Constructors
    public ContactsFragment() {
    }

    public ContactsFragment(final Bundle args) {
        super(args);

        // The list id and the exception flag are taken from the arguments here, because
        // onActivityCreated only re-reads them when there is a saved state.
        this.mListId = args.getInt(LIST_ID);
        isException = DataFactory.Holder.DatabaseHelper.EntryListStore.findById(mListId).isExceptionList();
    }

    @Override
    public FilterableListAdapter<?> getAdapter() {
        return mAdapter;
    }

    // region Class Methods
    private void selectAllItems() {

        // Select All acts as a toggle and only in multi-select mode. When every row is already
        // checked, it clears the selection and leaves the mode. Otherwise it checks all rows and
        // pushes the new count to the selection bar.
        if (this.getMode() == SelectionMode.MultiSelect) {
            if (mAdapter.getCheckedCount() >= mAdapter.getCount()) {
                this.clearSelection();
                this.setMode(SelectionMode.Normal);
            } else {
                mAdapter.checkAll();

                setSelectedCount(getAdapter().getCheckedCount());
            }
        }
    }

    /**
     * Sets up both bars. The main bar gets the contacts menu and routes its actions to
     * onClick(MenuItem), and the activation bar gets the multi-select menu. The sort icon is set
     * to match the stored sort order.
     */
    @Override
    public void onInitActionBar(ExActionBar actionBar, ExActionBar activationBar) {
        super.onInitActionBar(actionBar, activationBar);

        actionBar.setMenu(AppResources.MenuRes.contacts);
        actionBar.setBackButtonVisible(true);
        actionBar.setIcon(AppResources.DrawableRes.ic_action_bar_logo);
        actionBar.setIconClickable(true);

        activationBar.setMenu(AppResources.MenuRes.contacts_multi_select);
        actionBar.setOnActionClickListener(this);

        setSortMenuIcon(actionBar.findMenuItem(AppResources.IdRes.menu_sort));
    }

    /**
     * The icon follows the stored sort order. Values below 2, such as 0 or 1, show the time icon;
     * 2 and above show the alphabet icon. onClick calls this again after cycling the order, so the
     * icon stays in step with the query used by ContactLoader.
     */
    private void setSortMenuIcon(MenuItem sortMenuItem) {
        sortMenuItem.setIcon(AppConfig.getContactsSortOrder() < 2 ? AppResources.DrawableRes.ic_action_sort_time_holo_dark
                : AppResources.DrawableRes.ic_action_sort_alphabet_holo_dark);
    }

 // region Loader Callbacks
 @Override
    public Loader<DataSource<Entry>> onCreateLoader(int id, Bundle args) {

        // The list id comes from the loader arguments, which are the fragment arguments passed to
        // initLoader and restartLoader. The loader gets its own copy of the id.
        mListId = args.getInt(LIST_ID);
        return new ContactLoader(getActivity(), this.mListId);
    }

    /**
     * The loaded cursor replaces the adapter's data. The empty view is attached only here, after
     * the first result, so an empty-list message does not show while the first query is still
     * running.
     */
    @Override
    public void onLoadFinished(Loader<DataSource<Entry>> loader, DataSource<Entry> data) {
        mAdapter.swapData(data, true);

        if (this.getListView().getEmptyView() != mEmptyView)
            this.getListView().setEmptyView(mEmptyView);
    }

    /**
     * The loader's data is about to go away, so the adapter drops its reference to it.
     */
    @Override
    public void onLoaderReset(Loader<DataSource<Entry>> loader) {

        Logger.trace("Reset");
        mAdapter.clearData();
    }
    // endregion

    /**
     * Validates if new contact can be added or not
     *
     * @return true if new contact can be created, false otherwise
     */
    private boolean validateBeforeAdd() {
        if (!AppConfig.isLicensed2()) {
            final EntryList list = DataFactory.Holder.DatabaseHelper.EntryListStore.findById(this.mListId);
            if (list == null) {
                Logger.error(TAG, "validateBeforeAdd(): list = null");
                return false;
            }

            final int allowedMax = list.isExceptionList() ? 1 : 5;
            if (list.getEntryCount() >= allowedMax) {
                final LicenseChecker checker = Strings.getInstance(LicenseChecker.class);
                final int messageId = list.isExceptionList()?AppResources.StringIds.msgLiteRestrictionExceptionsList:AppResources.StringIds.msgLiteRestrictionLists;
                checker.showRestrictions(
                        AppContext.context.getString(messageId),
                        null);
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the entry editor for a new entry on this list, but only after the lite limit check
     * passes.
     */
    private void runAddContactDialog() {

        if (!validateBeforeAdd()) return;

        showContactEditor(this.mListId, null);
    }

    /**
     * Opens the contacts browser for this list, again only after the limit check. The password
     * hash is passed along as with every screen this fragment starts. The chosen contacts come
     * back through onActivityResult.
     */
    private void runImportContactDialog() {

        if (!validateBeforeAdd()) return;

        final Intent intent = ContactsBrowser.createPageIntent(-1,
                true, mListId, getPagesForBrowser()).putExtra(
                "password", AppConfig.getPasswordHash());

        this.startActivityForResult(intent, 3);
    }

    /**
     * Handles every action-bar and multi-select menu item. The base class sees the click first.
     */
    @Override
    public void onClick(final MenuItem item) {
        super.onClick(item);

        final int itemId = item.getItemId();
        if (itemId == AppResources.IdRes.menu_select_all) {
            selectAllItems();
        } else if (itemId == AppResources.IdRes.menu_create_contact) {
            runAddContactDialog();
        } else if (itemId == AppResources.IdRes.menu_delete) {
            // Clear All, unless a filter hides some of the list's entries
            if (mAdapter.isAllChecked() && StringUtils.isEmpty(mAdapter.getFilterText())) {
                this.clearSelection();
                DataFactory.Holder.DatabaseHelper.EntryStore.delete()
                        .where("listId = ?", StringUtils.toStringArray(this.mListId)).execute();

                this.setMode(SelectionMode.Normal); // Exit multi-select
            } else {
                // Otherwise every entry in the adapter's dataSet is pushed onto a stack and
                // deleted one by one in wrapDelete, with a progress dialog.
                Stack<Entry> stack = new Stack<Entry>();
                for (final Object entry : Collections.unmodifiableCollection(this.mAdapter.dataSet)) {
                    stack.push((Entry) entry);
                }
                wrapDelete(stack);
            }
        } else if (itemId == AppResources.IdRes.menu_cancel) {
            this.setMode(SelectionMode.Normal);
        } else if (itemId == AppResources.IdRes.menu_import_contact) {
            runImportContactDialog();
        } else if (itemId == AppResources.IdRes.menu_import_from_file) {
            // Both file imports are offered only when requireLicense allows it. A system chooser
            // then picks the file, and its Uri returns through onActivityResult under
            // REQUEST_CHOOSE_FILE or REQUEST_CHOOSE_CSV.
            if (AppConfig.requireLicense(AppContext.context.getString(AppResources.StringIds.msgLiteRestrictionImportFromFile))) {
                final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT).setType(CHOOSE_FILE_MIME_TYPE);
                this.startActivityForResult(Intent.createChooser(fileIntent,
                        AppContext.context.getString(AppResources.StringIds.import_from_file_chooser_title)), REQUEST_CHOOSE_FILE);
            }
        } else if (itemId == AppResources.IdRes.menu_import_from_csv) {
            if (AppConfig.requireLicense(AppContext.context.getString(AppResources.StringIds.msgLiteRestrictionImportFromFile))) {
                final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT).setType(CHOOSE_CSV_MIME_TYPE);
                this.startActivityForResult(Intent.createChooser(fileIntent,
                        AppContext.context.getString(AppResources.StringIds.import_from_csv_chooser_title)), REQUEST_CHOOSE_CSV);
            }
        } else if (itemId == AppResources.IdRes.menu_sort) {
            // The next sort order is stored before the icon is updated. The loader is restarted
            // only when there are rows, because ContactLoader reads the sort query again each time
            // it runs.
            AppConfig.cycleContactsSortOrder();
            setSortMenuIcon(item);

            // Reload
            if (mAdapter.getCount() > 0)
                getLoaderManager().restartLoader(ENTRY_LOADER, getArguments(), this);
        } else if (itemId == AppResources.IdRes.menu_search) {
            // The search action toggles the filter box: it shows the box when hidden and hides it
            // when visible.
            showFilterEdit(filterEdit.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Deletes the given entries on the dialog's background thread through one writable session.
     * Cancelling stops the loop after the current entry. The entries deleted so far stay deleted.
     * Example with 3 entries: progress goes 0, 1, 2, 3. If cancel arrives after the second, only
     * two are removed. beginUpdate is paired with endUpdate in onComplete, which also leaves
     * multi-select mode.
     */
    private void wrapDelete(List<Entry> entries) {
        final Database session = Database.getWritable();
        final List<Entry> entries_ = entries;
        Dialogs.showProgress(AppContext.context.getString(AppResources.StringIds.titleProgressWorking),
                AppContext.context.getString(AppResources.StringIds.del_entries_progress_msg),
                false, new DialogCallback() {
                    // Set from onCancel and read by the background loop between deletions. It is
                    // the only way the loop stops before it reaches the end of the list.
                    boolean cancelled = false;

                    @Override
                    public void onCancel(DialogHandle handle) {
                        super.onCancel(handle);
                        cancelled = true;
                    }

                    @Override
                    public void doInBackground(DialogHandle handle) {
                        mAdapter.beginUpdate();

                        final int count = entries_.size();
                        handle.setProgress(0);
                        handle.setMax(count);

                        int i = 0;
                        while (i < count && !cancelled) {
                            final Entry entry = entries_.get(i++);
                            entry.delete(session);
                            handle.setProgress(i);
                        }
                    }

                    @Override
                    public void onComplete(DialogHandle handle) {
                        super.onComplete(handle);
                        ContactsFragment.this.setMode(SelectionMode.Normal);
                        mAdapter.endUpdate();
                    }

                }, 150, true);
    }

    /**
     * With no entry, a blank one is made for the given list, so the editor creates rather than
     * edits. Passing an existing entry opens it for editing.
     */
    private void showContactEditor(final int listId, Entry contact) {

        if (contact == null) {

            contact = new Entry();
            contact.listId = listId;
        }

        startActivity(EntryEditorActivity.createEditIntent(contact).putExtra(
                "password", AppConfig.getPasswordHash()));
    }

    /**
     * Dispatches on the request code, and each branch also requires RESULT_OK, so cancelled
     * pickers and screens do nothing. The CSV branch checks the file extension before handing the
     * path to CSVImportActivity. The behavior branch rebuilds the sample entry from the returned
     * "entry" bundle.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debugf("ContactsFragment.onActivityResult", "requestCode: %s. resultCode: %s. data: %s",
                requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            final String[] filePath = checkPickFileIntent(data);
            // checkPickFileIntent returns {error, uri}. Import runs only when there is no error
            // and the uri is non-empty.
            if (StringUtils.isEmpty(filePath[0]) && StringUtils.isNotEmpty(filePath[1]))
                this.doImportFromFile(filePath[1]);
            else {
                Logger.warnf("ContactsFragment.onActivityResult",
                        "Choose file request returns data with error: %s", filePath[0]);
                Toast.makeText(getActivity(),
                        AppResources.StringIds.import_from_file_invalid_path, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (requestCode == REQUEST_CHOOSE_CSV && resultCode == Activity.RESULT_OK) {
            final String[] filePath = checkPickFileIntent(data);
            if (StringUtils.isEmpty(filePath[0]) && StringUtils.isNotEmpty(filePath[1])) {
                if (checkCSVFile(filePath[1]))
                    this.doImportFromCSV(filePath[1]);
                else {
                    Logger.warnf("ContactsFragment.onActivityResult", "Not a csv file", filePath[1]);
                    Toast.makeText(getActivity(),
                            AppResources.StringIds.csv_import_wrong_file_ext, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Logger.warnf("ContactsFragment.onActivityResult",
                        "Choose file request returns data with error: %s", filePath[0]);
                Toast.makeText(getActivity(),
                        AppResources.StringIds.import_from_file_invalid_path, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (requestCode == REQUEST_GET_BEHAVIOR && resultCode == Activity.RESULT_OK
                && data != null) {
            // A missing bundle or a missing "entry" key is only logged. In that case no entries
            // are created and mNumbers is left as it was.
            final Bundle bundle = data.getExtras();
            if (bundle == null || !bundle.containsKey("entry")) {
                Logger.debugf("ContactsFragment.onActivityResult", "bad data bundle: %s", bundle);
            } else {
                final Entry bEntry = (Entry) new Entry().readFromBundle(bundle.getBundle("entry"), "entry");
                this.createEntries(bEntry);
            }

        } else if (requestCode == REQUEST_ADD_CONTACTS && resultCode == Activity.RESULT_OK) {

            // Adds the contacts returned by the browser. Parsing the result shows an indeterminate
            // bar, because its size is unknown. Each parsed contact then gets its list-type
            // defaults and is saved, and the bar advances by one per contact.
            Dialogs.setActivity(getActivity());
            Dialogs.runWithProgress(AppResources.StringIds.titleProgressWorking,
                    AppResources.StringIds.progressAddingNumbers, false, new DialogCallback() {
                        @Override
                        public void doInBackground(DialogHandle handle) {

                            handle.setIndeterminate(true);
                            final List<Entry> contacts = ContactsBrowser.parseResult(data);
                            handle.setIndeterminate(false);

                            handle.setMax(contacts.size());
                            handle.setProgress(0);

                            final int count = contacts.size();
                            for (int i = 0; i < count; ++i) {
                                final Entry contact = contacts.get(i);
                                contact.applyListTypeDefaults();
                                contact.save();

                                handle.advance();
                            }
                        }
                    }, 0, false);
        }
    }

    private boolean checkCSVFile(String filePath) {
        final int dotPos = filePath.lastIndexOf(".");
        if (dotPos != -1) {
            final String ext = filePath.substring(dotPos + 1).toLowerCase();
            if (ext.equals("txt") || ext.equals("csv")) return true;
        }
        return false;
    }

    /**
     * The result is always a two-element array: index 0 holds an error text or null, and index 1
     * holds the picked Uri as text (content:// or file://), to be read through the ContentResolver,
     * or null.
     */
    private String[] checkPickFileIntent(final Intent intent) {
        String filePath = null;
        String error = null;

        if (intent == null)
            error = "intent = null";
        else {
            final Uri uri = intent.getData();
            if (uri == null)
                error = "uri = null";
            else {
                filePath = uri.toString();
            }
        }
        return new String[] {
                error, filePath
        };
    }

    /**
     * Reads the picked file's lines on a background thread, reporting percent progress. A missing
     * file or a read error posts a toast to the UI thread and leaves mNumbers empty.
     */
    private void doImportFromFile(final String path) {
        Logger.debugf("ContactsFragment", "doImportFromFile(%s)", path);

        Dialogs.runWithProgress(AppResources.StringIds.titleProgressWorking,
                AppResources.StringIds.csv_import_reading_file, false, new DialogCallback() {

                    @Override
                    public void doInBackground(final DialogHandle handle) {
                        // Read progress is reported on a 0..100 scale. Each read starts with
                        // no numbers, so a failed read imports nothing.
                        handle.setMax(100);
                        mNumbers = Collections.emptyList();
                        try {
                            mNumbers = ImportHelper.readLinesFromFile(path,
                                    new ImportHelper.ReadProgressListener() {

                                        @Override
                                        public void onProgress(final int progress) {
                                            handle.setProgress(progress);
                                        }
                                    });
                        } catch (final FileNotFoundException e) {
                            Logger.exception("ContactsFragment.doImportFromFile", "file not found", e);
                            Strings.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            AppResources.StringIds.import_from_file_not_found,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (final IOException e) {
                            Logger.exception("ContactsFragment.doImportFromFile", "IO error", e);
                            Strings.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            AppResources.StringIds.import_from_file_io_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(final DialogHandle handle) {
                        super.onComplete(handle);
                        try {
                            // Empty results, including those from a failed read, only show a "no
                            // numbers" toast. For an exception list, the behavior screen is opened
                            // first with a blank entry for this list, and createEntries runs later
                            // from onActivityResult. For any other list, entries are created right
                            // away with list defaults.
                            if (!mNumbers.isEmpty()) {
                                if (isException) {
                                    Entry entry = new Entry();
                                    entry.listId = mListId;
                                    final Intent intent = EntryBehaviorActivity
                                            .createBehaviorIntent(entry);
                                    startActivityForResult(intent.putExtra(
                                            "password", AppConfig.getPasswordHash()),
                                            ContactsFragment.this.REQUEST_GET_BEHAVIOR);
                                } else
                                    createEntries(null);
                            } else {
                                Logger.debug("ContactsFragment.doImportFromFile", "no numbers found");
                                Toast.makeText(getActivity(),
                                        AppResources.StringIds.import_from_file_no_numbers,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (final Exception e) {
                            Logger.exception("ContactsFragment.doImportFromFile", "unknown error",
                                    e);
                            Toast.makeText(getActivity(),
                                    AppResources.StringIds.import_from_file_unknown_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void doImportFromCSV(final String path) {
        Logger.debugf("ContactsFragment", "doImportFromCSV(%s)", path);
        startActivity(CSVImportActivity.createIntent(path, mListId).putExtra(
                "password", AppConfig.getPasswordHash()));
    }

    /**
     * Does nothing when mNumbers is null or empty. Otherwise it builds one template entry and lets
     * ImportHelper create an entry per number from it, then reports how many were created.
     */
    private void createEntries(final Entry sample) {
        if (mNumbers != null && !mNumbers.isEmpty())
            Dialogs.runWithProgress(AppResources.StringIds.titleProgressWorking,
                    AppResources.StringIds.csv_import_creating_entries, false,
                    new DialogCallback() {

                        // Count returned by ImportHelper. It is written on the background thread
                        // and shown in the completion toast.
                        int newCount = 0;

                        @Override
                        public void doInBackground(final DialogHandle handle) {

                            // Without a sample, the template takes this list's type defaults. With
                            // a sample from the behavior screen, its settings are kept and only
                            // the list id is replaced. In both cases entryType is forced to 0,
                            // which the renderer displays as a formatted number.
                            final Entry entry;
                            if (sample == null) {
                                entry = new Entry();
                                entry.listId = mListId;
                                entry.applyListTypeDefaults();
                            } else {
                                entry = sample;
                                entry.listId = mListId;
                            }
                            entry.entryType = 0;

                            newCount = ImportHelper.createFromNumbers(handle, entry, mNumbers);
                        }

                        @Override
                        public void onComplete(final DialogHandle handle) {
                            super.onComplete(handle);
                            mAdapter.endUpdate();

                            Toast.makeText(
                                    getActivity(),
                                    Strings.format(
                                            AppResources.StringIds.import_from_file_new_count,
                                            this.newCount), Toast.LENGTH_LONG).show();
                        }

                        // beginUpdate runs when the dialog starts, and endUpdate runs in
                        // onComplete, so the adapter's update window spans the whole background
                        // insert.
                        @Override
                        public void onStart(final DialogHandle handle) {
                            super.onStart(handle);
                            mAdapter.beginUpdate();
                        }
                    });
    }

    /**
     * Clicking the purchase footer in normal mode requests a purchase. In multi-select mode, the
     * click toggles selection. Otherwise the entry opens in the editor. Positions are shifted by
     * the header count so they index the adapter and not the ListView.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (v == mFooter) {
            if (getMode() == SelectionMode.Normal)
                AppConfig.requestPurchase2();
        } else if (getMode() == SelectionMode.MultiSelect) {
            super.onListItemClick(l, v, position - l.getHeaderViewsCount(), id);
        } else
            // Show contact
            showContactEditor(this.mListId, this.mAdapter.getItem(position
                    - l.getHeaderViewsCount()));
    }

    /**
     * Long-pressing the footer is ignored by returning false. Any other row goes to the base class
     * with its position shifted past the headers, as in onListItemClick.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        if (view == mFooter)
            return false;
        else
            return super.onItemLongClick(parent, view, position
                    - this.getListView().getHeaderViewsCount(), id);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds the list in a fixed order: restore state, set tooltips, create the adapter, add the
     * footer when unlicensed, attach the adapter, then start the loader. The loader is started
     * after the adapter exists, because onLoadFinished writes into it.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // After recreation, the list id and exception flag are read back from saved state, because
        // the no-argument constructor does not set them.
        if (savedInstanceState != null) {
            mListId = savedInstanceState.getInt(LIST_ID);
            isException = DataFactory.Holder.DatabaseHelper.EntryListStore.findById(mListId).isExceptionList();
        }

        // region Setup Tooltips
        mTooltip.updateTooltips(
                this.getResources().getStringArray(
                        isException ? AppResources.ArrayRes.exceptions_tooltips
                                : AppResources.ArrayRes.contacts_tooltips),
                this.getResources().getStringArray(AppResources.ArrayRes.last_tip));
        // endregion

        mAdapter = new DataSourceAdapter<Entry>(getActivity(), null, 1, initRenderer(), false);

        // The footer and its observer exist only for unlicensed users. The footer is added before
        // setAdapter, because older ListView versions reject footers added after an adapter is
        // set. It starts hidden.
        if (!AppConfig.isLicensed2()) {
            // Shows the purchase footer only when the row count is exactly the lite limit, 1 for
            // exception lists and 5 otherwise, and hides it when the data is invalidated. Example:
            // a normal list with 5 rows shows it; with 4 or 6 rows it stays hidden.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (ContactsFragment.this.mFooter != null)
                        ContactsFragment.this.mFooter
                                .setVisibility(ContactsFragment.this.mAdapter.getCount() == (isException ? 1
                                        : 5) ? View.VISIBLE
                                        : View.GONE);
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    if (ContactsFragment.this.mFooter != null)
                        ContactsFragment.this.mFooter.setVisibility(View.GONE);
                }
            });

            mFooter = LayoutInflater.from(getActivity()).inflate(
                    AppResources.LayoutRes.contacts_list_footer, null);
            mFooter.setVisibility(View.GONE);
            this.getListView().addFooterView(mFooter);
        }
        this.getListView().setAdapter(mAdapter);
        getLoaderManager().initLoader(ENTRY_LOADER, getArguments(), this);

        this.getListView().setOnScrollListener(this);

        // Pressing Done on the keyboard hides the filter box and its keyboard, but keeps the typed
        // text, so the filter stays applied.
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showFilterEdit(false);
                    return true;
                }

                return false;
            }
        });
    }

    protected Renderer<Entry> initRenderer() {
        return new ContactRenderer();
    }

    /**
     * The empty-state Create and Import buttons lead to the same checked flows as the matching
     * menu items.
     */
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        if (v == btnCreate)
            runAddContactDialog();
        else if (v == btnImport) runImportContactDialog();
    }

    /**
     * The list id is saved so onActivityCreated can restore it and the exception flag after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putInt(LIST_ID, mListId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the adapter's filter on each change, and the renderer's matches method decides which
     * rows stay.
     */
    protected void onFilterTextChanged(String text) {
        mAdapter.getFilter(false).filter(text);
    }

    /**
     * The watcher is removed while the base class restores view state and added back afterwards.
     * This keeps the restored text in filterEdit from re-triggering onFilterTextChanged during
     * restoration.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        this.filterEdit.removeTextChangedListener(this.filterWatcher);

        super.onViewStateRestored(savedInstanceState);

        this.filterEdit.addTextChangedListener(this.filterWatcher);
    }

    /**
     * Returns null rather than empty text before the view has been bound.
     */
    protected String getFilterText() {
        return this.filterEdit != null ? this.filterEdit.getText().toString() : null;
    }

    /**
     * Returns early when the box is already in the requested state. Showing the box focuses it and
     * then opens the keyboard. Hiding it closes the keyboard before clearing focus and hiding the
     * box.
     */
    protected void showFilterEdit(boolean show) {
        if (show == (filterEdit.getVisibility() == View.VISIBLE)) return;

        if (show) {
            filterEdit.setVisibility(View.VISIBLE);
            filterEdit.requestFocus();

            showKeyboard(true);
        } else {
            showKeyboard(false);
            filterEdit.clearFocus();
            filterEdit.setVisibility(View.GONE);
        }

    }

    /**
     * SHOW_FORCED opens the keyboard even though the focus came from code and not from a touch.
     * Hiding goes through the box's window token.
     */
    private void showKeyboard(final boolean show) {
        if (show)
            mInputMethodManager.showSoftInput(filterEdit, InputMethodManager.SHOW_FORCED);
        else
            mInputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
    }

    /**
     * Any scroll that is not idle hides the filter box. The text, and so the filter, is kept.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) showFilterEdit(false);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    /**
     * Search mode is on while filter text is present, even when the box is hidden, or while the
     * box is visible with no text.
     */
    protected boolean isSearching() {
        return StringUtils.isNotEmpty(getFilterText()) || (filterEdit != null && filterEdit.getVisibility() == View.VISIBLE);
    }

    /**
     * While searching, Back clears the text, which resets the filter through the watcher, and
     * hides the box. It returns true to consume the press. Otherwise it returns false so the host
     * handles Back.
     */
    @Override
    public boolean onBackPressed() {
        if (isSearching()) {
            filterEdit.setText("");
            showFilterEdit(false);

            return true;
        } else
            return false;
    }

    private int getPagesForBrowser() {
        return -1;
    }

    @Override
    public void onSelectItems(final int count, final boolean moreSelected) {
    }

    @Override
    public boolean usingActivation() {
        return false;
    }

    // endregion

    // region Contact Renderer
    final class ContactRenderer extends SelectableRenderer implements ItemMatcher {
        // region Fields
        String callsLabel;
        String messagesLabel;
        String[] callHandlingOptions;
        String[] messageHandlingOptions;

        // endregion

        public ContactRenderer() {
            // Labels and option arrays are read once, when the renderer is built, from the
            // application context's resources.
            this.callsLabel = AppContext.context.getResources().getString(
                    AppResources.StringIds.calls);
            this.messagesLabel = AppContext.context.getResources().getString(
                    AppResources.StringIds.messages);
            this.callHandlingOptions = AppContext.context.getResources().getStringArray(
                    AppResources.ArrayRes.call_handling);
            this.messageHandlingOptions = AppContext.context.getResources().getStringArray(
                    AppResources.ArrayRes.message_handling);
        }

        /**
         * A row matches when the filter text matches either its name or its formatted number, so
         * typing part of a number finds entries whose stored number is formatted differently.
         */
        @Override
        public boolean matches(final Object item, final String text) {
            final Entry entry = (Entry) item;
            return (matches(entry.entryName, text) || matches(AppUtils.formatNumber(entry.entryNumber), text));

        }

        /**
         * Fills one row from an Entry, with matches of the current filter text highlighted.
         */
        @Override
        public void bindItemView(final AdapterHost adapterHost, final Object data, final int pos,
                              final View view, final int flags, final int state) {
            final Entry entry = (Entry) data;

            final ViewHolder h = (ViewHolder) ViewHolder.fromView(view);
            h.entry = entry;
            final CharSequence constraints = adapterHost.getFilterText();
            // With no name, the number or type text goes in the name view and the phone view is
            // hidden. With a name, both views show.
            if (entry.entryName == null || entry.entryName.isEmpty()) {
                setEntryText(h.contactName, entry, constraints);
                h.contactPhone.setVisibility(View.GONE);
            } else {
                h.contactPhone.setVisibility(View.VISIBLE);
                h.contactName.setText(highlightMatch(entry.entryName, constraints, this.highlightColor));
                setEntryText(h.contactPhone, entry, constraints);
            }

            // On non-exception lists, an entry whose override is non-zero is marked with "*", and
            // any other entry has the mark cleared. On exception lists, this code never sets the
            // marker text.
            if (!isException) {
                if (entry.override != 0)
                    h.changeable.setText("*");
                else
                    h.changeable.setText("");
            }
        }

        /**
         * Entries of type 0 show their formatted, highlighted number. Any other type shows its
         * type description instead.
         */
        private void setEntryText(TextView textView, Entry entry, CharSequence constraints) {
            if (entry.entryType == 0)
                textView.setText(highlightMatch(AppUtils.formatNumber(entry.entryNumber), constraints, highlightColor));
            else
                textView.setText(entry.getTypeDescription());
        }

        /**
         * Each new row view comes from a fresh ViewHolder, which later lets bindItemView find its
         * child views through ViewHolder.fromView.
         */
        @Override
        public View newView(final AdapterHost adapterHost, final Object object, final ViewGroup parent, final int arg3) {
            return new ViewHolder(adapterHost, parent).itemView;
        }

        // region View Holder
        @LayoutId(id = "R.layout.entry_contact_item")
        class ViewHolder extends tiny.lib.misc.app.ViewHolderBase {
            /**
             * Entry last bound to this row, kept on the holder with the row's child views.
             */
            Entry entry;

            @ViewId(id = "R.id.changeable") TextView changeable;
            @ViewId(id = "R.id.contactName") TextView contactName;
            @ViewId(id = "R.id.contactPhone") TextView contactPhone;

            public ViewHolder(final AdapterHost host, final ViewGroup parent) {
                super(host, parent);
            }
        }

        // endregion
    }

    // endregion

    // region Contact Loader
    static final class ContactLoader extends EntityLoader {
        /**
         * Id of the list whose entries are queried. It is fixed when the loader is built, so a
         * different list needs a new loader.
         */
        int listId;

        public ContactLoader(final Context context, final int listIdRef) {
            super(context);

            this.listId = listIdRef;
        }

        /**
         * Runs off the UI thread and returns this list's entries ordered by the sort query current
         * at load time. Restarting the loader therefore applies a changed sort order.
         */
        @Override
        public Object loadInBackground() {
            return DataFactory.Holder.DatabaseHelper.EntryStore.findByListId(this.listId, AppConfig.getContactsSortQuery());
        }
    }
    // endregion
}
