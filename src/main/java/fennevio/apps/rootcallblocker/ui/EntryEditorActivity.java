/*
 * Paged editor for an Entry with a main page and a behavior page. The static methods build launch
 * intents that carry the entry bundle and two flags, normalising special numbers first.
 * readDbObject rebuilds the entry from those extras, swaps a saved entry for its database copy,
 * and gives a new entry its list id and list-type defaults. It stores the flags and list id that
 * addPages passes to the main page. Leaving with unsaved changes asks whether to save.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.editors.DbObjectPagedEditor;
import fennevio.apps.rootcallblocker.ui.fragments.editors.entry.EntryEditorBehaviorFragment;
import fennevio.apps.rootcallblocker.ui.fragments.editors.entry.EntryEditorMainFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import java.util.List;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.sorm.PersistentDbObject;

public class EntryEditorActivity extends DbObjectPagedEditor {

    /**
     * Set in readDbObject from the "show_list_selector", "open_browser" and entry values, then
     * forwarded to the main page.
     */
    private boolean showListSelector;
    private boolean openBrowser;
    private int     listId;

    public static Intent createIntentWithoutBrowser(final Entry e) {
        return createIntent(e, false);
    }

    
    /**
     * The passed entry is changed before it is bundled. For example, type 0 with an empty name and
     * number "5551234", if not special, gets the name "5551234". With a null entry only the two
     * flags are set, and showListSelector is always true.
     */
    public static Intent createIntent(final Entry entry, final boolean openBrowser) {
        final Intent intent = IntentUtils.forClass(EntryEditorActivity.class);
        intent.putExtra("show_list_selector", true);
        intent.putExtra("open_browser", openBrowser);
        if (entry != null) {
            // The numbers "-1" and "-2" are entries of type 5
            if ("-1".equals(entry.entryNumber) || "-2".equals(entry.entryNumber)) {
                entry.entryType = 5;
                entry.entryName = entry.getTypeDescription();
            } else if (entry.entryType == 0 && StringUtils.isEmpty((CharSequence) entry.entryName) && !NumberUtils.isSpecialNumber(entry.entryNumber)) {
                entry.entryName = entry.entryNumber;
            }

            final Bundle bund = new Bundle();
            entry.writeToBundle(bund, "entry");
            intent.putExtra("entry", bund);
        }
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The flag is added before super.onCreate, so the editor window can appear over the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        PreloadHelper.onActivityCreate();
    }

    @Override
    public void addPages(final List pages) {
        Bundle bund = new Bundle();
        bund.putBoolean("show_list_selector", showListSelector);
        bund.putBoolean("open_browser", openBrowser);
        bund.putInt("list_id", listId);
        pages.add(new EntryEditorMainFragment(this, getString(StringIds.tabMain), bund));
        pages.add(new EntryEditorBehaviorFragment(this, getString(StringIds.tabBehavior)));
    }

    @Override
    public boolean trySave() {
        return super.trySave();
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        // Leaving the main page (position 0) hides the keyboard its text fields may have opened.
        if (position != 0) {
            final InputMethodManager imm = (InputMethodManager) AppContext.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }


    @Override
    public final boolean canGoBack() {
        if (hasChanges()) {
            Dialogs.create(StringIds.save_changes, StringIds.dialog_add_contact_ifchange, true, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dia, final int which) {
                    switch (which) {
                        case -1: {
                            validateAndFinish();
                            return;
                        }
                        case -2: {
                            cancelEditing();
                            break;
                        }
                    }
                }
            }, new int[] {StringIds.dialog_yes, StringIds.dialog_no, StringIds.dialog_cancel}).show();
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        PreloadHelper.onActivityPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreloadHelper.onActivityResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreloadHelper.onActivitySaveState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PreloadHelper.onActivityRestoreState();
    }

    /**
     * Same intent as createIntentWithoutBrowser.
     */
    public static Intent createEditIntent(Entry entry) {
        return createIntent(entry, false);
    }

    @Override
    public final PersistentDbObject readDbObject(final Bundle settings) {
        Entry rec = null;
        if (settings != null && settings.containsKey("entry")) {
            rec = (Entry) new Entry().readFromBundle(settings.getBundle("entry"), "entry");
        }
        else {
            rec = new Entry();
        }
        // A list id of 0 in the entry means "none", so the active list is used instead. This is
        // taken before any database reload.
        listId = rec.listId != 0 ? rec.listId : AppConfig.getActiveListId();
        showListSelector = settings != null ? settings.getBoolean("show_list_selector", false) : false;
        openBrowser = settings != null ? settings.getBoolean("open_browser", false) : false;

        // A saved entry is replaced by its current database row; if none is found by _id, the
        // bundled copy is kept.
        if (!rec.isNew()) {
            Entry dbrec = DataFactory.Holder.instance.entries.findById(rec._id);
            if (dbrec != null) {
                rec = dbrec;
            }
        }
        else {
            rec.listId = listId;
            rec.applyListTypeDefaults();
        }

        // This repeats the type-5 rule after a reload, so these two numbers are always edited as
        // type 5.
        if ("-2".equals(rec.entryNumber) || "-1".equals(rec.entryNumber)) {
            rec.entryType = 5;
        }

        return rec;
    }
}
