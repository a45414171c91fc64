/*
 * Moves the content of an old SQLite file into the current data model. promptImport starts
 * DatabaseImportTask, which calls importProfiles, importExceptions, importCallLogs and
 * importMessages in that order inside one transaction. Each import method queries one old table
 * and turns each row into a new object through a helper. It saves that object to the session and
 * returns false on any exception, so the caller rolls back. Profiles become EntryLists with their
 * blacklist or whitelist rows as Entries, exception rows become Entries in currentListId, and call
 * and SMS rows become LogEntries. Modes left at 0 in a row are filled from the old preferences
 * file.
 */
package fennevio.apps.rootcallblocker.db.importer;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.sorm.Database;

/**
 * Copies the old "rcbdatabase" SQLite file into the current data model through one Database. All
 * state is static and shared between calls, and the old database and preferences handles are
 * opened lazily.
 */
public final class OldDatabaseImporter {

	/**
	 * Names the old preferences file that getPreferences opens for fallback modes.
	 */
	protected static final class Prefs {
		static final class PrefFileName {
			static String PREFERENCES_FILE = "callblocker_preferences";
		}
	}

	/**
	 * List id given to every imported exception entry. DatabaseImportTask sets it before
	 * importExceptions runs, so it must be assigned first.
	 */
	static int currentListId;

	private static SharedPreferences preferences;
	private static SQLiteDatabase database;

	/**
	 * Does nothing when the old file is absent. The positive button runs DatabaseImportTask under
	 * a progress dialog with a fresh Database. The neutral button deletes the old file without
	 * importing, and any other button leaves it in place.
	 */
	public static void promptImport(final Runnable onImported){
			if (AppContext.context.getDatabasePath("rcbdatabase").exists()) {
				Dialogs.createDialog(AppResources.StringIds.rcb_app_name, AppResources.StringIds.msgImportOldDatabase,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									Database session = null;
									session = Database.get();
									Dialogs.runWithProgress(AppResources.StringIds.titleProgressWorking,
											AppResources.StringIds.msgImportingDatabase, true, new DatabaseImportTask(session, onImported), 0L, true);
									break;

								case DialogInterface.BUTTON_NEUTRAL:
									deleteOldDatabase();
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									break;
								}
							}
						}, new int[]{AppResources.StringIds.yes, AppResources.StringIds.no, AppResources.StringIds.not_now}).show();
			}
	}

	static void deleteOldDatabase() {
		// The handle opened by the import goes first, so no connection stays on a deleted file.
		if (database != null)
			database.close();
		// A failed delete is only logged; the import result passed to the caller is not changed by
		// it.
		boolean result = AppContext.context.getDatabasePath("rcbdatabase").delete();
		if (!result) {
			Logger.warn("OldDatabaseImporter", "importDatabase()", "Failed to delete database file. (%s)",
					AppContext.context.getDatabasePath("rcbdatabase").getAbsolutePath());
		}
	}

	/**
	 * For each profile row, saves the EntryList, imports that profile's entries into it, and
	 * records the old _id against the new _id in profileMap. If listFromProfile returns null, save
	 * throws; the exception is caught and the method returns false.
	 */
	static boolean importProfiles(Database session, SparseIntArray profileMap) {
		Logger.trace("OldDatabaseImporter", "importProfiles()");

		Cursor cursor = null;
		try {
			cursor = getDatabase().query("profiles", null, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				EntryList profile = listFromProfile(cursor);
				Logger.debug("OldDatabaseImporter", "importProfilesAndEntries(): imported list: %s", profile);
				int oldId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

				// Must come before importListEntries, which copies profile._id into each entry's
				// listId.
				profile.save(session);
				if (!importListEntries(session, profile, oldId)) {
					return false;
				}
				profileMap.put(oldId, profile._id);
			}

			return true;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importProfiles()", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return false;
	}

	/**
	 * Each row of the old entries table becomes a call LogEntry carrying only the number and
	 * call_time; no other column is copied.
	 */
	static boolean importCallLogs(Database session) {
		Logger.trace("OldDatabaseImporter", "importCallLogs()");
		Cursor cursor = null;
		try {

			cursor = getDatabase().query("entries", null, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("call_time"));

				LogEntry entry = new LogEntry();
				entry.number = number;
				entry.time = time;
				entry.type = EventType.Call.code;
				Logger.debug("OldDatabaseImporter", "importCallLogs(): imported entry: %s", entry);

				entry.save(session);
			}

			return true;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importCallLogs()", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return false;
	}

	/**
	 * Each smslist row becomes an SMS LogEntry with number, receive_time and text. A missing
	 * column throws and makes the whole import return false.
	 */
	static boolean importMessages(Database session) {
		Logger.trace("OldDatabaseImporter", "importMessages()");
		Cursor cursor = null;
		try {

			cursor = getDatabase().query("smslist", null, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("receive_time"));
				String body = cursor.getString(cursor.getColumnIndexOrThrow("sms_text"));

				LogEntry entry = new LogEntry();
				entry.number = number;
				entry.time = time;
				entry.body = body;
				entry.type = EventType.Sms.code;
				Logger.debug("OldDatabaseImporter", "importMessages(): created entry: %s", entry);

				entry.save(session);
			}

			return true;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importCallLogs()", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return false;
	}

	/**
	 * A row that entryFromExceptions cannot convert yields null. Saving that null throws, which is
	 * caught here and turns into false, ending the import.
	 */
	static boolean importExceptions(Database session){
		Logger.trace("OldDatabaseImporter", "importExceptions()");
		Cursor cursor = null;
		try {

			cursor = getDatabase().query("exceptions", null, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				Entry entry = entryFromExceptions(cursor);
				Logger.debug("OldDatabaseImporter", "importExceptions(): imported entry: %s", entry);
				entry.save(session);
			}

			return true;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importExceptions()", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return false;
	}

	/**
	 * Reads every column before building the entry. A missing column makes getColumnIndexOrThrow
	 * throw, and the method returns null.
	 */
	private static Entry entryFromExceptions(Cursor cursor) {
		Logger.trace("OldDatabaseImporter", "entryFromExceptions()");

		try {
			int exceptionType = cursor.getInt(cursor.getColumnIndexOrThrow("exception_type"));
			String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
			int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("entry_type"));
			int callBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("block_mode"));
			int smsBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("sms_block_mode"));
			int loggingMode = cursor.getInt(cursor.getColumnIndexOrThrow("logging_mode"));

			Entry entry = new Entry();

			try {
				// An empty stored name is filled from the contact matching the normalized number.
				// A failed lookup is only logged, and the row still imports with its stored name.
				if (StringUtils.isEmpty(name)) {
					final Contact c = ContactCache.getInstance().get(NumberUtils.normalize(number));
					if (c != null) {
						name = c.getDisplayName();
					}
				}
			} catch (Exception e) {
				Logger.error("OldDatabaseImporter", "entryFromExceptions()", e);
			}

			entry.listId = currentListId;
			entry.override = 31;
			entry.entryNumber = number;
			entry.entryName = name;
			// This call overwrites entryName and, when the number is special or non-empty,
			// entryNumber. The assignments above therefore matter only for an empty or null
			// number.
			parseEntryNumberAndType(entry, name, number, entryType);

			// exceptionType 1 gives an allow entry with blocking, auto-reply, logging and
			// notifications all off. Any other value builds the entry from the row's modes.
			if (exceptionType == 1) {
				entry.callHandling = CallAction.Allow.code;
				entry.messageBlocking = false;
				entry.autoReply = false;
				entry.messageBlocking = false;
				entry.autoReply = false;
				entry.loggingCalls = false;
				entry.loggingMessages = false;
				entry.notificationMessages = false;
				entry.notificationCalls = false;

			} else {
				// Mode 0 means the row leaves it unset, so the old preference supplies it. Its
				// default of 1 maps to Hangup in callHandlingFromMode.
				if (callBlockMode == 0) {
					final SharedPreferences preferences = getPreferences();
					callBlockMode = preferences.getInt("pref_exceptions_block_mode", 1);
				}
				entry.callHandling = callHandlingFromMode(callBlockMode);

				if (smsBlockMode == 0) {
					final SharedPreferences preferences = getPreferences();
					smsBlockMode = preferences.getInt("pref_exceptions_sms_block_mode", 2);
				}
				// Example: smsBlockMode 2 gives messageBlocking true and loggingMessages true.
				// Mode 3 turns blocking off and leaves loggingMessages unset here.
				entry.messageBlocking = (smsBlockMode != 3);

				if (entry.messageBlocking)
					entry.loggingMessages = (smsBlockMode == 2);

				// logging and notification parameters
				if (loggingMode == 0) {
					final SharedPreferences preferences = getPreferences();
					// An unset logging mode falls back to the preference: enabled becomes mode 1,
					// disabled becomes mode 2.
					loggingMode = preferences.getBoolean("pref_call_logging_enabled_ex", true) ? 1
							: 2;
				}

				// 2 turns call logging and both notifications off, 1 turns call logging on, and 3
				// turns only the notifications off. Other values change nothing.
				if (loggingMode == 2) {
					entry.loggingCalls = false;

					entry.notificationCalls = false;
					entry.notificationMessages = false;

				} else if (loggingMode == 1) {
					entry.loggingCalls = true;

				} else if (loggingMode == 3) {
					entry.notificationCalls = false;
					entry.notificationMessages = false;
				}
			} 

			return entry;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "entryFromExceptions()", e);
		}

		return null;
	}

	/**
	 * profileId is the old profile _id used to filter rows. listType 0 reads blacklist and
	 * anything else reads whitelist. A row the converter returns as null makes save throw, which
	 * is caught and returns false.
	 */
	private static boolean importListEntries(Database session, EntryList list, int profileId){
		Logger.debug("OldDatabaseImporter", "importListEntries(): id: %s", profileId);

		Cursor entries = null;
		try {
			String tableName = (list.listType == 0) ? "blacklist" : "whitelist";
			entries = getDatabase().query(tableName, null, "profile_id = ?",
					StringUtils.toStringArray(profileId), null, null, null);

			while (entries != null && entries.moveToNext()) {
				Logger.trace("OldDatabaseImporter", "importEntry()");

				Entry entry;
				// listType is only ever 0 or 1 (see listFromProfile), so blacklist rows always
				// take the block path.
				if (list.listType != 1) {
					entry = blockListEntryFromCursor(entries, list);
				} else {
					entry = allowListEntryFromCursor(entries, list);
				}
				Logger.debug("OldDatabaseImporter", "importListEntries(): imported entry: %s", entry);
				entry.save(session);
			}
			return true;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importListEntries()", e);
		} finally {
			if (entries != null && !entries.isClosed())
				entries.close();
		}
		return false;
	}

	/**
	 * Worked cases: "-3" gives an empty number with type 3, "-4" gives type 4, and "-2" gives type
	 * 5. A number containing a backslash, * or # (for example "*21#") gives type 2, and "5551234"
	 * gives type 0. An empty or null number leaves entryNumber and entryType as they were.
	 */
	private static void parseEntryNumberAndType(Entry entry, String entryName, String entryNumber, int entryType) {

		entry.entryName = entryName;

		if ("-3".equals(entryNumber)) {
			entry.entryNumber = "";
			entry.entryType = 3;
		}
		else if ("-4".equals(entryNumber)) {
			entry.entryNumber = "";
			entry.entryType = 4;
		}
		else if ("-2".equals(entryNumber)) {
			entry.entryNumber = "";
			entry.entryType = 5;
		}
		else if (StringUtils.isNotEmpty(entryNumber)) {
			entry.entryNumber = entryNumber;
			if (entryNumber.matches(".*[\\\\*#].*")) {
				entry.entryType = 2;
			} else {
				entry.entryType = 0;
			}
		}

		// old contact entries are bound to the first account on the device
		if (entryType == 2) {
			entry.entryType = 1;
			try {
				// With no accounts on the device, index 0 throws. The exception is logged,
				// accountName stays unset and entryType stays 1.
				entry.accountName = AccountManager.get(AppContext.context).getAccounts()[0].name;
			} catch (Exception e) {
				Logger.logThrowable("OldDatabaseImporter", "parseEntryNumberAndType()", e);
			}
		}
	}

	/**
	 * Converts a blacklist row. Each setting taken from the row also sets an override bit through
	 * setOverrideFlags, and the list's values are copied in where the row leaves logging open.
	 */
	private static Entry blockListEntryFromCursor(Cursor cursor, EntryList list) {
		try {
			String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
			int callBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("block_mode"));
			int smsBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("sms_block_mode"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
			int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("entry_type"));
			int loggingMode = cursor.getInt(cursor.getColumnIndexOrThrow("logging_mode"));

			try {
				if (StringUtils.isEmpty(name)) {
					final Contact c = ContactCache.getInstance().get(NumberUtils.normalize(number));
					if (c != null) {
						name = c.getDisplayName();
					}
				}
			} catch (Exception e) {
				Logger.error("OldDatabaseImporter", "importEntryInBlackList()", e);
			}

			Entry entry = new Entry();
			parseEntryNumberAndType(entry, name, number, entryType);
			entry.callHandling = callHandlingFromMode(callBlockMode);
			if (entry.callHandling != CallAction.None.code) {
				// mark call handling as overridden
				entry.setOverrideFlags(8, true);
			}

			if (smsBlockMode != 0) {
				// mark message blocking as overridden
				entry.setOverrideFlags(4, true);
			}

			entry.messageBlocking = (smsBlockMode != 3);

			// smsBlockMode 2 turns message logging on, sets bit 2 and copies the list's
			// loggingCalls. Any other blocking mode turns message logging off.
			if (entry.messageBlocking) {
				if (smsBlockMode == 2) {
					entry.loggingMessages = true;
					entry.setOverrideFlags(2, true);
					entry.loggingCalls = list.loggingCalls;
				} else {
					entry.loggingMessages = false;
				}
			}

			// For modes 2 and 1, when hasOverrideLog reports no override, bit 2 is set and
			// loggingMessages is taken from the list. Mode 3 changes only the notifications, and
			// other values change nothing.
			if (loggingMode == 2) {
				entry.loggingCalls = false;

				entry.notificationCalls = false;
				entry.notificationMessages = false;
				entry.setOverrideFlags(1, true);

				if (!entry.hasOverrideLog()) {
					entry.setOverrideFlags(2, true);
					entry.loggingMessages = list.loggingMessages;
				}
			} else if (loggingMode == 1) {
				entry.loggingCalls = true;
				if (!entry.hasOverrideLog()) {
					entry.setOverrideFlags(2, true);
					entry.loggingMessages = list.loggingMessages;
				}

			} else if (loggingMode == 3) {
				entry.notificationCalls = false;
				entry.notificationMessages = false;
				entry.setOverrideFlags(1, true);
			}

			// The list _id is set last. It comes from the profile saved in importProfiles before
			// this call.
			entry.listId = list._id;
			return entry;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importEntry()", e);
		}
		return null;
	}

	/**
	 * Whitelist rows carry only number, name and type. Each becomes an Allow entry with blocking,
	 * logging and notifications off and no override bits set.
	 */
	private static Entry allowListEntryFromCursor(Cursor cursor, EntryList list) {
		try {
			String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
			int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("entry_type"));

			try {
				if (StringUtils.isEmpty(name)) {
					final Contact c = ContactCache.getInstance().get(NumberUtils.normalize(number));
					if (c != null) {
						name = c.getDisplayName();
					}
				}
			} catch (Exception e) {
				Logger.error("OldDatabaseImporter", "importEntryInBlackList()", e);
			}

			Entry entry = new Entry();
			parseEntryNumberAndType(entry, name, number, entryType);
			entry.callHandling = CallAction.Allow.code;
			entry.messageBlocking = false;
			entry.notificationMessages = false;
			entry.notificationCalls = false;
			entry.loggingMessages = false;
			entry.loggingCalls = false;

			entry.listId = list._id;
			return entry;
		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "importEntry()", e);
		}
		return null;
	}

	private static EntryList listFromProfile(Cursor cursor) {
		EntryList list = null;

		try {
			String profileName = cursor.getString(cursor.getColumnIndexOrThrow("profile_name"));
			int workMode = cursor.getInt(cursor.getColumnIndexOrThrow("working_mode"));
			int defaultBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("default_block_mode"));
			int smsBlockMode = cursor.getInt(cursor.getColumnIndexOrThrow("default_sms_block_mode"));
			int autoReply = cursor.getInt(cursor.getColumnIndexOrThrow("auto_reply"));
			int smsTemplateId = cursor.getInt(cursor.getColumnIndexOrThrow("sms_template_id"));
			int callLoggingMode = cursor.getInt(cursor.getColumnIndexOrThrow("call_log_mode"));

			list = new EntryList();
			list.listName = profileName;
			list.autoReply = autoReply != 0;
			list.autoReplyText = getAutoReplyText(smsTemplateId);
			// working_mode 1 gives listType 0, which importListEntries reads from blacklist; any
			// other mode gives 1 and reads from whitelist.
			list.listType = (workMode == 1) ? 0 : 1;
			list.callHandling = callHandlingFromMode(defaultBlockMode);
			// Example: default_sms_block_mode 2 gives messageBlocking true and
			// notificationMessages true. Mode 3 gives messageBlocking false, and a nonzero
			// call_log_mode sets notificationCalls.
			list.messageBlocking = (smsBlockMode != 3);
			list.notificationCalls = (callLoggingMode != 0);
			list.notificationMessages = (smsBlockMode == 2);

		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "listFromProfile()", e);
		}

		// Null only when reading a column throws before the list is created. An exception from the
		// setters after creation still returns the partly filled list.
		return list;
	}

	// Reads the text of the old SMS template with the given id.
	private static String getAutoReplyText(final int smsTemplateId) {
		Logger.debug("OldDatabaseImporter", "getAutoReplyText(): id: %s", smsTemplateId);

		Cursor cursor = null;
		String text = null;

		try {
			cursor = getDatabase().query("sms_templates", null, "_id = ?",
					StringUtils.toStringArray(smsTemplateId), null, null, null);

			// No matching template leaves text null, so the list's autoReplyText is null. A query
			// error is only logged.
			if (cursor != null && cursor.moveToFirst()) {
				text = cursor.getString(cursor.getColumnIndexOrThrow("sms_text"));
			}

		} catch (Exception e) {
			Logger.error("OldDatabaseImporter", "getAutoReplyText()", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return text;
	}

	/**
	 * Maps old block modes to CallAction codes. 0, 4 and unknown values give None, meaning no handling
	 * of its own.
	 */
	private static int callHandlingFromMode(int mode) {
		switch (mode) {

		case 1:
			return CallAction.Hangup.code;

		case 2:
			return CallAction.Ignore.code;

		case 3:
			return CallAction.AnswerAndHangupShort.code;

		case 5:
			return CallAction.AnswerAndHangupMedium.code;

		case 6:
			return CallAction.AnswerAndHangupLong.code;

		case 7:
			return CallAction.Allow.code;

		default:
			return CallAction.None.code;
		}
	}

	/**
	 * Opened once on first use and then reused for every fallback read.
	 */
	private static SharedPreferences getPreferences(){
		if (preferences == null){
			preferences = AppContext.context.getSharedPreferences(Prefs.PrefFileName.PREFERENCES_FILE, Context.MODE_PRIVATE);
		}
		return preferences;
	}

	private static synchronized SQLiteDatabase getDatabase(){
		// Reopens when the handle is null or closed, so calls made after deleteOldDatabase closed
		// it get a new connection.
		if (database == null || !database.isOpen()){
			database = AppContext.context.openOrCreateDatabase("rcbdatabase", Context.MODE_PRIVATE, null);
		}
		return database;	
	}
}
