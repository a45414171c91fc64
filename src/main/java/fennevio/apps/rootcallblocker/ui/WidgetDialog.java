/*
 * Transparent full-screen activity that either shows a quick-control panel or, when started with
 * the EXTRA_INTENT_DAEMON extra, only toggles the daemon service. In panel mode, onCreate fills a
 * list of entry lists and wires the buttons. Picking a list makes it the active default, asking
 * first if a current schedule is running. Each button flips a setting or opens the logs before the
 * activity closes. In daemon mode, setupContent runs an access check and the toggle happens in its
 * callback.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.ScheduleTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.base.ActivityActions;
import fennevio.apps.rootcallblocker.ui.base.BaseContentActivity;
import fennevio.apps.rootcallblocker.ui.renderers.BaseListsRenderer;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.sorm.cursor.DataSource;

@LayoutId(value = "R.layout.widget_dialog")
public class WidgetDialog extends BaseContentActivity {

        /**
         * Created only in panel mode; stays null when the daemon extra is set.
         */
        DataSourceAdapter<EntryList> listAdapter;

        @ViewId(value = "R.id.content")
        private ViewGroup content;

        @ViewId(value = "R.id.window")
        private View window;

        @ViewId(value = "R.id.logTV")
        private TextView logTV;

        @ViewId(value = "R.id.serviceTV")
        private TextView serviceTV;

        @ViewId(value = "R.id.scheduleTV")
        private TextView scheduleTV;

        @ViewId(value = "R.id.logsWidBtn")
        private LinearLayout logsWidBtn;

        @ViewId(value = "R.id.scheduleWidBtn")
        private LinearLayout scheduleWidBtn;

        @ViewId(value = "R.id.serviceWidBtn")
        private LinearLayout serviceWidBtn;

        @ViewId(value = "R.id.tvSchedulesEnabled")
        private TextView tvSchedulesEnabled;

        @ViewId(value = "R.id.tvServiceEnabled")
        private TextView tvServiceEnabled;

        @ViewId(value = "R.id.backgroundLayout")
        private LinearLayout backgroundLayout;

//----------------------------------------------------------------------------------------------

        @Override
        public void onCreate(Bundle savedInstanceState) {
                // The configured theme must be applied before super.onCreate so the window and
                // views are built with it.
                setTheme(AppConfig.getWidgetDialogThemeResId());
                super.onCreate(savedInstanceState);

                // Panel mode only: daemon mode skips the list and button setup because
                // setupContent handles that case.
                if (!getIntent().getBooleanExtra("EXTRA_INTENT_DAEMON", false)) {

                        // Lists are ordered by priority, highest first, then by name; rows with
                        // listType 2 are left out. The empty argument array means the where clause
                        // has no placeholders.
                        DataSource cursor
                                = DataFactory.Holder.instance.entryLists.query("listPriority DESC, listName", "listType != 2", new String[0]);

                        listAdapter = new DataSourceAdapter<EntryList>(this, cursor, 1, new BaseListsRenderer(), false);

                        setListAdapter(listAdapter);

                        // Tapping the window area outside the controls reaches clickListener,
                        // which matches none of the button ids and just finishes.
                        window.setOnClickListener(clickListener);
                        logsWidBtn.setOnClickListener(clickListener);
                        scheduleWidBtn.setOnClickListener(clickListener);
                        serviceWidBtn.setOnClickListener(clickListener);

                        // Labels show the settings at creation time; they need no refresh because
                        // each button click closes the activity.
                        tvSchedulesEnabled.setText(AppConfig.isSchedulesEnabled()
                                ? getString(AppResources.string.widget_dlg_item_enabled) : getString(AppResources.string.widget_dlg_item_disabled));

                        tvServiceEnabled.setText(AppConfig.isDaemonServiceEnabled()
                                ? getString(AppResources.string.widget_dlg_item_enabled) : getString(AppResources.string.widget_dlg_item_disabled));
                }

                // Applied in both modes, so the activity fills the screen with no visible
                // background of its own.
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        @Override
        public final void setupContent(Bundle savedInstanceState) {
                // In daemon mode access is checked first, then the service state is toggled
                if (getIntent().getBooleanExtra("EXTRA_INTENT_DAEMON", false)) {
                        // Saved state, when present, takes precedence over the launch extras for
                        // the access check; the runnable closes the activity before flipping the
                        // service flag.
                        ActivityActions.checkAccessWithPrompt(this, savedInstanceState == null ? getIntent().getExtras() : savedInstanceState, content, new Runnable() {

                                @Override
                                public void run() {
                                        finish();
                                        AppConfig.setDaemonServiceEnabled(!AppConfig.isDaemonServiceEnabled());
                                }
                        }, true);

                } else {
                        super.setupContent(savedInstanceState);
                }
        }

        @Override
        public final ViewGroup getContentGroup() {
                return content;
        }

        @Override
        public void onListItemClick(final ListView l, View v, int position, long id) {
                // Positions count list header views, so those are subtracted to get the adapter
                // index.
                final EntryList item = listAdapter.getItem(position - l.getHeaderViewsCount());

                // Tapping the list that is already active does nothing and leaves the activity
                // open.
                if (AppConfig.getActiveListId() != item._id) {
                        // Confirmation is asked only when schedules are on and one covers the
                        // current time, because accepting turns scheduling off.
                        if (AppConfig.isSchedulesEnabled() && ScheduleTable.getCurrentSchedule(System.currentTimeMillis()) != null) {

                                final String message
                                        = AppContext.context.getResources().getString(AppResources.string.dialog_uncheck_scheduling);

                                final String title = AppContext.context.getResources().getString(AppResources.string.dialog_change_list);

                                Dialogs.confirm(title, message, false, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                                dialog.cancel();
                                                                break;

                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                // Yes turns scheduling off and makes the chosen list
                                                                // the default, then redraws the list rows before the
                                                                // activity closes.
                                                                AppConfig.setSchedulesEnabled(false);
                                                                AppConfig.setActiveListIdAsDefault(item._id);

                                                                l.invalidateViews();
                                                                finish();
                                                                break;
                                                }

                                        }
                                }, new int[]{AppResources.string.dialog_yes, AppResources.string.dialog_no}).show();

                        } else {
                                AppConfig.setActiveListIdAsDefault(item._id);
                                finish();
                        }
                }
        }

        /**
         * NEW_TASK lets callers outside an activity start it, and CLEAR_TASK clears any existing
         * task for it, so each launch starts fresh.
         */
        public static Intent createIntent() {
                Intent intent = IntentUtils.createIntent(WidgetDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return intent;
        }

        /**
         * Same launch flags, plus the extra that switches onCreate and setupContent to daemon
         * mode.
         */
        public static Intent createDaemonIntent() {
                return createIntent().putExtra("EXTRA_INTENT_DAEMON", true);
        }

        /**
         * Assigned at construction, so it is ready before onCreate attaches it.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                        final int id = v.getId();

                        if (id == AppResources.id.logsWidBtn) {
                                // The logs button asks the PhoneManager service to handle a
                                // notification-click action with page 0.
                                startService(PhoneManager.createIntent("PROCESS_PERSIST_NOTIFICATION_CLICK").putExtra("set_page", 0));

                        } else if (id == AppResources.id.scheduleWidBtn) {
                                AppConfig.setSchedulesEnabled(!AppConfig.isSchedulesEnabled());

                        } else if (id == AppResources.id.serviceWidBtn) {
                                AppConfig.setDaemonServiceEnabled(!AppConfig.isDaemonServiceEnabled());
                        }

                        // Every click, whichever view it came from, closes the activity.
                        finish();
                }
        };

}
