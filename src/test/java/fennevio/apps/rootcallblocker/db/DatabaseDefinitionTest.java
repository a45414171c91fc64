/*
 * Checks the schema the app creates at start, then rewinds the database to schema version 1 and
 * runs Application.onCreate again to check the upgrade. Rows are read both through the
 * tiny.lib.sorm Queries helpers and as raw counts through DatabaseUtils, so both the objects and
 * the row counts are covered. The expected counts, 3 lists and 2 entries, are those from before
 * the rewind, which shows the upgrade neither drops nor duplicates rows.
 */
package fennevio.apps.rootcallblocker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.Queries;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDefinitionTest {

	/**
	 * The first start (RcbApplication) creates rcb_database with the default lists; a later start
	 * on a database of the first schema version adds what is missing and re-saves the entries,
	 * keeping every row.
	 */
	@Test
	public void createsDefaultListsThenUpgradesKeepingRows() throws Exception {
		Database db = Database.get();
		// Version 2 is the current schema.
		assertEquals(2, db.database.getVersion());
		List<EntryList> lists = Queries.findAll(EntryList.class, db, null, null);
		assertEquals(3, lists.size());
		EntryList exceptions = lists.get(0);
		// The exceptions list has id 1 and listType 2, and openIterator() returns it.
		assertEquals(1, exceptions._id);
		assertEquals(2, exceptions.listType);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exceptions_list), exceptions.listName);
		assertEquals(exceptions._id, DataFactory.instance.entryLists.openIterator()._id);
		// The second default list holds a single "*" wildcard entry and ignores exceptions.
		assertTrue("everyone list", lists.get(1).ignoreExceptions);
		List<Entry> everyone = Queries.findAll(Entry.class, db, "listId=?", new String[] {"" + lists.get(1)._id});
		assertEquals(1, everyone.size());
		assertEquals("*", everyone.get(0).entryNumber);
		assertEquals(Entry.TYPE_WILDCARD, everyone.get(0).entryType);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.predefined_list_name), lists.get(2).listName);
		// The third default list is the one active after the first start.
		assertEquals(lists.get(2)._id, AppConfig.getActiveListId());

		Entry entry = new Entry();
		entry.entryType = Entry.TYPE_NUMBER;
		entry.entryNumber = "5551234";
		entry.listId = lists.get(2)._id;
		// A second entry, so the upgrade has a number entry beside the wildcard to re-save.
		entry.save();
		// a database of the first version: without the replies table, an entry without its code
		db.execute("DROP TABLE replies");
		db.execute("UPDATE entries SET wildCardCode = NULL");
		db.database.setVersion(1);

		// Running onCreate again makes the app open the version-1 database and upgrade it.
		RuntimeEnvironment.getApplication().onCreate();

		db = Database.get();
		assertEquals(2, db.database.getVersion());
		// The replies table is created again, empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(db.database, "replies"));
		assertEquals(3, DatabaseUtils.queryNumEntries(db.database, "lists"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db.database, "entries"));
		// Re-saving the entries fills wildCardCode again; for "5551234" it comes out as "5".
		assertEquals("5", DatabaseUtils.stringForQuery(db.database, "SELECT wildCardCode FROM entries WHERE _id=?",
				new String[] {"" + entry._id}));
		assertEquals("5551234", Queries.from(Entry.class).where("_id=?", entry._id).first().entryNumber);
	}
}
