/*
 * Table access for Entry rows, adding one query that returns the entries of a single list in the
 * caller's order.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DbTable;

public final class EntryTable extends DbTable<Entry> {

	public EntryTable() {
		super(Entry.class);
	}

	public final DataSource<Entry> findByListId(final int listId, final String orderBy) {
		return query(orderBy, "listId = ?", StringUtils.toStringArray(listId));
	}

}
