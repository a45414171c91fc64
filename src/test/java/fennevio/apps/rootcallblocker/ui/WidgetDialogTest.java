/*
 * Tests the widget dialog. Picking a list makes it active at once when no schedule runs. When a
 * schedule runs, the dialog asks first, and confirming turns schedules off and switches lists. The
 * logs button starts PhoneManager asking for page 0, and the schedule and service buttons flip
 * their settings. The helper open builds a fresh dialog each time, and pick clicks the row whose
 * list id matches.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class WidgetDialogTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void picksTheListConfirmingWhileAScheduleRunsOpensLogsTogglesSchedulesAndService() {
		EntryList home = EntryListTable.createListOfType("Home", 0);
		EntryList work = EntryListTable.createListOfType("Work", 0);

		// no schedule: the picked list becomes active at once
		WidgetDialog dialog = open();
		pick(dialog, home);
		assertEquals(home._id, AppConfig.getActiveListId());
		assertTrue(dialog.isFinishing());

		// a schedule runs: asks first; yes turns schedules off and switches
		Schedule always = new Schedule();
		always.listId = home._id;
		always.duration = 1440;
		always.daysMask = 0x7F;
		always.save();
		AppConfig.setSchedulesEnabled(true);
		dialog = open();
		pick(dialog, work);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_uncheck_scheduling), shadowOf(confirm).getMessage().toString());
		// Until the question is answered, the active list stays as it was.
		assertEquals(home._id, AppConfig.getActiveListId());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(work._id, AppConfig.getActiveListId());
		assertFalse(AppConfig.isSchedulesEnabled());
		assertTrue(dialog.isFinishing());

		// logs: the main screen's log page through PhoneManager
		dialog = open();
		// Queued service starts are drained so the next one read is the one started by the logs
		// button.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		dialog.findViewById(R.id.logsWidBtn).performClick();
		Intent logs = shadowOf(app).getNextStartedService();
		assertEquals(PhoneManager.class.getName(), logs.getComponent().getClassName());
		assertEquals("PROCESS_PERSIST_NOTIFICATION_CLICK", logs.getAction());
		assertEquals(0, logs.getIntExtra("set_page", -1));

		// Schedules were turned off by the confirmation above, so this click turns them back on.
		open().findViewById(R.id.scheduleWidBtn).performClick();
		assertTrue(AppConfig.isSchedulesEnabled());
		// The service button flips the daemon setting, which ends up off here.
		open().findViewById(R.id.serviceWidBtn).performClick();
		assertFalse(AppConfig.isDaemonServiceEnabled());
	}

	private static WidgetDialog open() {
		return Robolectric.buildActivity(WidgetDialog.class, WidgetDialog.createIntent()).setup().get();
	}

	private static void pick(WidgetDialog dialog, EntryList list) {
		ListView view = dialog.getListView();
		for (int i = 0; i < dialog.listAdapter.getCount(); i++) {
			if (dialog.listAdapter.getItem(i)._id == list._id) {
				// The id passed is the list id, not the index.
				view.performItemClick(null, i + view.getHeaderViewsCount(), list._id);
				return;
			}
		}
		throw new AssertionError("no row " + list.listName);
	}
}
