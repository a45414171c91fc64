/*
 * Returns false only when the lowercased device brand equals the one brand string checked,
 * otherwise true, even if the check throws.
 */
package fennevio.apps.rootcallblocker.utils;

import android.os.Build;

import tiny.lib.log.Logger;

public final class DeviceCaps 
{
	public static boolean isRootInCallWidgetsNeeded() 
	{
    	try
		{
			return !Build.BRAND.toLowerCase().equals("samsung");
		}
		catch (Exception e) 
		{
			Logger.warn("DeviceCaps", "isRootInCallWidgetsNeeded()", e);			
		}
    	
    	return true;	
	}
}
