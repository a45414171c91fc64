/*
 * Edits only the behavior settings of an Entry passed in the launch intent and returns the edited
 * Entry to the caller. The entry travels both ways as a nested Bundle under "entry". trySave does
 * not call the base save; it puts the subject into the result and finishes.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorPage;
import fennevio.apps.rootcallblocker.ui.fragments.editors.entry.EntryEditorBehaviorFragment;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import java.util.List;

import tiny.lib.misc.utils.IntentUtils;

public class EntryBehaviorActivity extends EntryEditorActivity {

    /**
     * Used both as the intent extra name and as the key prefix inside the nested bundle.
     */
    public static final String EXTRA_ENTRY = "entry";

    public static Intent createBehaviorIntent(Entry entry) {
        return putEntryExtra(IntentUtils.forClass(EntryBehaviorActivity.class), entry);
    }
    
    /**
     * The nested bundle matches the inherited readDbObject, which reads getBundle("entry") with
     * prefix "entry".
     */
    private static Intent putEntryExtra(Intent intent, Entry entry) {
        Bundle bund = new Bundle();
        entry.writeToBundle(bund, EXTRA_ENTRY);
        intent.putExtra(EXTRA_ENTRY, bund);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadHelper.onActivityCreate();
    }

    @Override
    public final void addPages(List pages) {
        pages.add(new EntryEditorBehaviorFragment(this, getString(StringIds.tabBehavior)));
    }

    @Override
    public final boolean trySave() {
        
        Intent intent = new Intent();
        // subject is the inherited object being edited; it is returned with the same bundle layout
        // the launch intent used.
        intent = putEntryExtra(intent, (Entry)subject);
        setResult(RESULT_OK, intent);
    
        finish();
        
        return true;
    }
    
    /**
     * The result is marked cancelled before the base decides whether leaving is allowed, so
     * leaving without trySave never reports RESULT_OK.
     */
    @Override
    public final boolean canFinish() {
        setResult(RESULT_CANCELED);
        return super.canFinish();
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
    
}
