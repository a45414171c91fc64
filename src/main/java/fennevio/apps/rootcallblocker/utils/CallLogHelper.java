package fennevio.apps.rootcallblocker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.ui.appwidget.WidgetHelper;
import tiny.lib.log.Logger;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.misc.context.AppContext;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.utils.PhoneBookUtils.ProviderUris;

public final class CallLogHelper 
{
    /**
     * Logs without a rule link. Like the linked variant, it refreshes widgets and the persistent
     * notification after saving.
     */
    private static LogEntry logCall(PhoneEvent data) 
    {
    	final LogEntry logEntry = LogEntry.createFromEvent(data);
        logEntry.save();
        
		WidgetHelper.onLogEntriesChanged();		                        		
        
		Notifications.getInstance().updatePersistent(false, null);
        return logEntry;
    }
    
    /**
     * Добавляет записть в журнал, связывая ее с записью правила
     */
    public static LogEntry logCallForEntry(PhoneEvent data, Entry ruleEntry)
    {
    	// A null rule falls back to an unlinked log entry.
    	if (ruleEntry==null)
    		return logCall(data);
    	else return logCallForEntryId(data, ruleEntry._id);
    }
    
    private static LogEntry logCallForEntryId(PhoneEvent data, int entryId)
    {
    	final LogEntry logEntry = LogEntry.createFromEvent(data);
    	logEntry.entryId = entryId;
    	logEntry.save();
        
		WidgetHelper.onLogEntriesChanged();		                        
		
		Notifications.getInstance().updatePersistent(false, null);
		return logEntry;
    }
    
    /**
     * Adds entry to system call log as a missed call
     */
    public static boolean exportToCallLog(LogEntry entry)
	{
        try {
			final ContentResolver cr = AppContext.context.getContentResolver();
			
			// Recorded as a missed call of zero duration. NEW = 0 keeps it from being flagged as a
			// new missed call.
			ContentValues values = new ContentValues(9);
			values.put(Calls.NUMBER, entry.number);
			values.put(Calls.DATE, entry.time);
			values.put(Calls.DURATION, 0);
			values.put(Calls.TYPE, Calls.MISSED_TYPE);
			values.put(Calls.NEW, 0);
			
			// Any exception, including a denied permission, is logged and reported as false.
			cr.insert(Calls.CONTENT_URI, values);
						
			return true;				
		}
		catch (Exception e)
		{
			Logger.warn("Can't export call", e );
		}
		
		return false;
	}	
    
    /**
     * Inject sms to system database
     */
    public static boolean injectSms(LogEntry entry)
	{		
        try {
			final ContentResolver cr = AppContext.context.getContentResolver();
			
			// Stored as an already-read inbox message at the original time.
			ContentValues values = new ContentValues(5);
			values.put(Sms.ADDRESS, entry.number);
			values.put(Sms.DATE, entry.time);
			values.put(Sms.BODY, entry.body);
			values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
			values.put(Sms.READ, 1);
			
			cr.insert(ProviderUris.SmsUris.CONTENT_URI, values);			
			return true;				
		}
		catch (Exception e) 
		{
			Logger.warn("Can't inject sms", e);
		}
		
		return false;
	}    
    
    /**
     * Interface definition for export progress listener
     */
    public static interface ExportProgressListener {
    	public void onTotal(int total);
    	public void onProgress(int progress);
    }

    /**
     * Exports each log entry it is given and reports the running count to the listener.
     */
	public static final class ExportConsumer implements FluentFunctions.Consumer
{       		
	int count = 0;
	final boolean persist = true;			
	final CallLogHelper.ExportProgressListener listener;
	
	public ExportConsumer(CallLogHelper.ExportProgressListener listener){ this.listener = listener; }
	
	/**
	 * Type 0 goes to the call log and type 1 to SMS. An entry is then deleted unless its export
	 * returned false.
	 */
	@Override
	public final void accept(Object e)
	{
		final LogEntry entry = ((LogEntry)e);
		
		// Type 0 goes to the call log, type 1 to the SMS database
		boolean exported = true;
		if (entry.type==0)			
			exported = CallLogHelper.exportToCallLog(entry);
		else if (entry.type==1)
			exported = CallLogHelper.injectSms(entry);
		
		if (persist && exported)
			entry.delete();
					
		// Reports the running count, starting at 1, for every entry.
		listener.onProgress(++count);
	}
}
}
