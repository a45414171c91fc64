/*
 * Exercises the object mapper through Entry and LogEntry on the app's own database. The first test
 * saves, reloads, updates and deletes an Entry. It checks the masked column with a raw query and
 * counts the events a class listener receives. The second test builds selections with
 * QueryBuilder, queries the log entries with them, and waits on the main looper for a live
 * collection to take in a row saved afterwards.
 */
package tiny.lib.sorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.sorm.cursor.DbObjectListener;
import tiny.lib.sorm.cursor.ObservableCollection;

/**
 * The object mapper through the app's own entities, on the database the app created at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class SormTest {

	/**
	 * An entry is stored with its number masked and loads back unmasked; insert, update and
	 * delete reach the class listener.
	 */
	@Test
	public void entrySavesLoadsAndDeletesTellingTheClassListener() {
		final List<String> events = new ArrayList<String>();
		// Records each event with the object's id, so the order of insert, update and delete can
		// be compared afterwards.
		DbObjectListener listener = new DbObjectListener() {
			public void onInsert(PersistentDbObject object) {
				events.add("insert " + object._id);
			}

			public void onUpdate(PersistentDbObject object) {
				events.add("update " + object._id);
			}

			public void onDelete(PersistentDbObject object) {
				events.add("delete " + object._id);
			}
		};
		// Listeners are registered per class. It is removed in finally so later tests do not
		// receive its events.
		PersistentDbObject.addListener(Entry.class, listener);
		try {
			Entry entry = new Entry();
			entry.entryType = Entry.TYPE_NUMBER;
			entry.entryName = "Bob";
			entry.entryNumber = "+15557770001";
			entry.listId = AppConfig.getActiveListId();
			entry.save();
			int id = entry._id;
			assertTrue(id > 0);

			// A raw query skips the mapper and so sees the text as it is stored.
			Cursor stored = Database.get().rawQuery("SELECT entryNumber FROM entries WHERE _id = ?", new String[] {"" + id});
			assertTrue(stored.moveToFirst());
			// The digits are absent from the stored column, which shows the number was masked on
			// save.
			assertFalse(stored.getString(0).contains("5557770001"));
			stored.close();

			Entry loaded = Queries.from(Entry.class).where("_id = ?", id).first();
			// A query builds a new instance rather than returning the saved one.
			assertNotSame(entry, loaded);
			assertEquals("+15557770001", loaded.entryNumber);
			assertEquals("Bob", loaded.entryName);
			loaded.entryName = "Robert";
			// Saving an object that already has an id counts as an update, not a second insert.
			loaded.save();
			assertTrue(loaded.delete());
			assertNull(Queries.from(Entry.class).where("_id = ?", id).first());
			assertEquals(Arrays.asList("insert " + id, "update " + id, "delete " + id), events);
		} finally {
			PersistentDbObject.removeListener(Entry.class, listener);
		}
	}

	/**
	 * The logs page's selection (group key, then optionally the type) finds the right rows, and
	 * the live collection over it takes in a row saved later.
	 */
	@Test
	public void selectionFindsRowsAndLiveCollectionSeesNewRow() throws Exception {
		// Three rows: two share a number, and only one of those two has type 1.
		LogEntry first = log("+15557770002", 0);
		log("+15557770002", 1);
		log("+15557770003", 0);
		// The group key is masked before it goes into the selection, so it is compared against the
		// column's stored form.
		String group = new NumberUtils.TextMasker().mask(first.groupKey);

		// the page adds AND after the group key even when no type follows
		QueryBuilder.Selection byGroup = new QueryBuilder().where("groupKey", group).and().build();
		// rows is a live collection that grows as matching rows are saved.
		ObservableCollection<LogEntry> rows = DataFactory.Holder.instance.logEntries.query("_id desc", byGroup.selection, byGroup.selectionArgs);
		assertEquals(2, rows.size());
		QueryBuilder.Selection byGroupAndType = new QueryBuilder().where("groupKey", group).and().where("type", 1).build();
		List<LogEntry> calls = DataFactory.Holder.instance.logEntries.query("_id desc", byGroupAndType.selection, byGroupAndType.selectionArgs);
		assertEquals(1, calls.size());
		assertEquals(1, calls.get(0).type);
		assertEquals("+15557770002", calls.get(0).number);

		// The collection is updated asynchronously, so the loop idles the main looper for up to 60
		// seconds until the third row shows.
		LogEntry later = log("+15557770002", 0);
		for (long end = System.currentTimeMillis() + 60000; rows.size() != 3 && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(3, rows.size());
		// "_id desc" puts the newest row first.
		assertEquals(later._id, rows.get(0)._id);
	}

	/**
	 * Saves a log entry stamped with the current time; save assigns its _id.
	 */
	private static LogEntry log(String number, int type) {
		LogEntry entry = new LogEntry();
		entry.number = number;
		entry.type = type;
		entry.time = System.currentTimeMillis();
		entry.save();
		return entry;
	}
}
