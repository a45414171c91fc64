/*
 * Edits the main fields of one Entry held by the editor host: a name and a number auto-complete
 * field, a wildcard panel with a checkbox, and an optional list selector. onViewCreated fills the
 * views from the entry, reads the arguments and, when the selector is requested, starts a loader
 * whose result preselects the entry's list. Number edits show or hide the wildcard panel, and the
 * checkbox switches entryType between 2 and 0. isComplete checks the fields and isValid writes
 * them back into the entry. Picking another list in the spinner rewrites call and message handling
 * and override flags by list type, keeping a snapshot in listBaseEntry so a later move can restore
 * them.
 */
package fennevio.apps.rootcallblocker.ui.fragments.editors.entry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.ui.ContactsBrowser;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.base.VisibilityAnimator;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorHost;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorPreferenceFragment;
import fennevio.apps.rootcallblocker.ui.base.editors.PagerEditorActivity;
import fennevio.apps.rootcallblocker.ui.fragments.LogsFragment;
import fennevio.apps.rootcallblocker.ui.renderers.ListsSpinnerRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.ContactNumberAutoCompleteTextView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.EntityLoader;

import java.util.List;
import java.util.regex.Pattern;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import com.nineoldandroids.view.ViewHelper;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;

/**
 * The fragment itself is the listener for number text changes, spinner selection, checkbox changes
 * and editor actions, so all of these callbacks share the fields below.
 */
@LayoutId(id = "R.layout.entry_editor_main_fragment")
public class EntryEditorMainFragment extends EditorPreferenceFragment<Entry> implements LoaderManager.LoaderCallbacks<DataSource<EntryList>>, TextWatcher,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    // region constants
    private static final String TAG = "EntryEditorMainFragment";

    // characters that make a number a wildcard pattern
    private static final Pattern wildcardPattern = Pattern.compile("[*#]");

    /**
     * Returns false for null and true if a '*' or '#' appears anywhere, e.g. "12*4" gives true and
     * "1234" gives false.
     */
    private static boolean containsWildcard(CharSequence str) {
        return (null == str) ? false : wildcardPattern.matcher(str).find();
    }
    // endregion

    // region Fields

    @ViewId(id = "R.id.nameText")
    ContactNumberAutoCompleteTextView nameText;

    @ViewId(id = "R.id.numberText")
    ContactNumberAutoCompleteTextView numberText;

    @ViewId(id = "R.id.wcCheckBox")
    CheckBox wcCheckBox;

    @ViewId(id = "R.id.wcHelpButton", clickable = true)
    private TextView wcHelpButton;

    @ViewId(id = "R.id.wcPanel")
    ViewGroup wcPanel;

    @ViewId(id = "R.id.listSelectView")
    ViewGroup listSelectView;

    @ViewId(id = "R.id.listSelector")
    Spinner listSelector;

    @ViewId(id = "R.id.browseButton", clickable = true)
    private Button browseButton;

    /**
     * Created only when show_list_selector is set; the loader that feeds it is started only in
     * that case, so the loader callbacks never see it null.
     */
    DataSourceAdapter<EntryList> listAdapter;

    /**
     * Snapshot of the entry taken when it leaves a list of type 0; later moves read its override,
     * callHandling and messageBlocking to restore them. It lives only in this fragment instance.
     */
    private Entry listBaseEntry;

    /**
     * List used to open the contacts browser and to preselect the spinner once the lists load.
     */
    int listId;

    private boolean showListSelector;
    private boolean openBrowser;

    /**
     * Set once the user clicks the checkbox; after that, showing the panel no longer ticks the
     * checkbox automatically.
     */
    private boolean wildcardChecked;
    /**
     * True when a type 0 entry already had a wildcard number as it was shown; like
     * wildcardChecked, it stops the automatic tick.
     */
    private boolean numberHasWildcard;
    // endregion

    public EntryEditorMainFragment() {
        // No-argument constructor, the one the framework calls when it re-creates the fragment.
        super();
    }

    /**
     * Lint's ValidFragment check is suppressed because this constructor takes arguments; system
     * re-creation goes through the no-argument constructor instead.
     */
    @SuppressLint("ValidFragment")
    public EntryEditorMainFragment(EditorHost<Entry> editorHost, String title, Bundle args) {
        super(editorHost, title, args);
    }

    // region Editor callbacks
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On re-creation the saved state bundle is read in place of the arguments, so the keys
        // below are looked up there.
        final Bundle args = (savedInstanceState == null) ? getArguments() : savedInstanceState;

        // Picking a contact suggestion in the number field copies that contact's display name into
        // the name field.
        numberText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Contact) {
                    nameText.setText(((Contact) item).getDisplayName());
                }
            }
        });
        // Picking a contact by name fills the number with its formatted primary number; contacts
        // with no primary number leave the number untouched.
        nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Contact && ((Contact) item).getPrimary() != null) {
                    numberText.setText(((Contact) item).getPrimary().getNumberFormatted());
                }
            }
        });

        // Suggestions start after one typed character.
        numberText.setThreshold(1);
        final Entry entry = subject.getSubject();

        // Underlines the help text so it reads as a link; its click is handled in onClick.
        wcHelpButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        if (null != entry) {
            showEntry(entry);

            // A new entry with no number gets focus on the name field and the keyboard 500 ms
            // later; any other entry hides the keyboard.
            if (entry.isNew() && StringUtils.isEmpty(entry.entryNumber)) {
                nameText.requestFocus();
                Strings.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) AppContext.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nameText, 0);
                    }
                }, 500);
            } else {
                final InputMethodManager imm = (InputMethodManager) AppContext.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
            }
        }

        // The text and checked listeners are attached only after showEntry, so filling the fields
        // and ticking the checkbox from the stored entry neither re-runs onTextChanged nor changes
        // entryType.
        numberText.addTextChangedListener(this);
        numberText.setOnEditorActionListener(this);
        numberText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameText.setThreshold(1);
        nameText.setCompleteItemType(BaseContact.DisplayMode.Name);
        nameText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        wcCheckBox.setOnCheckedChangeListener(this);
        // The checkbox has both listeners: the click marks a user choice (wildcardChecked), the
        // checked change sets entryType.
        wcCheckBox.setOnClickListener(this);

        showListSelector = null != args && args.getBoolean("show_list_selector", false);
        openBrowser = null != args && args.getBoolean("open_browser", false);
        // With no arguments or no "list_id", the active list is used.
        listId = null != args ? args.getInt("list_id", AppConfig.getActiveListId()) : AppConfig.getActiveListId();
        // The adapter starts with no cursor; loader 0 supplies the lists, and the spinner gets the
        // adapter only in onLoadFinished.
        if (showListSelector) {
            listAdapter = new DataSourceAdapter<EntryList>(getActivity(), null, 1, new ListsSpinnerRenderer(), false);
            listSelector.setOnItemSelectedListener(this);
            getLoaderManager().initLoader(0, null, this);
        }

        // Opens the contacts browser at once with request code 2; onActivityResult handles it like
        // the browse button's code 1.
        if (openBrowser) {
            startActivityForResult(ContactsBrowser.createListIntent(listId).putExtra("password", AppConfig.getPasswordHash()), 2);
        }
    }

    /**
     * Number entries show their number and set the panel without animation; other types disable
     * the number field and show the type description as its hint. numberHasWildcard can be true
     * only for entryType 0.
     */
    private void showEntry(Entry entry) {
        numberHasWildcard = (entry.entryType == 0) && containsWildcard(entry.entryNumber);
        nameText.setText(entry.entryName);
        if (entry.isNumberEntry()) {
            numberText.setTextUnFiltered(entry.entryNumber);
            setWildcardPanelVisible(containsWildcard(entry.entryNumber), false);
            numberText.setEnabled(true);
            numberText.setHint(AppResources.StringIds.hint_contact_number);
        } else {
            numberText.setHint(entry.getTypeDescription());
            numberText.setText(null);
            numberText.setEnabled(false);
        }
    }

    /**
     * The number is compared only for number entries; both comparisons go through
     * AppUtils.isSameNumber, and any difference or a base-class change counts as modified.
     */
    @Override
    public final boolean isModified() {
        Entry entry = subject.getSubject();
        return super.isModified() || (entry.isNumberEntry() && !AppUtils.isSameNumber(numberText.getText().toString(), entry.entryNumber))
                || !AppUtils.isSameNumber(nameText.getText().toString(), entry.entryName);
    }

    /**
     * Codes 1 and 2 come from the browse button and the open_browser argument. Only the first
     * chosen entry is used: its type, name, number and account are copied into the subject, which
     * is then redrawn. A cancelled or empty result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    final List<Entry> result = ContactsBrowser.parseResult(data);
                    if (result.size() > 0) {
                        Entry selectedEntry = result.get(0);

                        Entry e = getSubject();
                        e.entryType = selectedEntry.entryType;
                        e.entryName = selectedEntry.entryName;
                        e.entryNumber = selectedEntry.entryNumber;
                        e.accountName = selectedEntry.accountName;

                        showEntry(e);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Trims both fields in place before checking, so the views show the trimmed text even when the
     * check fails.
     */
    @Override
    public final boolean isComplete() {
        numberText.setTextUnFiltered(org.apache.commons.lang3.StringUtils.trimToEmpty(numberText.getText().toString()));
        nameText.setText(org.apache.commons.lang3.StringUtils.trimToEmpty(nameText.getText().toString()));

        final Entry entry = subject.getSubject();

        // A number entry with an empty number gets focus and an error and fails; a failure while
        // setting the error is only logged, and false is still returned.
        if (entry.isNumberEntry() && StringUtils.isEmpty(numberText.getText())) {
                numberText.requestFocus();
            try {
                    numberText.setError(AppContext.context.getString(AppResources.StringIds.error_not_empty));
            } catch (Exception e) {
                Logger.d(TAG,"onValidate()", e);
            }
            return false;
        }

        // Checks the stored entryNumber rather than the field text; either of these two values
        // forces entryType 5.
        if ("-2".equals(entry.entryNumber) || "-1".equals(entry.entryNumber)) {
            entry.entryType = 5;
        }

        // The list restrictions for the entry's listId must pass before the base class decides
        // completeness.
        if (AppConfig.checkEntryRestrictions(entry.listId, entry)) {
            return super.isComplete();
        } else {
            return false;
        }
    }

    /**
     * The browse and help intents both carry the password hash as an extra. Clicks on any other
     * view go to the base class.
     */
    @Override
    public void onClick(View v) {
        if (wcCheckBox == v) {
            wildcardChecked = true;
        } else if (browseButton == v) {
            startActivityForResult(ContactsBrowser.createListIntent(listId).putExtra("password", AppConfig.getPasswordHash()), 1);
        } else if (wcHelpButton == v) {
            startActivity(HelpActivity.createIntent(Uri.parse("help://wildcards")).putExtra("password", AppConfig.getPasswordHash()));
        } else {
            super.onClick(v);
        }
    }

    /**
     * The panel ticks the checkbox only if the user has never clicked it and the shown entry did
     * not already hold a wildcard.
     */
    private boolean shouldShowWildcardPanel() {
        return (!wildcardChecked && !numberHasWildcard);
    }

    /**
     * Returns early when the panel is already in the requested state, so typing "12*3" ticks and
     * animates on the '*' and does nothing on the '3'. Hidden means INVISIBLE, so the panel keeps
     * its layout space.
     */
    private void setWildcardPanelVisible(boolean visible, final boolean animated) {
        if ((visible && View.VISIBLE == wcPanel.getVisibility()) || (!visible && View.VISIBLE != wcPanel.getVisibility())) {
            return;
        }

        if (visible) {
            if (shouldShowWildcardPanel()) {
                // Once the checked listener is attached, this tick runs onCheckedChanged and sets
                // entryType to 2.
                wcCheckBox.setChecked(true);
            }
        }

        if (animated) {
            VisibilityAnimator.animateVisibility(wcPanel, visible ? View.VISIBLE : View.INVISIBLE, 2);
        } else {
            wcPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // The instant path sets alpha back to 1 so the panel is fully opaque after the change.
            ViewHelper.setAlpha(wcPanel, 1.0F);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The whole text is checked again on each edit; deleting the last '*' or '#' hides the panel
     * but leaves the checkbox as it is, and isValid later resets the type.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setWildcardPanelVisible(containsWildcard(s), true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking sets type 0 whatever the type was before.
        subject.getSubject().entryType = isChecked ? 2 : 0;
    }

    @Override
    public void onDetach() {
        // Both fields' suggestion adapters are closed here, before the base class detaches.
        numberText.adapter.close();
        nameText.adapter.close();
        super.onDetach();
    }

    /**
     * Copies the field text into the entry, with the number only for number entries. Type 2 falls
     * back to 0 when the number has no wildcard, e.g. "555*" stays 2 and "555" becomes 0. Clearing
     * the logs name cache is only logged if it throws.
     */
    @Override
    public final boolean isValid() {
        final Entry entry = subject.getSubject();
        entry.entryName = nameText.getText().toString();
        if (entry.isNumberEntry()) {
            entry.entryNumber = numberText.getText().toString();
        }
        if ((entry.entryType == 2) && !containsWildcard(entry.entryNumber)) {
            entry.entryType = 0;
        }
        try {
            LogsFragment.NAMES_CACHE.clear();
        } catch (Exception e) {
            Logger.d(TAG,"onSave()", e);
        }
        return super.isValid();
    }

    /**
     * Moves the entry to the selected list. If either list cannot be found, nothing changes;
     * otherwise the settings are adjusted by old and new list type, and the entry is then saved.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, final long id) {

        final Object item = parent.getAdapter().getItem(position);
        if (item instanceof EntryList) {
            final Entry entry = getSubject();
            final int parentListId = ((EntryList) item)._id;
            // A listId of 0 counts as no current list.
            final EntryList currentList = (entry.listId != 0) ? DataFactory.instance.EntryListStore.findById(entry.listId) : null;
            final EntryList parentList = DataFactory.instance.EntryListStore.findById(parentListId);

            final boolean isNewEntry = entry.isNew();

            // A new entry just takes the new list and its type defaults, then returns without
            // touching override flags or the snapshot.
            if (isNewEntry && parentList != null) {
                entry.listId = parentListId;
                entry.applyListTypeDefaults();
                subject.saveAll();
                return;
            }

            if (currentList != null && parentList != null) {
                if (currentList.listType != parentList.listType) {
                    // moving out of a list of type 0: keep a copy of the entry's own settings
                    if (currentList.listType == 0) {
                        // Snapshot taken with entry.copy(null) before any field is changed below.
                        listBaseEntry = (Entry) entry.copy(null);
                        if (parentList.listType == 1) {
                            // Moving into a type 1 list forces Allow call handling and turns
                            // message blocking off.
                            entry.callHandling = CallAction.Allow.code;
                            entry.messageBlocking = false;
                        } else if (parentList.listType == 2) {
                            // Moving into a type 2 list copies from the old list every setting
                            // group the entry does not override.
                            if (!entry.hasOverrideCallHandling()) {
                                entry.callHandling = currentList.callHandling;
                            }
                            if (!entry.hasOverrideMessageHandling()) {
                                entry.messageBlocking = currentList.messageBlocking;
                            }
                            if (!entry.hasOverrideLog()) {
                                entry.loggingCalls = currentList.loggingCalls;
                                entry.loggingMessages = currentList.loggingMessages;
                            }
                            if (!entry.hasOverrideNotify()) {
                                entry.notificationCalls = currentList.notificationCalls;
                                entry.notificationMessages = currentList.notificationMessages;
                            }
                            if (!entry.hasOverrideAutoReply()) {
                                entry.autoReply = currentList.autoReply;
                                entry.autoReplyText = currentList.autoReplyText;
                            }
                            // 31 is 1+2+4+8+16, the five flag values passed to setOverrideFlags
                            // below.
                            entry.override = 31;
                        }
                    } else if (currentList.listType == 1) {
                        // Leaving a type 1 list restores the snapshot: override always,
                        // callHandling only if still Allow, messageBlocking only if still false.
                        // With no snapshot the current values are kept.
                        if (null != listBaseEntry) {
                            entry.override = listBaseEntry.override;
                            if (entry.callHandling == CallAction.Allow.code) {
                                entry.callHandling = listBaseEntry.callHandling;
                            }
                            if (!entry.messageBlocking) {
                                entry.messageBlocking = listBaseEntry.messageBlocking;
                            }
                        }
                        // Into a type 0 list: flag 8 follows whether calls are not Allowed and
                        // flag 4 whether messages are blocked. If either is set, flags 2, 1 and 16
                        // are also set where logging, notification or auto-reply differ from the
                        // new list.
                        if (parentList.listType == 0) {
                            if (CallAction.Allow.code == entry.callHandling) {
                                entry.setOverrideFlags(8, false);
                            } else {
                                entry.setOverrideFlags(8, true);
                            }
                            if (!entry.messageBlocking) {
                                entry.setOverrideFlags(4, false);
                            } else {
                                entry.setOverrideFlags(4, true);
                            }
                            if (entry.hasOverrideCallHandling() || entry.hasOverrideMessageHandling()) {
                                if ((entry.loggingCalls != parentList.loggingCalls) || (entry.loggingMessages != parentList.loggingMessages)) {
                                    entry.setOverrideFlags(2, true);
                                }
                                if ((entry.notificationMessages != parentList.notificationMessages)
                                        || (entry.notificationCalls != parentList.notificationCalls)) {
                                    entry.setOverrideFlags(1, true);
                                }
                                if ((entry.autoReply != parentList.autoReply)
                                        || ((entry.autoReplyText != null) && !entry.autoReplyText.equals(parentList.autoReplyText))) {
                                    entry.setOverrideFlags(16, true);
                                }
                            }
                        } else if (parentList.listType == 2) {
                            // nothing to adjust when moving to a list of type 2
                        }
                    } else if (currentList.listType == 2) {
                        if (parentList.listType == 0 && null != listBaseEntry) {
                            // restore the override flags saved before leaving the list of type 0
                            entry.override = listBaseEntry.override;
                        }
                    }
                }
                // Reached for every move between two found lists, including lists of the same
                // type, where only listId changes.
                entry.listId = parentListId;
                subject.saveAll();
            }
        }
    }
    // endregion

    @Override
    public Loader<DataSource<EntryList>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; this fragment starts only loader 0.
        return new EntryListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DataSource<EntryList>> loader, final DataSource<EntryList> cursor) {
        // The adapter receives the cursor here, even before the spinner has an adapter.
        listAdapter.changeCursor(cursor);
        // Posted, so the scan runs on the main thread after this callback returns.
        Strings.post(new Runnable() {
            @Override
            public void run() {
                // This scan runs on the UI thread and stops at the first list whose _id
                // equals listId. If no list matches, listSelectView is never made visible.
                int listsCount = listAdapter.getCount();
                for (int i = 0; i < listsCount; i++) {
                    if (listId == listAdapter.getItem(i)._id) {
                        // The listener is removed while selecting, so the preselection does not
                        // run onItemSelected and move the entry; it is attached again right after.
                        listSelector.setOnItemSelectedListener(null);
                        // The adapter is attached on the first match only; later loads reuse it.
                        if (null == listSelector.getAdapter()) {
                            listSelector.setAdapter(listAdapter);
                        }
                        listSelector.setSelection(i);
                        listSelector.setOnItemSelectedListener(EntryEditorMainFragment.this);
                        VisibilityAnimator.animateVisibility(listSelectView, View.VISIBLE, 1);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<DataSource<EntryList>> loader) {
        // Closes the adapter when the loader's data is reset.
        listAdapter.close();
    }

    @Override
    public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
        // 6 and 5 are the Done and Next editor actions; both are consumed even when the subject is
        // not a PagerEditorActivity, and other actions return false for the default handling.
        if ((6 == actionId) || (5 == actionId)) {
            if (subject instanceof PagerEditorActivity) {
                ((PagerEditorActivity) subject).goToSecondPage();
            }
            return true;
        } else
        return false;
    }

    /**
     * Background loader for all lists, used by the spinner.
     */
    static final class EntryListLoader extends EntityLoader<DataSource<EntryList>> {

        public EntryListLoader(Context context) {
            super(context);
        }

        @Override
        public final DataSource<EntryList> loadInBackground() {
            // Highest listPriority first, then by name.
            return DataFactory.instance.EntryListStore.query("listPriority DESC, listName", null);
        }
    }

    /**
     * No selection leaves the entry in its current list.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
