package fennevio.apps.rootcallblocker.notifications;

/**
 * How an offer to block a caller is shown: for now its small icon.
 */
public final class OfferOptions
{
	public final int icon;
	
	public OfferOptions(final int icon)
	{
		this.icon = icon;
	}
	
	/**
	 * The icon picked by the current notification icon settings.
	 */
	public static OfferOptions defaults()
	{
		return new OfferOptions(NotificationHelper.getOfferIcon());
	}
}
