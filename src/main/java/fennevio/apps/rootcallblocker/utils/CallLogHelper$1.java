package fennevio.apps.rootcallblocker.utils;

import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import tiny.lib.misc.collect.fluent.FluentFunctions;

public final class CallLogHelper$1 implements FluentFunctions.Consumer
{       		
	int count = 0;
	final boolean persist = true;			
	final CallLogHelper.ExportProgressListener listener;
	
	public CallLogHelper$1(CallLogHelper.ExportProgressListener listener){ this.listener = listener; }
	
	/**
	 * Type 0 goes to the call log and type 1 to SMS. Every entry, of any type, is then deleted
	 * whatever the export returned.
	 */
	@Override
	public final void accept(Object e)
	{
		final LogEntry entry = ((LogEntry)e);
		
		// Type 0 goes to the call log, type 1 to the SMS database
		if (entry.type==0)			
			CallLogHelper.exportToCallLog(entry);
		else if (entry.type==1)
			CallLogHelper.injectSms(entry);
		
		if (persist)
			entry.delete();
					
		// Reports the running count, starting at 1, for every entry.
		listener.onProgress(++count);
	}
}
