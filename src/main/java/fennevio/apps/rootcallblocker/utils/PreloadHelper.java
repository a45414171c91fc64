/*
 * Routes activity lifecycle and wizard hooks to eight lettered preload methods, grouped by phase.
 * Create-related hooks use A, resume B, pause C, save D, restore E, screen change F, exit G and
 * wizard start H.
 */
package fennevio.apps.rootcallblocker.utils;

import tiny.lib.misc.Strings;

/**
 * All eight preload methods do the same thing. Each runs Strings.preload on this class and
 * swallows any exception, so callers never see a failure.
 */
public abstract class PreloadHelper
{
	/**
	 * Only Exception is caught, so an Error thrown during the preload still reaches whoever called
	 * the hook.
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

	// The lifecycle hooks the activities call; each runs one of the preloads above.

	public static void onActivityCreate()
	{
		preloadA();
	}

	/**
	 * onActivityCreate, onActivityCreated and onActivityReady all go through preloadA, so calling
	 * them in sequence runs the same preload three times.
	 */
	public static void onActivityCreated()
	{
		preloadA();
	}

	public static void onActivityReady()
	{
		preloadA();
	}

	public static void onActivityResume()
	{
		preloadB();
	}

	public static void onActivityResumed()
	{
		preloadB();
	}

	public static void onActivityPause()
	{
		preloadC();
	}

	public static void onActivityPaused()
	{
		preloadC();
	}

	public static void onActivitySaveState()
	{
		preloadD();
	}

	public static void onSaveState()
	{
		preloadD();
	}

	public static void onStateSaved()
	{
		preloadD();
	}

	/**
	 * The three restore hooks share preloadE, mirroring the three save hooks that share preloadD.
	 */
	public static void onActivityRestoreState()
	{
		preloadE();
	}

	public static void onRestoreState()
	{
		preloadE();
	}

	public static void onStateRestored()
	{
		preloadE();
	}

	public static void onScreenChange()
	{
		preloadF();
	}

	public static void onExit()
	{
		preloadG();
	}

	public static void onWizardExit()
	{
		preloadG();
	}

	public static void onWizardStarted()
	{
		preloadH();
	}
}
