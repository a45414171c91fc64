/*
 * Tests the list picker in two roles. As a plain picker it returns the chosen list id. As a
 * setting plugin, opened with EDIT_SETTING, it returns a blurb and a bundle for each choice, and
 * broadcasting FIRE_SETTING with that bundle applies the choice. The helper open waits for the
 * rows to load. The helper click finds a row by list id, clicks it, and checks that the activity
 * finishes with RESULT_OK.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SelectingListActivityTest {

	/**
	 * The plugin protocol's action and extra names, kept as literal strings.
	 */
	private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void picksAListAndWorksAsLocalePlugin() throws Exception {
		EntryList work = EntryListTable.createListOfType("Work", 0);

		// picker: the exceptions list (_id 1) is not offered; the picked id comes back
		SelectingListActivity picker = open(SelectingListActivity.createIntent("Pick"));
		for (int i = 0; i < picker.adapter.getCount(); i++) {
			assertTrue(picker.adapter.getItem(i)._id != 1);
		}
		// The result extra list_id carries the picked id.
		Intent result = click(picker, work._id);
		assertEquals(work._id, result.getIntExtra("list_id", 0));

		// Locale/Tasker edit: a list, or the rows that turn blocking off and on
		Intent edit = new Intent(EDIT_SETTING).setClass(app, SelectingListActivity.class)
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker");
		result = click(open(edit), work._id);
		assertEquals(app.getString(R.string.switch_list, "Work"), result.getStringExtra(BLURB));
		Bundle activate = result.getBundleExtra(BUNDLE);
		// Ids -10 and -11 are the special rows: -10 returns the disable_blocking blurb and -11
		// turns blocking back on.
		result = click(open(edit), -10);
		assertEquals(app.getString(R.string.disable_blocking), result.getStringExtra(BLURB));
		Bundle disable = result.getBundleExtra(BUNDLE);
		Bundle enable = click(open(edit), -11).getBundleExtra(BUNDLE);

		// the host fires the saved bundle at the app
		fire(disable);
		assertFalse(AppConfig.isDaemonServiceEnabled());
		fire(enable);
		assertTrue(AppConfig.isDaemonServiceEnabled());
		fire(activate);
		assertEquals(work._id, AppConfig.getActiveListId());
		// Activating a list sets both the current list and the default list.
		assertEquals(work._id, AppConfig.getDefaultActiveListId());
	}

	private void fire(Bundle bundle) {
		// setPackage limits the broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(FIRE_SETTING).setPackage(app.getPackageName()).putExtra(BUNDLE, bundle));
		ShadowLooper.idleMainLooper();
	}

	private static SelectingListActivity open(Intent intent) throws Exception {
		SelectingListActivity activity = Robolectric.buildActivity(SelectingListActivity.class, intent).setup().get();
		// the rows are read on a background thread
		for (int i = 0; i < 500 && activity.getListView().getAdapter() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	private static Intent click(SelectingListActivity activity, int listId) {
		ListView list = activity.getListView();
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (activity.adapter.getItem(i)._id == listId) {
				// The list position is offset by the header count, because the adapter index does
				// not include headers.
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
				assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				assertTrue(activity.isFinishing());
				return shadowOf(activity).getResultIntent();
			}
		}
		// Thrown when no row carries the given id.
		throw new AssertionError("no row " + listId);
	}
}
