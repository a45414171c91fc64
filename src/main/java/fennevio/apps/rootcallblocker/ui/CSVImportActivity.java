/*
 * Imports a CSV file into an existing list. It reads the file's Uri text and the list id from
 * saved state or the launching intent, and closes at once when either is missing. Otherwise it
 * finds the CSVImportFragment in its layout, gives it the path and the resolved EntryList, and
 * posts a CSVImportFragmentStartTask to begin. onSaveInstanceState writes back the same two keys
 * that createIntent sets.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.fragments.CSVImportFragment;
import fennevio.apps.rootcallblocker.ui.fragments.CSVImportFragmentStartTask;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;

/**
 * Both extras are required: an empty path or a list id of 0 closes the activity. The path is the
 * picked file's Uri as text (content:// or file://).
 */
@LayoutId(value = "R.layout.csv_import_activity")
public class CSVImportActivity extends BaseThemedActivity {
    /**
     * Both are kept so onSaveInstanceState can write them back under the same keys.
     */
    private String csvPath;
    private int listId;
    private CSVImportFragment importFragment;

    /**
     * Builds the launch intent with the two extras onCreate reads; listId must name a stored list
     * for the import to start.
     */
    public static Intent createIntent(String path, int listId) {
        Intent intent = IntentUtils.create(CSVImportActivity.class);
        return intent.putExtra("EXTRA_CSV_PATH", path).putExtra("EXTRA_LIST_ID", listId);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // On recreation the saved state is used; the intent extras are read only on a first
        // launch.
        if (bundle == null)
            bundle = this.getIntent().getExtras();

        if (bundle == null) {
            finish();
            return;
        }

        this.csvPath = bundle.getString("EXTRA_CSV_PATH");
        // A missing list id reads as 0 and is rejected below.
        this.listId = bundle.getInt("EXTRA_LIST_ID", 0);
        if (StringUtils.isEmpty(this.csvPath)) {
            Logger.error("CSVImportActivity", "onCreate: empty path");
            this.finish();
        } else if (this.listId == 0) {
            Object[] args = new Object[1];
            args[0] = Integer.valueOf(this.listId);
            Logger.error("CSVImportActivity", "onCreate: listId = %s", args);
            this.finish();
        } else {
            // The fragment is looked up by id in the inflated layout, not created here, and it is
            // dereferenced below, so the layout must provide it.
            this.importFragment = (CSVImportFragment) this.getSupportFragmentManager()
                    .findFragmentById(AppResources.IdRes.fragment);
            CSVImportFragment fragment = this.importFragment;
            String path = this.csvPath;
            int id = this.listId;

            // hand the file and the target list to the import fragment and start it
            if (StringUtils.isEmpty(path)) {
                Logger.error("CSVImportFragment", "start(): empty filePath");
            } else {
                fragment.filePath = path;
                // The id is resolved to its EntryList now; an id with no stored list logs an error
                // and no import starts.
                fragment.entryList = DataFactory.Holder.instance.entryLists.get(id);
                if (fragment.entryList == null) {
                    Logger.error("CSVImportFragment", "start(): mEntryList == null");
                } else {
                    // The import starts by posting a CSVImportFragmentStartTask through the
                    // fragment instead of running it inline in onCreate.
                    fragment.post(new CSVImportFragmentStartTask(fragment));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as createIntent, so onCreate reads a recreated activity's values
        // through the same path as a first launch.
        outState.putString("EXTRA_CSV_PATH", this.csvPath);
        outState.putInt("EXTRA_LIST_ID", this.listId);
        super.onSaveInstanceState(outState);
    }
}
