/*
 * Builds and posts an alert notification on the event channel each time it runs, always under
 * notification id 65531, so a later run replaces the earlier alert instead of adding a second one.
 * The alert is ongoing and high priority and shows no time. It takes its context and notification
 * manager from the Notifications instance passed in.
 */
package fennevio.apps.rootcallblocker.notifications;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.misc.utils.StringUtils;

public final class AlertRunnable implements Runnable
{
	final String title, text;
	
	final Notifications notifications;
	
	final PendingIntent intent;
	
	public AlertRunnable(final Notifications notifications, final String title, final String text, final PendingIntent intent)
	{
		this.notifications = notifications;
		this.title = title;
		this.text = text;
		this.intent = intent;
	}
	
	@Override
	public final void run()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(notifications.context, Notifications.eventChannelId);
		
		int iconResId;
		
		// Colour index 1 gives the gray icon, 2 the black one, and 0 or any other value the white
		// one, the same rule NotificationHelper uses for its icons.
		switch (AppConfig.getNotifIconColorIndex())
		{
			case 1:
			{
				iconResId = DrawableRes.ic_notify_alert_gray;
				break;
			}
			
			case 2:
			{
				iconResId = DrawableRes.ic_notify_alert_black;
				break;
			}
			
			case 0:
			default:
			{
				iconResId = DrawableRes.ic_notify_alert_white;
				break;
			}
		}
		
		// An empty title falls back to the default alert title string. Text and content intent are
		// set only when present, so without an intent the alert has no tap action.
		builder.setSmallIcon(iconResId)
				.setWhen(0)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentTitle(StringUtils.isEmpty((CharSequence) title) ? notifications.context.getString(StringIds.alert_notify_def_title) : title);
		
		if(StringUtils.isNotEmpty((CharSequence) text))
			builder.setContentText(text);
		
		if(intent != null)
			builder.setContentIntent(intent);
		
		notifications.mgr.notify(65531, builder.build());
	}
}
