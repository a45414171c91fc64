/*
 * Declares the licensing contract that concrete checkers fill in: Pro and license status, billing
 * support, purchase requests, and the prompts shown for restrictions or a failed check.
 */
package fennevio.apps.rootcallblocker.utils;

public abstract class LicenseChecker
{
	public static final String EVENT_PURCHASE_CHANGED = "purchase_state_changed";
	
	public static final String PACKAGE_NAME_LITE = "fennevio.apps.rootcallblocker.beta";
	public static final String PACKAGE_NAME_PRO = "fennevio.apps.rootcallblocker.pro";

	public abstract boolean isPro();

	public abstract boolean isLicensed();

	public abstract void showRestrictions(String event, Runnable interactiveRunnable);

	public abstract void interactOnCheckFailed();

	public abstract void requestPurchase();

	public abstract boolean isBillingSupported();
}
