package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.sorm.cursor.DbTable;

public final class AutoReplyTable extends DbTable<AutoReply> {

	public AutoReplyTable() {
		super(AutoReply.class);
	}

	/**
	 * Unconditionally true, so every support check passes.
	 */
	public static boolean isSupported() {
		return true;
	}

}
