/*
 * Stores one blocking list (black, white or exceptions) with its default handling for calls and
 * messages, and decides what happens to an incoming phone event for that list. processEvent looks
 * up a matching Entry with findMatchingEntry, then hands the event to handleCallEvent or
 * handleMessageEvent. Those merge the list defaults with the entry's settings and pass the result
 * to applyCallAction, handleIncomingSms or handleIncomingMms, which set the action and do the
 * logging, notification and auto-reply. Content keywords live in memory as messageContentKeywords
 * and on disk as JSON text, and onLoaded and onBeforeSave convert between the two, so the list
 * must be assigned before save for a change to persist.
 */
package fennevio.apps.rootcallblocker.db.objects;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.CallLogHelper;
import fennevio.apps.rootcallblocker.utils.NumberMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduPersister;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.mms.worker.MmsManager;
import tiny.lib.phone.types.Direction;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;
import tiny.lib.sorm.cursor.DataSource;

@Table(name = "lists")
@Indexes(indexes = @Index(name = "lists_index", columns = {
		@IndexColumn(name = "listName"), 
		@IndexColumn(name = "listPriority"),
		@IndexColumn(name = "listType")
}))
public class EntryList extends PersistentDbObject {

	private static final String TAG = "EntryList";

	// Column names for use in queries; each matches the field of the same name below.
	public static final String _listName = "listName";
	public static final String _listPriority = "listPriority";
	public static final String _listType = "listType";

	@Column
	public String listName;
	@Column
	public int listPriority = 0;
	@Column
	public int listType;
	@Column
	public int callHandling = CallAction.Hangup.code;
	@Column
	public boolean messageBlocking = true;
	@Column
	public boolean loggingCalls = true;
	@Column
	public boolean loggingMessages = true;
	@Column
	public boolean notificationCalls = true;
	@Column
	public boolean notificationMessages = true;
	// The auto-reply flag and text are shared by call and message handling; no separate message
	// reply setting exists.
	@Column
	public boolean autoReply = false;
	@Column
	public String autoReplyText = "";
	@Column
	public boolean ignoreExceptions = false;


	public final static class ContentRule {

		public String pattern;
		public boolean matched;
		public boolean exact;

		public ContentRule(String pattern, boolean matched, boolean exact) {
			this.pattern = pattern;
			this.matched = matched;
			this.exact = exact;
		}

	}

	// Stored JSON array form of messageContentKeywords, masked on disk by the TextMasker given in
	// the annotation.
	@Column(masked = true, masker = NumberUtils.TextMasker.class)
	public String messageContentKeywordsText;
	// Not a column: it stays null until onLoaded fills it, and onBeforeSave writes it back into
	// messageContentKeywordsText.
	public List<String> messageContentKeywords = null;
	@Column
	public boolean messageBlockingByContent = false;

	@Override
	public final void onLoaded() {
		super.onLoaded();
		// Empty or null text yields Collections.emptyList(), which cannot be added to, so callers
		// must assign a new list rather than append to it.
		if(StringUtils.isNotEmpty((CharSequence) messageContentKeywordsText)) {
			messageContentKeywords = new ArrayList<String>();
			try {
				final JSONArray json = new JSONArray(messageContentKeywordsText);
				for(int i = 0; i < json.length(); ++i)
					messageContentKeywords.add(json.getString(i));
			} catch(JSONException e) {
				// On malformed JSON the list keeps only the strings read before the failing index,
				// which may be none.
				e.printStackTrace();
			}
		} else
			messageContentKeywords = Collections.emptyList();
	}

	@Override
	public final void onBeforeSave() {
		super.onBeforeSave();
		// An empty list is saved as null text, so it reloads as the empty list.
		if(messageContentKeywords != null && messageContentKeywords.size() > 0)
			messageContentKeywordsText = new JSONArray(messageContentKeywords).toString();
		else
			messageContentKeywordsText = null;
	}

	// Values of listType; processEvent checks TYPE_BLACK and TYPE_WHITE, and isExceptionList
	// checks TYPE_EXCEPTIONS.
	public final static int TYPE_BLACK = 0;
	public final static int TYPE_WHITE = 1;
	public final static int TYPE_EXCEPTIONS = 2;


	public final DataSource<Entry> getEntries() {
		return DataFactory.Holder.DatabaseHelper.EntryStore.findByListId(_id, "wildCardCode DESC");
	}

	public final int getEntryCount() {
		// Counts the rows of the entry table whose listId equals this list's _id.
		final String sql = "SELECT count(1) FROM " + PersistentDbObject.getTableName(Entry.class) + " WHERE listId = ?";
		final Cursor cursor = Database.getInstance().rawQuery(sql, new String[]{String.valueOf(_id)});
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					return cursor.getInt(0);
			} finally {
				try {
					cursor.close();
				} catch(Exception ignored) {
				}
			}
		}
		// -1 marks a failed query (no cursor or no row), so callers can tell it apart from a real
		// count of zero.
		return -1;
	}

	// plain entries are looked up by min-match first, then the remaining entries ordered by wildcard code
	public final Entry findMatchingEntry(final String number, final String minMatch) {
		// Both data sources are declared outside the try so the finally block can close whichever
		// of them was opened.
		DataSource<Entry> exact = null, wild = null;
		try {
			Entry item = null;

			// Plain entries (entryType 0) are narrowed by the min-match key, and Entry.matches
			// then checks each candidate against the full number.
			exact = DataFactory.Holder.DatabaseHelper.EntryStore.query("_id", "listId = ? AND entryType = ? AND minMatch = ?", StringUtils.toStringArray(Integer.valueOf(_id), Integer.valueOf(0), minMatch));
			item = exact.findFirst(new FluentFunctions.Predicate() {
				@Override
				public final boolean test(Object o) {
					final Entry candidate = (Entry) o;
					Logger.debug(TAG, "matchesNumber(): testing match: %s -> item: %s", new Object[]{NumberUtils.mask(minMatch), candidate});
					return candidate.matches(number);
				}
			});
			// A plain match returns at once, so a plain entry always wins over any wildcard entry
			// for the same number.
			if(item != null)
				return item;

			wild = DataFactory.Holder.DatabaseHelper.EntryStore.query("wildCardCode desc", "listId = ? AND entryType <> ?", StringUtils.toStringArray(Integer.valueOf(_id), Integer.valueOf(0)));

			item = wild.findFirst(new FluentFunctions.Predicate() {
				@Override
				public final boolean test(Object o) {
					final Entry candidate = (Entry) o;
					Logger.debug(TAG, "matchesNumber(): testing match: %s -> item: %s", new Object[]{NumberUtils.mask(number), candidate});
					return candidate.matches(number);
				}
			});

			return item;
		} catch(Exception e) {
			Logger.warn(TAG, "matchesNumber()", e);
			return null;
		} finally {
			if(exact != null)
				try {
					exact.close();
				} catch(Exception ignored) { }
			if(wild != null)
				try {
					wild.close();
				} catch(Exception ignored) { }
		}
	}

	public final boolean isExceptionList() {
		return listType == TYPE_EXCEPTIONS;
	}

	public final boolean processEvent(PhoneEvent event) {
		try {
			// Outgoing events count as handled without a lookup or any action.
			if(event.direction == Direction.Outgoing)
				return true;
			
			final Entry entry = findMatchingEntry(event.getNumberRawFormatted(), event.minMatch);
			
			switch(event.getType()) {
			case Call:
				if(entry != null) {
					// matched entry: lists other than the blacklist apply the entry's own settings
					if(listType != TYPE_BLACK)
						return handleCallEvent(event, entry, true);
					else
						return handleCallEvent(event, entry, false);
				} else {
					// whitelist: no entries, process event with list values
					if(listType == TYPE_WHITE) 
						return handleCallEvent(event, null, false);
				}
				// Reached for a Call with no match on a black or exceptions list; the break leads
				// to return false, so the event is not handled here.
				break;
			case Sms:
			case Mms:
				if(entry != null) {
					// matched entry: lists other than the blacklist apply the entry's own settings
					if(listType != TYPE_BLACK)
						return handleMessageEvent(event, entry, true);
					else
						return handleMessageEvent(event, entry, false);
				} else {
					// whitelist: no entries, process event with list values
					if(listType == TYPE_WHITE) 
						return handleMessageEvent(event, null, false);
				}
				break;
			default:
				break;
			}
		} catch(Exception e) {
			// A failure while handling is logged and reported as not handled.
			Logger.error(TAG, "processEvent(): event: %s", e, new Object[]{event});
		}

		return false;
	}
	
	// Settings come from one of three sources: the list alone when there is no entry, the entry
	// alone when fromList is true, or per-setting overrides otherwise. For example, a blacklist
	// entry without a log override on a list with loggingMessages true still logs.
	private boolean handleMessageEvent(PhoneEvent event, Entry entry, boolean fromList) {

		if(entry == null)
			switch(event.getType()) {
			case Sms:
				return handleIncomingSms(
				    event,
				    isMessageBlocked(event, this.messageBlocking, this.messageBlockingByContent, this.messageContentKeywords),
				    this.loggingMessages,
				    this.notificationMessages,
				    this.autoReply,
				    this.autoReplyText,
				    entry);

			case Mms:
				return handleIncomingMms(
				    event, 
				    isMessageBlocked(event, this.messageBlocking, this.messageBlockingByContent, this.messageContentKeywords),
				    this.loggingMessages,
				    this.notificationMessages,
				    this.autoReply,
				    this.autoReplyText,
				    entry);
			default:
				break;
			}

		else if(fromList)
			switch(event.getType()) {
			case Sms:
				return handleIncomingSms(
				    event,
				    isMessageBlocked(event, entry.messageBlocking, entry.messageBlockingByContent, entry.messageContentKeywords),
				    entry.loggingMessages, 
						entry.notificationMessages,
				    entry.autoReply, 
						entry.autoReplyText,
				    entry);

			case Mms:
				return handleIncomingMms(
				    event, 
				    isMessageBlocked(event, entry.messageBlocking, entry.messageBlockingByContent, entry.messageContentKeywords),
				    entry.loggingMessages, 
						entry.notificationMessages,
				    entry.autoReply, 
						entry.autoReplyText,
				    entry);
			default:
				break;
			}

		else {

			// One override flag controls all three blocking values together, so an entry's keyword
			// list is never paired with the list's blocking flags.
			boolean messageBlocking = entry.hasOverrideMessageHandling() ? entry.messageBlocking : this.messageBlocking;
			boolean messageBlockingByContent = entry.hasOverrideMessageHandling() ? entry.messageBlockingByContent : this.messageBlockingByContent;
			List<String> messageContentKeywords = entry.hasOverrideMessageHandling() ? entry.messageContentKeywords : this.messageContentKeywords;

			switch(event.getType()) {
			case Sms:
				return handleIncomingSms(
				    event,
				    isMessageBlocked(event, messageBlocking, messageBlockingByContent, messageContentKeywords),
				    entry.hasOverrideLog() ? entry.loggingMessages : this.loggingMessages, 
						entry.hasOverrideNotify() ? entry.notificationMessages : this.notificationMessages,
				    entry.hasOverrideAutoReply() ? entry.autoReply : this.autoReply, 
						entry.hasOverrideAutoReply() ? entry.autoReplyText : this.autoReplyText,
				    entry);

			case Mms:
				return handleIncomingMms(
				    event, 
				    isMessageBlocked(event, messageBlocking, messageBlockingByContent, messageContentKeywords),
				    entry.hasOverrideLog() ? entry.loggingMessages : this.loggingMessages, 
						entry.hasOverrideNotify() ? entry.notificationMessages : this.notificationMessages,
				    entry.hasOverrideAutoReply() ? entry.autoReply : this.autoReply, 
						entry.hasOverrideAutoReply() ? entry.autoReplyText : this.autoReplyText,
				    entry);
			default:
				break;
			}

		}
		
		return false;
	}

	private static boolean isMessageBlocked(PhoneEvent event, boolean messageBlocking, boolean messageBlockingByContent, List<String> messageContentKeywords) {
		// Only the blocked flag of the pair is used here; the match index is dropped.
		return matchContentKeywords(event.getBody(), messageBlocking, messageBlockingByContent, messageContentKeywords).second;
	}

	// With content blocking off or no keywords the result is (-1, messageBlocking). Otherwise
	// messageBlocking is ignored and only a keyword match blocks: an index of 0 or more gives
	// true, and -1 gives false even when messageBlocking is true.
	public static Pair<Integer, Boolean> matchContentKeywords(String message, boolean messageBlocking, boolean messageBlockingByContent, List<String> messageContentKeywords) {
		if(!messageBlockingByContent || messageContentKeywords == null || messageContentKeywords.isEmpty())
			return new Pair<Integer, Boolean>(-1, messageBlocking);
		final int index = NumberMatcher.indexOfMatch(message, messageContentKeywords);
		return new Pair<Integer, Boolean>(index, index >= 0);
	}

	private boolean handleIncomingMms(PhoneEvent event, boolean blocked, boolean doLog, boolean doNotify, boolean doAutoReply, String autoReplyText, Entry entry) {
		// The event's action is set before any side effect, and is set even when the message is
		// allowed.
		event.setAction(blocked ? CallAction.Ignore : CallAction.Allow);
		if(blocked) {
			if(doLog) {
				// The log row keeps this list's id so that LogEntry.MMS_LISTENER can find the list
				// again when it notifies after download.
				final LogEntry logEntry = CallLogHelper.logCallForEntry(event, entry);
				logEntry.listId = _id;
				// process mms for notification uri
				AppUtils.fillApnSettings();
				// The notification URI from the WAP push is stored on the log row, where
				// LogEntry.MMS_LISTENER later finds the row through findByMmsNotifyUri.
				final Uri uri = MmsManager.get().parseWapPush(event.wapPush.data);
				try {
					if(uri != null)
						logEntry.mmsNotifyUri = uri.toString();

					final NotificationInd ind = uri != null ? (NotificationInd) PduPersister.getPduPersister(AppContext.context).load(uri) : null;
					if(ind != null)
						logEntry.mmsExpireTime = ind.getExpiry() * (long) 1000;

				} catch(MmsException e) {
					Logger.warn(TAG, "handleIncomingMms()", e);
				}
				logEntry.save();
			}
			// With MMS auto-download on, no notification is sent here and LogEntry.MMS_LISTENER
			// notifies once the download finishes; the auto-reply is skipped in that mode.
			if(doNotify && !AppConfig.isMmsAutoDownload()) {
				Notifications.getInstance().notifyFromEvent(event, entry);
			}
			if(doAutoReply && !AppConfig.isMmsAutoDownload()) {
				sendAutoReply(event, autoReplyText);
			}
		}
		// Returns true whether the message was blocked or allowed, so the list counts as having
		// handled it.
		return true;
	}

	// Works like handleIncomingMms but writes no MMS fields and never defers the notification or
	// auto-reply.
	private static boolean handleIncomingSms(PhoneEvent event, boolean blocked, boolean doLog, boolean doNotify, boolean doAutoReply, String autoReplyText, Entry entry) {
		event.setAction(blocked ? CallAction.Ignore : CallAction.Allow);
		if(blocked) {
			if(doLog) {
				CallLogHelper.logCallForEntry(event, entry);
			}
			if(doNotify) {
				Notifications.getInstance().notifyFromEvent(event, entry);
			}
			if(doAutoReply) {
				sendAutoReply(event, autoReplyText);
			}
		}
		return true;
	}

	// Chooses settings with the same three-way rule as handleMessageEvent, using the entry's call
	// override for the action.
	private boolean handleCallEvent(PhoneEvent event, Entry entry, boolean fromList) {
		if(entry == null)
			return applyCallAction(
			    event,
					CallAction.fromCode(this.callHandling),
					this.loggingCalls, 
					this.notificationCalls, 
					this.autoReply, 
					this.autoReplyText,
			    entry);
		else if(fromList)
			return applyCallAction(
			    event, 
					CallAction.fromCode(entry.callHandling), 
					entry.loggingCalls, 
					entry.notificationCalls, 
					entry.autoReply, 
					entry.autoReplyText,
			    entry);
		else
			return applyCallAction(
			    event, 
					CallAction.fromCode(entry.hasOverrideCallHandling() ? entry.callHandling : this.callHandling), 
					entry.hasOverrideLog() ? entry.loggingCalls : this.loggingCalls, 
					entry.hasOverrideNotify() ? entry.notificationCalls : this.notificationCalls, 
					entry.hasOverrideAutoReply() ? entry.autoReply : this.autoReply, 
					entry.hasOverrideAutoReply() ? entry.autoReplyText : this.autoReplyText,
			    entry);
	}

	private static boolean applyCallAction(PhoneEvent event, CallAction action, boolean doLog, boolean doNotify, boolean doAutoReply, String autoReplyText, Entry entry) {
		// Only actionable events get the action performed; the rest still reach logging and
		// notification below.
		if(event.actionable)
			event.performAction(action);

		// An allowed call returns before logging, notification and auto-reply.
		if(action == CallAction.Allow)
			return true;

		if(event.reportable) {
			if(doLog) {
				CallLogHelper.logCallForEntry(event, entry);
			}
			if(doNotify) {
				Notifications.getInstance().notifyFromEvent(event, entry);
			}
		}

		// Auto-reply runs only for non-actionable events, so an actionable event that was just
		// blocked sends no reply from here.
		if(!event.actionable)
			if(doAutoReply) {
				sendAutoReply(event, autoReplyText);
			}

		return true;
	}

	private static boolean sendAutoReply(PhoneEvent event, final String autoReplyText) {
		// Sends only when there is text, the number is neither "-1" nor "-2", and the raw
		// formatted number passes NumberUtils.isValid.
		if(!StringUtils.isEmpty((CharSequence) autoReplyText)) {
			if(!event.getNumber().equals("-1") && !event.getNumber().equals("-2")) {
				if(NumberUtils.isValid(event.getNumberRawFormatted())) {
					AutoReplyTable.openIterator(event.getNumberRawFormatted(), autoReplyText);
					return true;
				}
				// A number that fails the format check returns false here without a debug log.
				return false;
			}
		}
		// Reached only for empty text or one of the two rejected numbers, and both of those paths
		// log here.
		Logger.debug("EntryList.sendAutoReply", "Not sent: %s", new Object[]{StringUtils.isEmpty((CharSequence) autoReplyText) ? "empty message" : "invalid number"});
		return false;
	}

}
