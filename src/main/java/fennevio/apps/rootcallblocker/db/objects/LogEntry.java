/*
 * Stores one log row for a blocked call, SMS or MMS, and also exposes it as an EventInfo.
 * createFromEvent copies an event's fields into a new row, onBeforeSave derives groupKey from the
 * number, and getGroupName resolves a display name from the phone book or from a plain list entry.
 * MMS_LISTENER updates rows matched by their stored notification URI, records the download state,
 * and for auto-downloaded MMS sends the notification that EntryList deferred, choosing between the
 * entry's override and the list setting.
 */
package fennevio.apps.rootcallblocker.db.objects;

import android.net.Uri;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.log.Logger;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.mms.worker.IMmsListener;
import tiny.lib.phone.model.EventInfo;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Computed;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

@Table(name = "logs")
@Indexes(indexes = {
		@Index(name = "logs_index", columns = { 
				@IndexColumn(name = "time"), 
				@IndexColumn(name = "type"),
				@IndexColumn(name = "groupKey"),
				@IndexColumn(name = "isNew"),
				@IndexColumn(name = "mmsNotifyUri")
		}),
		@Index(name = "log_entry_mms_state", columns = 
			@IndexColumn(name = "mmsState"))
})
public class LogEntry extends PersistentDbObject implements EventInfo {

	public static final String _time = "time";
	public static final String _type = "type";
	public static final String _number = "number";
	public static final String _entryId = "entryId";
	public static final String _newCount = "newCount";
	public static final String _groupCount = "groupCount";
	public static final String _groupKey = "groupKey";
	public static final String _isNew = "isNew";
	public static final String _mmsState = "mmsState";
	public static final String _mmsNotifyUri = "mmsNotifyUri";


	// Codes stored in type and mapped back by getType.
	public static final int TYPE_CALL = 0;
	public static final int TYPE_SMS = 1;
	public static final int TYPE_MMS = 2;

	public LogEntry() {
	}

	@Column(masked = true, masker = NumberUtils.TextMasker.class)
	public String number;
	@Column(masked = true, masker = NumberUtils.TextMasker.class)
	public String body;
	@Column
	public long time;
	@Column
	public int type;
	@Column
	public int slot;

	@Column
	public int entryId; // references entries.id
	@Column
	public int listId; // references lists.id

	@Computed
	public int newCount;

	@Computed
	public int groupCount;

	@Column(masked = true, masker = NumberUtils.TextMasker.class)
	public String groupKey;

	// Holds the last status reported to MMS_LISTENER; 2 means downloaded and is set by
	// onMmsDownloaded.
	@Column
	public int mmsState = 0;

	@Column
	public int isNew = 1;

	@Column
	public long mmsExpireTime;

	@Column
	public String mmsUri;

	@Column
	public String mmsNotifyUri;
	
	// Null in gives null out; entryId is set from the contact id, or 0 when the event has no
	// contact.
	public static LogEntry createFromEvent(EventInfo event) {
		if(event == null)
			return null;

		final LogEntry entry = new LogEntry();
		entry.body = event.getBody();
		entry.number = event.getNumber();
		entry.type = event.getType().code;
		entry.time = event.getDateTime();
		entry.entryId = event.getContact() != null ? event.getContact().getContactId() : 0;
		entry.slot = event.getSlotNumber();

		return entry;
	}

	@Override
	public final void onBeforeSave() {
		super.onBeforeSave();
		// groupKey is recomputed on every save so it always follows the current number.
		groupKey = NumberUtils.formatRaw(number);
	}
	
	public final String getGroupName() {
		// Rows that have no stored groupKey get one computed here before the phone book lookup.
		if(StringUtils.isEmpty((CharSequence) groupKey))
			groupKey = NumberUtils.formatRaw(number);
		String name = null;
		
		try {
			// An IllegalArgumentException from the lookup is ignored, and the method falls through
			// to the entry lookup.
			name = PhoneBookUtils.lookUpNameByNumber(groupKey);
		} catch(IllegalArgumentException e) {
		}

		// A name that is blank after trimming counts as missing.
		if(name != null) {
			name = name.trim();
			if(!name.isEmpty())
				return name;
		}
		
		final Entry entry = DataFactory.Holder.DatabaseHelper.EntryStore.get(entryId);
		// Only plain entries (entryType 0) that have a name are used; otherwise the result is
		// null.
		if(entry != null && (entry.entryType == 0) && StringUtils.isNotEmpty((CharSequence) entry.entryName))
			return entry.entryName;

		return null;
	}

	public final static IMmsListener MMS_LISTENER = new IMmsListener() {

		@Override
		public final void onMmsNotificationStatusChanged(Uri contentUri, int status) {
			Logger.debug("IMmsListener", "onMmsNotificationStatusChanged(%s,%s)", new Object[]{contentUri, Integer.valueOf(status)});
			// The row is found by the notification URI that EntryList.handleIncomingMms stored.
			final LogEntry entry = DataFactory.Holder.DatabaseHelper.LogEntryStore.findByMmsNotifyUri(contentUri);
			if(entry != null && contentUri != null) {
				Logger.debug("IMmsListener", "found entry id '%s' for mms notification: '%s'", new Object[]{entry, contentUri});
				// a downloaded state (2) is never overwritten
				entry.mmsState = (entry.mmsState != 2) ? status : entry.mmsState;
				entry.save();
			}
		}

		@Override
		public final void onMmsDownloaded(Uri contentUri, Uri downloadedContentUri) {
			Logger.debug("IMmsListener", "onMmsDownloaded(%s,%s)", new Object[]{contentUri, downloadedContentUri});
			final LogEntry entry = DataFactory.Holder.DatabaseHelper.LogEntryStore.findByMmsNotifyUri(contentUri);
			// A download with no content URI leaves the row unchanged.
			if(entry != null && downloadedContentUri != null) {
				Logger.debug("IMmsListener", "found entry id '%s' for mms '%s', notification: '%s'", new Object[]{entry, contentUri, downloadedContentUri});
				entry.mmsUri = downloadedContentUri.toString();
				entry.mmsState = 2;
				entry.save();
				
				// This runs only with auto-download on and a stored URI. In that case it sends the
				// notification that handleIncomingMms skipped.
				if(!AppConfig.isMmsAutoDownload() || !StringUtils.isNotEmpty((CharSequence) entry.mmsUri))
					return;
				
				final EntryList entryList = DataFactory.Holder.DatabaseHelper.EntryListStore.get(entry.listId);
				final Entry entryItem = DataFactory.Holder.DatabaseHelper.EntryStore.get(entry.entryId);
				
				if(entryList != null) {
					// The entry's notify override wins when set; otherwise the list setting
					// applies. For example, an entry overriding with false suppresses the
					// notification even if the list has true.
					boolean doNotify = (entryItem != null && entryItem.hasOverrideNotify()) ? entryItem.notificationMessages : entryList.notificationMessages;
					if(!doNotify)
						return;
					
					// A new incoming MMS event is built from the stored number and time with body
					// "MMS", because the original event is no longer available.
					final PhoneEvent event = PhoneEvent.create(EventType.Mms, Direction.Incoming, entry.number, "MMS", false, entry.time);
					Notifications.getInstance().notifyFromEvent(event, entryItem);
				}
				
			}
		}

	};

	// ==================================================
	// EventInfo implementation
	// ==================================================


	@Override
	public String getBody() {
		return body;
	}

	@Override
	public long getDateTime() {
		return time;
	}

	@Override
	public EventType getType() {
		// Unknown type codes fall back to Call.
		if(type == TYPE_CALL)
			return EventType.Call;
		else if(type == TYPE_SMS)
			return EventType.Sms;
		else if(type == TYPE_MMS)
			return EventType.Mms;
		else
			return EventType.Call;
	}

	@Override
	public boolean isEqual(String number) {
		// Always false, whatever the number.
		return false;
	}

	@Override
	public int getSlotNumber() {
		return slot;
	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getNumberFormatted() {
		return NumberUtils.format(number);
	}

	@Override
	public String getNumberRawFormatted() {
		return NumberUtils.formatRaw(number);
	}

	@Override
	public Contact getContact() {
		// Always null, so createFromEvent applied to a LogEntry sets entryId to 0.
		return null;
	}

}
