package fennevio.apps.rootcallblocker.utils;

import android.content.DialogInterface;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.billing.BillingStandIn;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.EventBus;

/**
 * The licence is the pro product, bought through the store's billing service: an install that owns
 * it is licensed and pro, any other keeps the lite limits. Every answer is asked of the billing
 * service, and "purchase_state_changed" is posted when it changes.
 */
public final class AppLicenseChecker extends LicenseChecker implements BillingStandIn.PurchasesListener
{
	private boolean licensed;

	public AppLicenseChecker()
	{
		licensed = BillingStandIn.isPurchased(PACKAGE_NAME_PRO);
		BillingStandIn.setPurchasesListener(this);
	}

	@Override
	public boolean isPro()
	{
		return BillingStandIn.isPurchased(PACKAGE_NAME_PRO);
	}

	@Override
	public boolean isLicensed()
	{
		return isPro();
	}

	/**
	 * Shows the message with a buy button. The runnable is not run, since nothing is unlocked here.
	 */
	@Override
	public void showRestrictions(String event, Runnable interactiveRunnable)
	{
		Dialogs.create(AppContext.context.getString(AppResources.StringIds.rcb_app_name), event, true, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
					requestPurchase();
			}
		}, AppResources.StringIds.main_menu_buy, AppResources.StringIds.cancel).show();
	}

	@Override
	public void interactOnCheckFailed()
	{
		requestPurchase();
	}

	@Override
	public void requestPurchase()
	{
		BillingStandIn.launchPurchaseFlow(AppContext.context, PACKAGE_NAME_PRO);
	}

	@Override
	public boolean isBillingSupported()
	{
		return BillingStandIn.isBillingSupported();
	}

	@Override
	public void onPurchasesUpdated(boolean paid)
	{
		if (paid != licensed)
		{
			licensed = paid;
			EventBus.post(EVENT_PURCHASE_CHANGED);
		}
	}
}
