/*
 * Builds its whole view in code: an action bar above a scrolling column that holds a label and a
 * backup/restore button pair for each of the three stores, then a progress bar and a status line.
 * A click goes through start, which asks for the storage permission only for the memory card, and
 * then run. Run gets a deployer from createStore, disables every button through setRunning, and
 * hands deploy or restore to a background thread. Each listener callback ends the operation
 * through showResult, which enables the buttons again and writes the message. The buttons,
 * progressBar and statusText fields are shared by these steps and are set only in onCreateView.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;
import fennevio.apps.rootcallblocker.utils.backup.BackupDeployer;
import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.DimensionUtils;
import tiny.lib.ui.widget.ExActionBar;

/**
 * Page 4 of the main screen: backs the app's data up to, or restores it from, the memory card,
 * Dropbox or Google Drive. One operation runs at a time; while it runs the buttons are disabled
 * and a progress bar shows, and then its result or failure is shown under the buttons.
 */
public class BackupFragment extends Fragment {

    private static final String TAG = "BackupFragment";

    /**
     * The store codes are also indexes into STORE_NAMES and the bounds of the loop in
     * onCreateView, so their order must match that array.
     */
    private static final int STORE_EXTERNAL = 0;
    private static final int STORE_DROPBOX = 1;
    private static final int STORE_DRIVE = 2;

    private static final int[] STORE_NAMES = {
            R.string.backup_store_external, R.string.backup_store_dropbox, R.string.backup_store_drive};

    /**
     * Filled by createButton as the rows are built; setRunning enables or disables every button in
     * it as a group.
     */
    private final List<Button> buttons = new ArrayList<Button>();

    private ProgressBar progressBar;

    private TextView statusText;

    public BackupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // onCreateView can run again on the same fragment when its view is rebuilt; without this,
        // the list would keep the old buttons and setRunning would switch those instead of the
        // visible ones.
        buttons.clear();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ExActionBar actionBar = new ExActionBar(context);
        // Entry 4 of the main menu items is this page's title.
        actionBar.setTitle(getResources().getStringArray(R.array.main_items)[4]);
        actionBar.setIcon(R.drawable.ic_action_bar_logo);
        actionBar.setBackButtonVisible(true);
        actionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the other pages, the icon opens and closes the main menu.
                ((RcbMainActivity) getActivity()).menu.toggle();
            }
        });
        root.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = DimensionUtils.toPixels(16);
        content.setPadding(padding, padding, padding, padding);

        // Runs for stores 0, 1 and 2, adding a label and a button row for each; a new store needs
        // a constant, a name in STORE_NAMES and a case in createStore.
        for (int store = STORE_EXTERNAL; store <= STORE_DRIVE; store++) {
            TextView storeName = new TextView(context);
            storeName.setText(STORE_NAMES[store]);
            content.addView(storeName);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A width of 0 with a weight of 1 for each button splits the row into two equal
            // halves.
            row.addView(createButton(context, R.string.backup_action_backup, store, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(createButton(context, R.string.backup_action_restore, store, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            content.addView(row);
        }

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar);

        statusText = new TextView(context);
        content.addView(statusText);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        // A height of 0 with a weight of 1 lets the scroll view fill all the space below the
        // action bar.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    private Button createButton(Context context, int textId, final int store, final boolean backup) {
        Button button = new Button(context);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(store, backup);
            }
        });
        buttons.add(button);
        return button;
    }

    /**
     * When the permission is refused, run is never reached, so the buttons stay enabled and the
     * status text is left unchanged.
     */
    private void start(final int store, final boolean backup) {
        if (store == STORE_EXTERNAL) {
            // A refusal is shown by PermissionHelper's own dialog.
            PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        run(store, backup);
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            run(store, backup);
        }
    }

    /**
     * Any code other than 1 or 2 falls to the memory card store, so 0 and any unknown value both
     * get the external store.
     */
    private static BackupDeployer createStore(int store) {
        switch (store) {
            case STORE_DROPBOX:
                return AppConfig.createRemotesBackupStore();
            case STORE_DRIVE:
                return AppConfig.createRemotesBackupStoreWrapped();
            default:
                return AppConfig.createExternalBackupStore();
        }
    }

    private void run(int store, final boolean backup) {
        final BackupDeployer deployer = createStore(store);
        // The same list of entity types is used for both directions, so a restore reads back the
        // types a backup writes.
        final List<BackupEntity> entities = AppConfig.getRemoteBackupTypes();
        // The deployer posts these calls to the main thread.
        final BackupDeployer.Listener listener = new BackupDeployer.Listener() {
            @Override
            public void onStatusChanged(BackupDeployer.Stage stage) {
                // Other stages leave the buttons disabled; only Done ends a successful operation.
                if (stage == BackupDeployer.Stage.Done) {
                    if (!backup) {
                        // The restored settings and lists take effect in the services and widgets.
                        AppConfig.applyConfigChange();
                    }
                    showResult(AppContext.context.getString(backup ? R.string.backup_done : R.string.restore_done));
                }
            }

            @Override
            public void onProgress(BackupDeployer deployer, int progress) {
                // Only failures come here: on backup, the local file was not written; on restore,
                // -4 means there is no backup file and any other code an unreadable backup.
                int messageId = backup ? R.string.backup_write_failed
                        : progress == -4 ? R.string.restore_not_found : R.string.restore_read_failed;
                showResult(AppContext.context.getString(messageId));
            }

            @Override
            public void onErrorCode(BackupDeployer deployer, int errorCode) {
                // The deployer turns the code into the message text itself, and that text becomes
                // the status line.
                showResult(deployer.onError(errorCode));
            }
        };

        Logger.debug(TAG, "run(): store %s, backup %s", store, backup);
        // The buttons are disabled before the background work starts, so a second click can't
        // begin another operation while this one runs.
        setRunning(true);
        statusText.setText(R.string.msgWorking);
        // Building and reading the backup file happen inside deploy and restore.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (backup) {
                    deployer.deploy(entities, listener);
                } else {
                    deployer.restore(entities, listener);
                }
            }
        });
    }

    private void showResult(String message) {
        Logger.debug(TAG, "showResult(): %s", message);
        setRunning(false);
        statusText.setText(message);
    }

    private void setRunning(boolean running) {
        // For example, setRunning(true) shows the bar and disables all six buttons;
        // setRunning(false) hides it and enables them again.
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        for (Button button : buttons) {
            button.setEnabled(!running);
        }
    }
}
