/*
 * Table access for EntryList rows: it looks up lists by type or id and creates new lists, saving
 * each one to the database before returning it. Type 2 serves as the default type, both when
 * finding the first default list and when creating one.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.cursor.DbTable;

public final class EntryListTable extends DbTable<EntryList> {

	// first list of type 2
	public final EntryList openIterator() {
		return findFirst(new FluentFunctions.Predicate() {

			@Override
			public final boolean test(final Object arg0) {
				return ((EntryList) arg0).listType == 2;
			}

		});
	}

	public EntryListTable() {
		super(EntryList.class);
	}

	/**
	 * Falls back to the first stored list when no list has the given id.
	 */
	public final EntryList getEntryListByIdOrFirst(final int id) {
		final EntryList list = get(id);
		return list != null ? list : newQuery().first();
	}

	public static EntryList createList(final Database db, final String name,
			final int type) {
		final EntryList result = new EntryList();

		result.listName = name;
		result.listType = type;

		result.save(db);

		return result;
	}

	public static EntryList createListOfType(final String name, final int type) {
		// Uses the writable database, so callers without a Database can still create a saved list.
		return createList(Database.getWritable(), name, type);
	}

	public static EntryList createDefaultList(final Database db,
			final String defaultListName) {
		final EntryList result = new EntryList();

		result.listName = defaultListName;
		result.listType = 2;
		result.listPriority = 1;

		result.save(db);

		return result;
	}

}
