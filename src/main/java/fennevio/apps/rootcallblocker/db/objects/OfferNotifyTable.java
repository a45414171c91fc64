/*
 * Table access for OfferNotify rows, with only the base DbTable behaviour.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.sorm.cursor.DbTable;

public final class OfferNotifyTable extends DbTable<OfferNotify> {

	public OfferNotifyTable() {
		super(OfferNotify.class);
	}

}
