package fennevio.apps.rootcallblocker.utils;

import tiny.lib.misc.Strings;

/**
 * All eight methods do the same thing. Each runs Strings.preload on this class and swallows any
 * exception, so callers never see a failure.
 */
public abstract class PreloadHelper
{
	/**
	 * Exceptions are dropped without logging, so a failed preload goes unnoticed.
	 */
	public static void preloadA() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadB() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadC() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadD() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadE() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadF() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadG() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}

	public static void preloadH() 
	{
    	try
    	{
    		Strings.preload(PreloadHelper.class);
    	}
    	catch (Exception e) {
		}		
	}
}
