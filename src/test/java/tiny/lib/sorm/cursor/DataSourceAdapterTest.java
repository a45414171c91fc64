/*
 * Feeds three contact groups from a MatrixCursor through a CursorBinding into DataSourceAdapter
 * with ContactGroupRenderer. It checks that filtering works through the renderer's matcher and
 * that the renderer binds each row's views. Filtering finishes off the calling thread, so the
 * filter helper idles the main looper until its listener reports completion, then reads the
 * titles.
 */
package tiny.lib.sorm.cursor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.renderers.ContactGroupRenderer;
import tiny.lib.phone.contacts.ContactGroup;
import tiny.lib.phone.utils.ContactGroupSource;

@RunWith(RobolectricTestRunner.class)
public class DataSourceAdapterTest {

	/**
	 * Over a source that cannot filter itself (the groups browser's), the adapter filters through
	 * the renderer's ItemMatcher: case-insensitive, on the group title only; an empty text shows
	 * all again; rows are bound by the renderer.
	 */
	@Test
	public void filtersThroughTheRenderersItemMatcher() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The rows are built in memory with the contact Groups columns.
		final MatrixCursor rows = new MatrixCursor(new String[] {Groups._ID, Groups.TITLE, Groups.SUMMARY_COUNT, Groups.ACCOUNT_NAME});
		rows.addRow(new Object[] {1, "Family", 3, "me@example.org"});
		rows.addRow(new Object[] {2, "Friends", 5, "me@example.org"});
		rows.addRow(new Object[] {3, "Work", 2, "work@example.org"});
		// The binding returns the same cursor every time and maps each row through
		// ContactGroupSource.newInstance.
		DataSource<ContactGroup> groups = DataSourceFactory.create(new CursorBinding<ContactGroup>() {
			@Override
			public Cursor newCursor() {
				return rows;
			}

			@Override
			public ContactGroup newInstance(Cursor cursor) {
				return (ContactGroup) new ContactGroupSource().newInstance(cursor);
			}
		});
		DataSourceAdapter<ContactGroup> adapter = new DataSourceAdapter<ContactGroup>(app, groups, new ContactGroupRenderer());
		assertEquals(3, adapter.getCount());

		// "FR" matches "Friends" regardless of case. "work@" appears only in an account name, so
		// nothing matches.
		assertEquals("[Friends]", filter(adapter, "FR"));
		assertEquals("[]", filter(adapter, "work@"));
		assertEquals("[Family, Friends, Work]", filter(adapter, ""));
		// "mil" lies inside "Family", so a match need not begin at the start of the title.
		assertEquals("[Family]", filter(adapter, "mil"));
		View row = adapter.getView(0, null, new ListView(app));
		assertEquals("Family", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// The summary count 3 is formatted into the contactsCount string.
		assertEquals(app.getString(R.string.contactsCount, 3), ((TextView) row.findViewById(R.id.text2)).getText().toString());
		adapter.close();
	}

	/**
	 * Waits up to 250 rounds of 10 ms while idling the main looper for onFilterComplete. It then
	 * lists the titles in adapter order, without failing if the filter never completed.
	 */
	private static String filter(DataSourceAdapter<ContactGroup> adapter, String text) throws InterruptedException {
		final boolean[] done = new boolean[1];
		adapter.getFilter(false).filter(text, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		for (int i = 0; i < 250 && !done[0]; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles.toString();
	}
}
