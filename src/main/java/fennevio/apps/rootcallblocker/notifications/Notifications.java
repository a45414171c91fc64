/*
 * Posts and clears three kinds of notification: blocked events, offers to add a number, and a
 * persistent status item, all through one lazily created singleton bound to the app context.
 * Blocked calls and messages enter through notifyFromEvent, which bumps the helper's counter for
 * the type and then posts one notification per type whose id is the type itself, so repeats update
 * it in place. clearType resets that counter and cancels the same id. Offers run on a background
 * executor, are skipped when a database row already holds their raw number, and take their ids
 * from the saved record. The persistent item always uses id 65534 and is either posted directly or
 * attached to a service as its foreground notification.
 */
package fennevio.apps.rootcallblocker.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.Builder;

import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.AppResources.PluralRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntryTable;
import fennevio.apps.rootcallblocker.db.objects.OfferNotify;
import fennevio.apps.rootcallblocker.db.objects.OfferNotifyNumberPredicate;
import fennevio.apps.rootcallblocker.db.objects.OfferNotifyTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.FakeActionActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.vibration.VibrationPattern;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.utils.PhoneBookUtils;

@SuppressWarnings ("deprecation")
public final class Notifications
{
	// These ids are used both to create the channels and to build notifications. On API 26 and
	// later, a notification posted to a channel that was never created is not shown, so both uses
	// must match.
	public static String persistChannelId = "persist_notify", eventChannelId = "event_notify";
	
	public final Context context;
	public final NotificationHelper helper;
	public final NotificationManager mgr;
	
	// Private, so the only instance is the one InstanceHolder builds. It loads the saved counts
	// through NotificationHelper and, on API 26 and later, registers both channels before anything
	// can be posted to them.
	private Notifications(final Context context)
	{
		this.context = context;
		helper = new NotificationHelper();
		
		mgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= 26)
		{
			// create the notification channels
			NotificationChannel persChannel = createChannel(persistChannelId,
					context.getString(StringIds.notification_channel_persistent),
					context.getString(StringIds.notification_channel_persistent_desc));
			
			// The persistent channel is made fully quiet: no lights, badge, vibration or sound.
			persChannel.enableLights(false);
			persChannel.setShowBadge(false);
			persChannel.enableVibration(false);
			persChannel.setSound(null, null);
			
			mgr.createNotificationChannel(persChannel);
			
			NotificationChannel eventChannel = createChannel(eventChannelId,
					context.getString(StringIds.notification_channel_events),
					context.getString(StringIds.notification_channel_events_desc));
			
			// The event channel keeps the default sound and turns on lights and vibration. On API
			// 26 and later, channel settings take precedence over the per-notification LED,
			// vibration and sound set on the builder.
			eventChannel.enableLights(true);
			eventChannel.enableVibration(true);
			
			mgr.createNotificationChannel(eventChannel);
		}
	}
	
	// Both channels start at IMPORTANCE_DEFAULT; the persistent channel's silence comes from the
	// setters above, not from a lower importance.
	private static NotificationChannel createChannel(String id, String name, String desc)
	{
		NotificationChannel channel;
		
		channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		
		channel.setDescription(desc);
		
		return channel;
	}
	
	// The JVM initialises this holder, and so builds the instance, on the first getInstance call,
	// exactly once and thread-safely. AppContext.context must therefore already be set by that
	// first call.
	static final class InstanceHolder
	{
		static Notifications instance = new Notifications(AppContext.context);
		
		private InstanceHolder() {}
	}
	
	public static Notifications getInstance()
	{
		return InstanceHolder.instance;
	}
	
	// Adjusts a built notification in place. Before API 16 it stamps the current time; from API 16
	// on it applies the configured persistent priority, replacing whatever priority the builder
	// gave.
	@SuppressWarnings ("MagicNumber")
	private static Notification fix(Notification n)
	{
		if (Build.VERSION.SDK_INT < 16)
		{
			n.when = System.currentTimeMillis();
		}
		else
		{
			n.priority = AppConfig.getPersistPriorityLevel();
		}
		
		return n;
	}
	
	// Uses the count already held in helper, so callers must increment first, as notifyFromEvent
	// does. The type doubles as the notification id, so a second blocked call replaces the first
	// call notification instead of adding another.
	public final void showEventNotification(final int type, final String name, final long when, final String entryName, final String number)
	{
		Logger.debug("Notifications.start", "type = %s, name = %s, when = %s", new Object[]{type, NumberUtils.maskForLog(name), when});
		
		// Reloads so that setting changes made since the last read count before anything is
		// decided.
		AppConfig.reload();
		
		// When event notifications are disabled, the counters are reset as well, so after
		// re-enabling the count starts from the next event.
		if (!AppConfig.isBlockingNotifyEnabled())
		{
			Logger.debug("Notifications.start", "blocking event notifications disabled");
			
			helper.resetCounts();
			
			return;
		}
		
		int icon;
		
		// An unknown type returns before anything is posted or stored.
		switch (type)
		{
			case 0:
			{
				icon = NotificationHelper.getCallIcon();
				break;
			}
			
			case 1:
			{
				icon = NotificationHelper.getMsgIcon();
				break;
			}
			
			default:
			{
				NotificationHelper.logUnknownType("Notifications.start", type);
				return;
			}
		}
		
		// builder
		Builder builder = new Builder(context, eventChannelId)
				.setSmallIcon(icon)
				.setContentTitle(getCountText(type, helper.getCount(type)))
				.setContentText(getLastEventText(helper.getCount(type), name))
				.setAutoCancel(true)
				.setWhen(when);
		
		// The call, text and add actions are attached only when there is a number to act on;
		// without one, the notification keeps only its content intent.
		if (StringUtils.isNotEmpty((CharSequence) number))
		{
			// call action
			Action actionCall =
					new Action.Builder(DrawableRes.ic_action_communication_call,
							context.getString(StringIds.call),
							PendingIntent.getActivity(context,
									0,
									FakeActionActivity.createActionIntent("ACTION_NOTIFY_EVENT_CALL")
											.putExtra("type", type)
											.putExtra("extra_number", number)
											.putExtra("extra_name", entryName)
											.setData(Uri.parse("tel:" + Uri.encode(number))),
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
			
			// sms action
			Action actionMsg =
					new Action.Builder(DrawableRes.ic_action_communication_textsms,
							context.getString(StringIds.sms),
							PendingIntent.getActivity(context,
									0,
									FakeActionActivity.createActionIntent("ACTION_NOTIFY_EVENT_SMS")
											.putExtra("type", type)
											.putExtra("extra_number", number)
											.putExtra("extra_name", entryName)
											.setData(Uri.parse("tel:" + Uri.encode(number))),
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
			
			// add action
			Action actionAdd =
					new Action.Builder(DrawableRes.ic_action_content_add,
							context.getString(StringIds.add),
							PendingIntent.getActivity(context,
									0,
									FakeActionActivity.createActionIntent("ACTION_NOTIFY_EVENT_ADD")
											.putExtra("type", type)
											.putExtra("extra_number", number)
											.putExtra("extra_name", entryName)
											.setData(Uri.parse("tel:" + Uri.encode(number))),
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
			
			// The actions appear in this order: call, text, add.
			builder.addAction(actionCall).addAction(actionMsg).addAction(actionAdd);
		}
		
		// LED, vibration and sound are each added only when enabled in the settings.
		if (AppConfig.isNotifyLedEnabled())
			builder.setLights(AppConfig.getNotifyLedColor(), AppConfig.getNotifyLedBlinkLen(), AppConfig.getNotifyLedPauseLen());
		
		if (AppConfig.isNotifyVibrationEnabled())
			builder.setVibrate(new VibrationPattern(AppConfig.getNotifyVibrationPattern()).getPattern());
		
		if (AppConfig.isNotifySoundEnabled())
			builder.setSound(Uri.parse(AppConfig.getNotifySoundRingtone()));
		
		// content intent
		Intent intent = PhoneManager.createIntent("PROCESS_NOTIFICATION_CLICK");
		// A tap goes to the phone service rather than an activity, with extras asking for page 0
		// and marking it as an event-notification tap.
		intent.putExtra("set_page", 0);
		intent.putExtra("event_notification", true);
		
		builder.setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
		// build and show notification
		Notification notification = builder.build();
		
		// The audioAttributes field exists from API 21, so it is set directly on the built
		// notification there, labelling the sound as instant-communication sonification.
		if (Build.VERSION.SDK_INT >= 21)
			notification.audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
					.build();
		
		// The id equals the type, matching the mgr.cancel(type) in clearType.
		mgr.notify(type, notification);
		
		// Details are stored only after posting, so the restore methods return the last event that
		// was actually shown.
		NotificationHelper.storeData(type, name, when, entryName, number);
	}
	
	// A count of exactly 1 uses a dedicated singular string. Any other count, 0 included, goes
	// through the plural resource with the count as both quantity and format argument; for
	// example, 3 calls gives the plural form formatted with 3.
	private String getCountText(final int type, final int count)
	{
		if (type == 0)
		{
			if(count == 1)
				return context.getResources().getString(StringIds.notif_calls_count_one);
			
			return context.getResources().getQuantityString(PluralRes.notif_calls_count, count, count);
		}
		else if (type == 1)
		{
			if(count == 1)
				return context.getResources().getString(StringIds.notif_msg_count_one);
			
			return context.getResources().getQuantityString(PluralRes.notif_msg_count, count, count);
		}
		
		NotificationHelper.logUnknownType("Notifications.getCountString", type);
		
		return "";
	}
	
	private String getLastEventText(final int count, final String name)
	{
		int resid;
		
		// The singular wording is used only for exactly one event; either string takes the latest
		// event's name as its argument.
		resid = count == 1 ? StringIds.notif_last_event_one : StringIds.notif_last_event_other;
		
		return context.getResources().getString(resid, name);
	}
	
	// Picks the shown name in this order: a non-blank contact name found for the normalised
	// number, then the entry's own name when its entryType is 0 and the name is non-empty, then
	// the fixed unknown or restricted strings for the numbers "-1" and "-2", and otherwise the
	// number unchanged.
	private String getDisplayName(final String number, final Entry entry)
	{
		String name = null;
		
		// get name from contacts
		name = PhoneBookUtils.lookUpNameByNumber(NumberUtils.normalize(number));
		
		if (name != null)
		{
			// use looked up contact name
			name = name.trim();
			
			// The name is trimmed before the check, so a name made only of spaces falls through to
			// the next source.
			if (!name.isEmpty())
				return name;
		}
		
		// contact name not found or empty
		if (entry != null)
			// return entry name if provided
			if (entry.entryType == 0 && StringUtils.isNotEmpty((CharSequence) entry.entryName))
				return entry.entryName;
		
		// replace special numbers with meaningful text (if needed)
		if (number.equals("-1"))
			return context.getString(StringIds.number_unknown);
		else if (number.equals("-2"))
			return context.getString(StringIds.number_restricted);
		
		// no change needed, just return original number
		return number;
	}
	
	// Clears both event types; each type is skipped when its count is already 0.
	public final void clearAll()
	{
		clearType(0);
		clearType(1);
	}
	
	public final void clearType(final int type)
	{
		// Only acts when the count is positive; notifyFromEvent increments before it posts, so an
		// event it shows has a count of at least 1.
		if (helper.getCount(type) > 0)
		{
			if (type == 0)
				helper.resetCallCount();
			else if (type == 1)
				helper.resetMsgCount();
			else
				NotificationHelper.logUnknownType("NotificationHelper.resetCount", type);
			
			// Cancels the notification whose id is the type, as posted by showEventNotification.
			mgr.cancel(type);
		}
	}
	
	// Maps a call to type 0 and SMS or MMS to type 1, bumps that counter, then posts the summary.
	// The increment must come first so the title counts this event: with 2 calls already counted,
	// a new call raises the count to 3 and the title uses the plural form for 3.
	public final void notifyFromEvent(final PhoneEvent event, final Entry entry)
	{
		int type;
		
		if (event.getType() == EventType.Call)
			type = 0;
		else if (event.getType() == EventType.Sms || event.getType() == EventType.Mms)
			type = 1;
		else
		{
			// Any other event type is logged by its code and is neither counted nor shown.
			NotificationHelper.logUnknownType("Notifications.fromEvent", event.getType().code);
			return;
		}
		
		// The return value is not needed; showEventNotification reads the new count back through
		// getCount.
		helper.incCount(type);
		
		// show notification
		showEventNotification(type, getDisplayName(event.getNumber(), entry), event.getDateTime(), entry != null
				? entry.entryName
				: "", event.getNumber());
	}
	
	// The options carry the offer's small icon.
	public final void startOffer(final String number, final String rawNumber, final OfferOptions options)
	{
		// Only the icon is taken from the options.
		showOfferNotification(number, rawNumber, options.icon);
	}
	
	// Every check, the database write and the posting run on the background executor, so this
	// method returns before any of them happen.
	public final void showOfferNotification(final String number, final String rawNumber, final int resId)
	{
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public final void run()
			{
				Logger.debug("Notifications.startOfferNotify", "number = %s, rawNumber = %s", new Object[]{NumberUtils.maskForLog
						(number), NumberUtils.maskForLog(rawNumber)});
				
				// check conditions and start if needed
				AppConfig.reload();
				
				// Each check from here on ends the task without saving or showing anything.
				if(!AppConfig.isOfferNotifyEnabled())
				{
					Logger.debug("Notifications.startOfferNotify", "offer notify disabled");
					return;
				}
				
				// check global dialer protection
				if(AppConfig.isPasswordEnabled() && (AppConfig.getPasswordType() == 2))
				{
					Logger.debug("Notifications.startOfferNotify", "dialer protection enabled");
					return;
				}
				
				// check if exist in db
				OfferNotifyTable offerNotifies = DataFactory.Holder.instance.offerNotifies;
				
				// Duplicates are detected by the raw number, so each raw number gets at most one
				// offer. The formatted number is used only for the title and the editor intent.
				if(offerNotifies.findFirst(new OfferNotifyNumberPredicate(offerNotifies, rawNumber)) != null)
				{
					Logger.debug("Notifications.startOfferNotify", "rawNumber %s found in db", new Object[]{NumberUtils.maskForLog(rawNumber)});
					return;
				}
				
				// create db entry
				OfferNotify newOffer = new OfferNotify(rawNumber);
				
				// The offer is saved before it is posted, and the id returned by save() is reused
				// below as both request code and notification id.
				int id = newOffer.save();
				
				// build and show offer notification
				Builder builder = new Builder(context, eventChannelId)
						.setSmallIcon(resId)
						.setContentTitle(context.getString(StringIds.offer_title, AppUtils.formatNumber(number)))
						.setContentText(context.getString(StringIds.offer_text))
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis());
				
				Entry entry = new Entry();
				
				entry.entryNumber = number;
				
				Intent target = EntryEditorActivity.createEditIntent(entry);
				
				// Request code id: each offer keeps its own pending intent and so its own number.
				builder.setContentIntent(PendingIntent.getActivity(context, id, target, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				
				// With a non-negative saved id, adding 65535 keeps offer ids clear of the type ids
				// 0 and 1 and of the fixed ids 65531 and 65534, and offers with different ids show
				// side by side.
				mgr.notify(id + 65535, builder.build());
			}
		});
	}
	
	// Works out on the background executor whether the persistent notification should appear, then
	// posts, refreshes or cancels id 65534. When cancel is true, a shown notification is removed
	// before it is posted again. In non-root mode with a service given, it becomes that service's
	// foreground notification.
	public final void updatePersistent(final boolean cancel, final Service service)
	{
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public final void run()
			{
				Logger.trace("Notifications.updatePersistent(%s)", cancel);

				boolean noRoot = !AppConfig.isRootMode();

				// Settings are reloaded only in root mode; outside root mode the notification is
				// always shown, so the decision reads no further setting.
				if (!noRoot)
					AppConfig.reload();

				// Example: in root mode with the persistent notification enabled,
				// persist-on-service on and the daemon service off, show is false; with the daemon
				// service on, show is true.
				boolean show;

				// in root mode the persistent notification may be disabled in the settings
				if (noRoot || AppConfig.isPersistNotifyEnabled())
				{
					// in root mode it may be hidden while the service is disabled
					if (!noRoot && AppConfig.isPersistOnServiceEnabled() && !AppConfig.isDaemonServiceEnabled())
					{
						Logger.trace("Notifications.updatePersistent(%s): %s", cancel, "service disabled");

						show = false;
					}
					else
						// show notification
						show = true;
				}
				else
				{
					show = false;
					Logger.trace("Notifications.updatePersistent(%s): %s", cancel, "persistent notify disabled");
				}

				if (show)
				{
					// Cancelling first makes the post below a fresh notification rather than an
					// in-place update.
					if (cancel)
						mgr.cancel(65534);

					String title, text, listName;
					
					Logger.trace("Notifications.showPersistNotif()");

					// no_root means root was not requested, unlike noRoot above, which means root
					// mode is off.
					boolean no_root = !AppConfig.isRootRequested();
					// Root mode without a root request shows the fixed no-root title and text
					// instead of the list name and counts.
					if (AppConfig.isRootMode() && no_root)
					{
						Logger.debug("Notifications.showPersistNotif()", "no root");
						title = context.getString(StringIds.persist_notif_no_root_title);
						text = context.getString(StringIds.persist_notif_no_root_text);
					}
					else
					{
						// With the daemon service on, the title is the name of the list returned
						// for the active list id; otherwise it is the service-disabled string.
						if (AppConfig.isDaemonServiceEnabled())
						{
							listName = DataFactory.Holder.instance.entryLists.getEntryListByIdOrFirst
									(AppConfig.getActiveListId()).listName;
						}
						else
							listName = context.getString(StringIds.service_disabled);

						// get counts
						int callCount = LogEntryTable.countNewByType(new int[]{0});
						// The first count covers log type 0 and the second covers types 1 and 2
						// together, passed in that order as the text's format arguments.
						int msgCount = LogEntryTable.countNewByType(new int[]{1, 2});
						title = listName;
						text = context.getString(StringIds.persist_notif_text, callCount, msgCount);
					}

					int iconResId;
					
					// builder
					Builder builder = new Builder(context, persistChannelId);
					
					// Same colour rule as the event icons: index 1 is gray, 2 is black and any
					// other value is white; style 1 picks the inverted variant.
					switch (AppConfig.getNotifIconColorIndex())
					{
						case 0:
						default:
						{
							iconResId = AppConfig.getPersistIconStyle() != 1 ? DrawableRes.ic_notify_main_white
									: DrawableRes.ic_notify_main_white_invert;
							break;
						}

						case 1:
						{
							iconResId = AppConfig.getPersistIconStyle() != 1 ? DrawableRes.ic_notify_main_gray
									: DrawableRes.ic_notify_main_gray_invert;
							break;
						}

						case 2:
						{
							iconResId = AppConfig.getPersistIconStyle() != 1 ? DrawableRes.ic_notify_main_black
									: DrawableRes.ic_notify_main_black_invert;
							break;
						}
					}

					// Ongoing, so it cannot be swiped away; when is 0, and fix() stamps the
					// current time only before API 16.
					builder.setSmallIcon(iconResId)
							.setWhen(0)
							.setOngoing(true)
							.setContentTitle(title)
							.setContentText(text);

					// The action depends only on whether root was requested, while the text choice
					// above also checked root mode.
					Intent intent = PhoneManager.createIntent(no_root ? "PROCESS_PERSIST_NOTIFICATION_NO_ROOT" : "PROCESS_PERSIST_NOTIFICATION_CLICK");
					builder.setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent
							.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

					// startForeground posts the notification and keeps the service in the
					// foreground under the same id 65534, so later plain notify or cancel calls
					// act on that same notification.
					if (!AppConfig.isRootMode() && service != null)
						service.startForeground(65534, fix(builder.build()));
					else
						mgr.notify(65534, fix(builder.build()));
				}
				else
					mgr.cancel(65534);
			}
		});
	}
}
