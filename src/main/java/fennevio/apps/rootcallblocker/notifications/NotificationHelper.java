/*
 * Keeps running counts of blocked calls and messages in fields and writes every change through to
 * AppConfig, so the counts survive a restart; the constructor reads them back. Static helpers pick
 * notification icons from the configured colour index and style, and store or read back the
 * details of the last shown event for each type. Every method that takes a type accepts only 0 or
 * 1. Any other type is logged and gets -1, an empty string or no action.
 */
package fennevio.apps.rootcallblocker.notifications;

import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;

// notification type 0 means calls, type 1 means messages
public final class NotificationHelper
{
	/**
	 * In-memory copies of the stored counts; the private setters below update these and AppConfig
	 * together.
	 */
	public int callCount = 0, msgCount = 0;
	
	public NotificationHelper()
	{
		callCount = AppConfig.getNotifCount(0);
		msgCount = AppConfig.getNotifCount(1);
	}
	
	public static void logUnknownType(final String tag, final int type)
	{
		Logger.error(tag, "Unknown notification type: %s", new Object[]{type});
	}
	
	/**
	 * Offer icons follow the offer icon style, while call and message icons follow the event icon
	 * style. In all three, colour index 1 is gray, 2 is black and any other value is white, and
	 * style 1 picks the _2 variant. Example: index 2 with offer style 1 returns
	 * ic_notify_offer_black_2.
	 */
	public static int getOfferIcon()
	{
		switch (AppConfig.getNotifIconColorIndex())
		{
			case 1:
			{
				if(AppConfig.getOfferNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_offer_gray;
				
				return DrawableRes.ic_notify_offer_gray_2;
			}
			
			case 2:
			{
				if(AppConfig.getOfferNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_offer_black;
				
				return DrawableRes.ic_notify_offer_black_2;
			}
			
			case 0:
			default:
			{
				if(AppConfig.getOfferNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_offer_white;
				
				return DrawableRes.ic_notify_offer_white_2;
			}
		}
	}
	
	public static int getCallIcon()
	{
		switch (AppConfig.getNotifIconColorIndex())
		{
			case 1:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_call_gray;
				
				return DrawableRes.ic_notify_call_gray_2;
			}
			
			case 2:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_call_black;
				
				return DrawableRes.ic_notify_call_black_2;
			}
			
			case 0:
			default:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_call_white;
				
				return DrawableRes.ic_notify_call_white_2;
			}
		}
	}
	
	/**
	 * Reads the event icon style, the same setting getCallIcon uses.
	 */
	public static int getMsgIcon()
	{
		switch (AppConfig.getNotifIconColorIndex())
		{
			case 1:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_msg_gray;
				
				return DrawableRes.ic_notify_msg_gray_2;
			}
			
			case 2:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_msg_black;
				
				return DrawableRes.ic_notify_msg_black_2;
			}
			
			case 0:
			default:
			{
				if(AppConfig.getEventNotifyIconStyle() != 1)
					return DrawableRes.ic_notify_msg_white;
				
				return DrawableRes.ic_notify_msg_white_2;
			}
		}
	}
	
	/**
	 * Writes the field and AppConfig together; this and setMsgCount are the only places in this
	 * class that change a count.
	 */
	private void setCallCount(final int value)
	{
		callCount = value;
		
		AppConfig.setNotifCount(0, value);
	}
	
	private void setMsgCount(final int value)
	{
		msgCount = value;
		
		AppConfig.setNotifCount(1, value);
	}
	
	/**
	 * Skips the AppConfig write when the count is already zero or below.
	 */
	public final void resetCallCount()
	{
		if(callCount > 0)
			setCallCount(0);
	}
	
	public final void resetMsgCount()
	{
		if(msgCount > 0)
			setMsgCount(0);
	}
	
	public final void resetCounts()
	{
		resetCallCount();
		resetMsgCount();
	}
	
	/**
	 * Returns the count after the increment: callCount 4 becomes 5, and 5 is returned. Each
	 * increment is also written to AppConfig. An unknown type changes nothing and returns -1.
	 */
	public final int incCount(final int type)
	{
		if(type == 0)
		{
			setCallCount(callCount + 1);
			
			return callCount;
		}
		else if(type == 1)
		{
			setMsgCount(msgCount + 1);
			
			return msgCount;
		}
		
		logUnknownType("NotificationHelper.incCount", type);
		
		return -1;
	}
	
	/**
	 * Reads only the in-memory field, so a count written to AppConfig by other code shows up only
	 * in a newly constructed helper.
	 */
	public final int getCount(final int type)
	{
		if(type == 0)
			return callCount;
		else if(type == 1)
			return msgCount;
		
		logUnknownType("NotificationHelper.getCount", type);
		
		return -1;
	}
	
	/**
	 * Saves the last event's name, time, entry name and number under its type; an unknown type is
	 * logged and nothing is saved.
	 */
	public static void storeData(final int type, final String name, final long when, final String entryName, final String number)
	{
		if(type == 0 || type == 1)
			AppConfig.setNotifDetails(type, name, when, entryName, number);
		else
			logUnknownType("NotificationHelper.storeData", type);
	}
	
	/**
	 * The restore methods read back what storeData saved; an unknown type is logged and gets an
	 * empty string, or -1 for the time.
	 */
	public static String restoreName(final int type)
	{
		if(type == 0 || type == 1)
			return AppConfig.getNotifName(type);
		
		logUnknownType("NotificationHelper.restoreName", type);
		
		return "";
	}
	
	public static String restoreEntryName(final int type)
	{
		if(type == 0 || type == 1)
			return AppConfig.getNotifEntryName(type);
		
		logUnknownType("NotificationHelper.restoreName", type);
		
		return "";
	}
	
	public static String restoreNumber(final int type)
	{
		if(type == 0 || type == 1)
			return AppConfig.getNotifEntryNumber(type);
		
		logUnknownType("NotificationHelper.restoreName", type);
		
		return "";
	}
	
	public static long restoreWhen(final int type)
	{
		if(type == 0 || type == 1)
			return AppConfig.getNotifWhen(type);
		
		logUnknownType("NotificationHelper.restoreWhen", type);
		
		return -1;
	}
}
