package fennevio.apps.rootcallblocker.db.objects;

import android.telephony.SmsManager;

import tiny.lib.log.Logger;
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

	/**
	 * Sends the auto-reply text to the number by SMS and keeps the reply in the replies table.
	 */
	public static void openIterator(String number, String text) {
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
		} catch (RuntimeException e) {
			// A reply that cannot be sent (no SMS service, SEND_SMS refused) must not undo the
			// blocking of the event it answers.
			Logger.warn("AutoReplyTable", "openIterator(): reply not sent", e);
			return;
		}
		AutoReply reply = new AutoReply();
		reply.number = number;
		reply.time = System.currentTimeMillis();
		reply.save();
	}

}
