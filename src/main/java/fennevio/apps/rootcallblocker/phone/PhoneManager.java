/*
 * Runs as a service that receives app and phone-daemon intents in handleIntent and turns them into
 * call and SMS decisions, notifications and activity launches. In root mode, config-change, boot
 * or restart intents lead to handleConfigChanged, which subscribes the daemon's call and SMS
 * events to intents aimed back at this service. Those events are then processed on a background
 * executor: block lists are checked through isEventBlocked, unknown numbers get an offer
 * notification, the in-call popup is shown or hidden, and SMS parts are sent back to the daemon.
 * In non-root mode, onStartCommand registers a CallStateListener that ends ringing calls through
 * TelecomManager. RootRunner reports lost root access through onEvent, which clears the
 * root-requested flag.
 */
package fennevio.apps.rootcallblocker.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ServiceManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.notifications.AlertRunnable;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.notifications.OfferOptions;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.base.SecureLauncherActivity;
import fennevio.apps.rootcallblocker.ui.widgets.InCallPopup;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.DeviceCaps;
import fennevio.apps.rootcallblocker.utils.incall.InCallWidgetClient;

import tiny.internal.telephony.TelephonyHelper;
import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.app.ActivityTracker;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.RootRunner;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.calls.CallEventData;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.daemon.protocol.DaemonRequests;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;
import tiny.lib.phone.mms.worker.MmsManager;
import tiny.lib.phone.sms.MultipartSms;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.sms.SmsPart;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.utils.CallActionListener;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.phone.utils.service.PhoneServiceClient;
import tiny.lib.sorm.cursor.DataSource;

/**
 * Acts as its own CallActionListener, so PhoneEvent objects built with this service route call and
 * SMS actions to the daemon.
 */
public class PhoneManager extends IntentQueueService implements RootRunner.Listener, CallActionListener {

	/**
	 * Both actions are registered with RootRunner in onCreate, and onEvent handles them the same
	 * way.
	 */
	private static final String INTENT_ROOT_EVENT = "JavaRootRunner.EVENT_NO_ROOT_ALLOWED";
	private static final String INTENT_NO_ROOT_EXISTS = "JavaRootRunner.EVENT_NO_ROOT_EXISTS";
	/**
	 * The daemon delivers call and SMS events back to this service as intents with these actions,
	 * once requestSubscription has subscribed them.
	 */
	private static final String INTENT_CALL_EVENT = "rcb2_manager_call_event";
	private static final String INTENT_SMS_EVENT = "rcb2_manager_sms_event";
	/**
	 * Together with a null intent, these two actions send handleIntent into handleConfigChanged
	 * instead of its dispatch chain.
	 */
	private static final String INTENT_CONFIG_CHANGED = "ACTION_CONFIG_CHANGED";
	private static final String INTENT_BOOT_COMPLETED = "ACTION_BOOT_COMPLETED";

	private static final String INTENT_NOTIFICATION_UPDATE = "ACTION_NOTIFICATION_UPDATE";
	private static final String INTENT_PROCESS_NOTIFICATION_CLICK = "PROCESS_NOTIFICATION_CLICK";
	private static final String INTENT_PROCESS_PERSIST_NOTIFICATION_CLICK = "PROCESS_PERSIST_NOTIFICATION_CLICK";
	private static final String INTENT_PROCESS_PERSIST_NOTIFICATION_NO_ROOT = "PROCESS_PERSIST_NOTIFICATION_NO_ROOT";

	private static final String INTENT_APPLICATION_UPGRADED = "ACTION_APPLICATION_UPGRADED";

	private static final String INTENT_PACKAGES_CHANGED = "ACTION_PACKAGES_CHANGED";

	private static final String INTENT_PROCESS_DIALER_CODE_MATCH = "PROCESS_DIALER_CODE_MATCH";

	private static final String INTENT_PROCESS_COMPACT_WIDGET_CLICK = "PROCESS_COMPACT_WIDGET_CLICK";

	/**
	 * Guards a one-time persistent-notification refresh, and only the non-root branch of
	 * onStartCommand sets it.
	 */
	private boolean initialized = false;

	/**
	 * Non-null only while registered with TelephonyManager. onDestroy unregisters it with
	 * LISTEN_NONE and clears it, so the next start can register again.
	 */
	private CallStateListener callStateListener = null;

	/**
	 * Set from the ServiceManager binder on qualifying non-root starts.
	 * CallStateListener.setCallAction only ends a call when this is non-null and fills it from
	 * TelephonyHelper if it is still null.
	 */
	private ITelephony telephony = null;

	/**
	 * Builds an explicit intent for this service, so daemon subscriptions and notification
	 * PendingIntents made with it come back to handleIntent.
	 */
	public static Intent createIntent(final String action) {
		final Intent localIntent = IntentUtils.byBuilder(PhoneManager.class);
		localIntent.setAction(action);
		return localIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RootRunner.addListener(this, INTENT_ROOT_EVENT, INTENT_NO_ROOT_EXISTS);
	}

	@Override
	public void onDestroy() {
		if (callStateListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Reloads the config first, so a switch between root and non-root mode since the last
		// start is seen here.
		AppConfig.reload();
		// Only non-root mode needs the local listener, because in root mode call events arrive
		// from the daemon subscription.
		if (! AppConfig.isRootMode()) {
			// The same starts as handleConfigChanged's: config change, boot, or a restart (null).
			if (intent == null || INTENT_CONFIG_CHANGED.equals(intent.getAction()) || INTENT_BOOT_COMPLETED.equals(intent.getAction())) {
				telephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));

				// The null check stops repeated config-change or boot starts from registering a
				// second listener.
				if (callStateListener == null) {
					callStateListener = new CallStateListener();
					((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
			if (! initialized) {
				Notifications.getInstance().updatePersistent(false, this);
				initialized = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public final void setCallAction(final String key, final CallAction callAction, final int slot) {
		Logger.verbose("PhoneManager", "setCallAction(): key: %s, action: %s, slot: %s", key, callAction, slot);
		try {
			final Intent localIntent = new Intent("BaseCallHandler.ACTION_APPLY_CALL_ACTION")
					.putExtra("key", key)
					.putExtra("action", callAction.code);
			DaemonServiceHelper.Holder.INSTANCE.sendIntent(localIntent, slot);
		} catch (Exception e) {
			Logger.warn("PhoneManager", "setCallAction()",  e);
		}
	}

	@Override
	public final void setCallEventAction(final PhoneEvent event, final boolean outgoing, final int slot) {
		Logger.verbose("PhoneManager", "setCallAction(): event: %s, block: %s, slot: %s", event, outgoing, slot);
		postInjectMultipartSms(event.sms, outgoing, slot);
	}

	@Override
	protected final void handleIntent(final Intent intent) {
		Logger.verbose("PhoneManager", "onHandleIntent(%s)", intent);
		// Config-change, boot and null intents fall through to the final else, and every other
		// action is matched against the chain below.
		if (intent != null && !INTENT_CONFIG_CHANGED.equals(intent.getAction()) && !INTENT_BOOT_COMPLETED.equals(intent.getAction())) {
			if (INTENT_CALL_EVENT.equals(intent.getAction())) {
				Logger.verbose("PhoneManager", "handleCallEvent(): intent: %s", intent);
				// A null result means the extras gave no usable call data, so the event is dropped
				// with only a debug log.
				final CallEventData data = CallEventData.create(intent.getExtras());
				if (data != null) {
					Logger.verbose("PhoneManager", "handleCallEventAsync(): data: %s", data);
					// The work runs on a background thread, so handleIntent returns before the
					// event is evaluated.
					BackgroundExecutor.execute(new Runnable() {
						@Override
						public final void run() {
							try {
								PhoneEvent event = PhoneEvent.create(PhoneManager.this, data);
								Logger.verbose("PhoneManager", "handleCallEventAsync(): got event: %s", event);
								if (event.direction == Direction.Incoming) {
									// Short-circuit: with the daemon service disabled the block
									// lists are never consulted, and the call is treated as
									// allowed.
									if (!AppConfig.isDaemonServiceEnabled() || !isEventBlocked(event)) {
										if (event.alive) {
											event.setAction(CallAction.Allow);
											Logger.verbose("PhoneManager", "Starting call offer because call is alive and incoming");
											// A null name means the raw formatted number has no
											// phone-book contact, and only then is an offer shown.
											String s = PhoneBookUtils.lookUpNameByNumber(event.getNumberRawFormatted());
											if (s == null) {
												Logger.verbose("PhoneManager", "Starting call offer because number not exists in phone book");
												Notifications notifications = Notifications.getInstance();
												String number = event.getNumber();
												String numberRawFormatted = event.getNumberRawFormatted();
												Logger.verbose("Notifications.startCallOffer", "number = %s, rawNumber = %s",
														NumberUtils.normalize(number), NumberUtils.normalize(numberRawFormatted));
												notifications.startOffer(number, numberRawFormatted, OfferOptions.defaults());
											} else {
												Logger.verbose("PhoneManager", "Not starting call offer because number exists in phone book with name %s", NumberUtils.normalize(s));
											}
										}
									}
								}
								// The popup needs all four conditions: an incoming call, blocking
								// enabled, still ringing, and an allowed action, whether set just
								// above or left by isEventBlocked.
								if (event.direction == Direction.Incoming &&
										AppConfig.isDaemonServiceEnabled() &&
										event.ringing &&
										event.action.isAllowed()) {
									InCallPopup.InstanceHolder.instance.showWithSwipeCallback(event);
								}
								// Hides the popup once the call is active without ringing (for
								// example after it is answered) or no longer alive (ended).
								if (((!event.ringing && event.direction == Direction.Active) || !event.alive)) {
									InCallPopup.InstanceHolder.instance.hide();
								}
							} catch (Exception ex) {
								Logger.warn("PhoneManager", "handleCallEventAsync(): Got error", ex);
								// On any failure the daemon is explicitly sent Allow for the
								// normalized number and slot from the raw event data.
								setCallAction(NumberUtils.normalize(data.number), CallAction.Allow, data.slot);
							}
						}
					});
				} else {
					Logger.debug("PhoneManager", "data == null!");
				}
			} else if (INTENT_SMS_EVENT.equals(intent.getAction())) {
				final Bundle data = intent.getExtras();
				// A null Bundle yields no part. The "outgoing" extra is inverted into the incoming
				// flag, and the flags default to false when absent.
				SmsPart sms0 = data == null ? null : SmsPart.create(
						!data.getBoolean("outgoing", false),
						data.getBoolean("ISCDMA", false),
						data.getBoolean("ISREPORT", false),
						data.getInt("e_slot_number"), data.getString("DATA"));
				if (sms0 != null) {
					final boolean outgoing = !sms0.incoming;
					final SmsPart sms = sms0;
					Logger.verbose("PhoneManager", "handleSmsEventAsync(): sms: %s, outgoing: %s", sms, outgoing);
					BackgroundExecutor.execute(new Runnable() {
						@Override
						public final void run() {
							try {
								// Status reports are forwarded to the daemon unzipped right away
								// and skip all event evaluation.
								if (sms.message != null && sms.message.isStatusReportMessage()) {
									DaemonServiceHelper.Holder.INSTANCE.sendIntent(DaemonRequests.build(sms.toDaemonData(false)), sms.slot);
									return;
								}
								MultipartSms message = MultipartSms.create(sms);
								// An incoming part that does not parse into a message, or that
								// belongs to a multi-part message, is forwarded zipped at once.
								if (!outgoing && (message == null || message.parts.size() > 1)) {
									DaemonServiceHelper.Holder.INSTANCE.sendIntent(DaemonRequests.build(sms.toDaemonData(true)), sms.slot);
								}
								if (outgoing || message == null || !message.wapPush || message.mms) {
									// Unparsed parts stop here, after the zipped forward above if
									// they were incoming.
									if (message == null) {
										return;
									}
									// Outgoing messages are never evaluated against the lists or
									// offered.
									if (!outgoing) {
										PhoneEvent event = PhoneEvent.create(PhoneManager.this, message, outgoing);
										Logger.verbose("PhoneManager", "handleSmsEventAsync(): got event: %s", event);
										// Same rule as for calls: with blocking disabled, or when
										// the lists do not block, the SMS is allowed and an
										// unknown sender gets an offer.
										if (!AppConfig.isDaemonServiceEnabled() || !isEventBlocked(event)) {
											event.setSmsAction(CallAction.Allow);
											String s = PhoneBookUtils.lookUpNameByNumber(event.getNumberRawFormatted());
											if (s == null) {
												Notifications notifications = Notifications.getInstance();
												String number = event.getNumber();
												String numberRawFormatted = event.getNumberRawFormatted();
												Logger.verbose("Notifications.startMsgOffer", "number = %s, rawNumber = %s",
														NumberUtils.normalize(number), NumberUtils.normalize(numberRawFormatted));
												notifications.startOffer(number, numberRawFormatted, OfferOptions.defaults());
											}
										}
									}
									return;
								}
								// Sends every part of the non-MMS WAP push back to the daemon
								// unzipped on the original slot.
								postInjectMultipartSms(message, false, sms.slot);
							} catch (Exception e) {
								Logger.warn("PhoneManager", "handleSmsEventAsync(): sms: %s, outgoing: %s", e, sms, outgoing);
							}
						}
					});
				} else {
					Logger.debug("PhoneManager", "sms == null!");
				}
			} else if (INTENT_PROCESS_NOTIFICATION_CLICK.equals(intent.getAction())) {
				// Both notification-click actions open the secure launcher with the click's extras
				// copied over.
				launchNotificationActivity(intent);
			} else if (INTENT_PROCESS_PERSIST_NOTIFICATION_CLICK.equals(intent.getAction())) {
				launchNotificationActivity(intent);
			} else if (INTENT_PROCESS_PERSIST_NOTIFICATION_NO_ROOT.equals(intent.getAction())) {
				// The no-root notification opens the setup wizard instead, again carrying the
				// click's extras.
				final Intent localIntent1 = WizardActivity.createIntent();
				if (intent.getExtras() != null) {
					localIntent1.putExtras(intent.getExtras());
				}
				launchActivity(localIntent1);
			} else if (INTENT_PACKAGES_CHANGED.equals(intent.getAction())) {
				// A conflict alert is built with a PendingIntent back to this service, so tapping
				// it takes the persistent-click path to launchNotificationActivity. With no
				// conflicting apps, notification 65531 is cancelled.
				if (AppConfig.hasConflictingApps()) {
					Notifications notifications = Notifications.getInstance();
					int titleId = AppResources.StringIds.notif_conflict_apps_title;
					int textId = AppResources.StringIds.notif_conflict_apps_text;
					PendingIntent pendingIntent = PendingIntent.getService(AppContext.context, 0,
							createIntent(INTENT_PROCESS_PERSIST_NOTIFICATION_CLICK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					String title = notifications.context.getString(titleId);
					String text = notifications.context.getString(textId);
					Logger.verbose("Notifications.showAlert(%s, %s)", title, text);
					// The alert is posted from the background executor, not from this thread.
					BackgroundExecutor.execute(new AlertRunnable(notifications, title, text, pendingIntent));
				} else {
					Notifications notifications = Notifications.getInstance();
					Logger.debug("Notifications.cancelAlert()");
					notifications.mgr.cancel(65531);
				}
			} else if (INTENT_NOTIFICATION_UPDATE.equals(intent.getAction())) {
				Notifications.getInstance().updatePersistent(false, this);
			} else if (INTENT_PROCESS_DIALER_CODE_MATCH.equals(intent.getAction())) {
				final Bundle extras2 = intent.getExtras();
				Strings.post(new Runnable() {
					@Override
					public final void run() {
						// Opens main page 0 in a fresh task without history. The task is also
						// excluded from recents when the app icon is hidden, and the extras nested
						// under "extra_extras" are merged in.
						Intent intent = RcbMainActivity.intentForPage(0);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						if (AppConfig.isAppIconHidden()) {
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						}
						intent.putExtra("password", AppConfig.getPasswordHash());
						if (extras2 != null) {
							final Bundle extrasExtras = extras2.getBundle("extra_extras");
							if (extrasExtras != null) {
								intent.putExtras(extrasExtras);
							}
						}
						startActivity(intent);
					}
				});
			} else if (INTENT_PROCESS_COMPACT_WIDGET_CLICK.equals(intent.getAction())) {
				// With a password set, the widget opens a dialog. Otherwise it toggles the
				// daemon-service flag directly.
				if (AppConfig.isPasswordEnabled()) {
					startActivity(WidgetDialog.createDaemonIntent());
				} else {
					AppConfig.setDaemonServiceEnabled(!AppConfig.isDaemonServiceEnabled());
				}
			} else if (INTENT_APPLICATION_UPGRADED.equals(intent.getAction())) {
				// nothing to do on upgrade
			}
		} else {
			if (intent == null) {
				// A null intent is logged as an error but still handled as a config change, with
				// no daemon-start toast.
				Logger.error("PhoneManager", "handleCommand(): launched with null intent.");
			}
			// daemonStartRequired is true only for a config-change intent whose "daemon_started"
			// extra is true. Boot and null intents pass false.
			handleConfigChanged(intent != null && INTENT_CONFIG_CHANGED.equals(intent.getAction())
					&& intent.getBooleanExtra("daemon_started", false));
		}
	}

	/**
	 * Copies the triggering intent's extras onto the secure launcher intent before launching it.
	 */
	private void launchNotificationActivity(final Intent intent) {
		final Intent localIntent = SecureLauncherActivity.getLaunchIntent();
		if (intent.getExtras() != null) {
			localIntent.putExtras(intent.getExtras());
		}
		launchActivity(localIntent);
	}

	private void launchActivity(Intent intent) {
		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// In the foreground, the password hash is attached. Otherwise every tracked activity of
		// the current task is finished before the launch.
		if (AppConfig.isAppRunningInForeground()) {
			intent.putExtra("password", AppConfig.getPasswordHash());
		} else {
			ActivityTracker.finishAll(ActivityTracker.getCurrentTask());
		}
		startActivity(intent);
	}

	/**
	 * Each non-null part is sent as its own daemon request on the same slot, and a null message
	 * sends nothing.
	 */
	private static void postInjectMultipartSms(final MultipartSms sms, final boolean zip, final int slot) {
		Logger.verbose("PhoneManager", "postInjectMultipartSms(): sms: %s", sms);
		if (sms != null) {
			for (final SmsPart localSmsPart : sms.parts)
				if (localSmsPart != null) {
					DaemonServiceHelper.Holder.INSTANCE.sendIntent(DaemonRequests.build(localSmsPart.toDaemonData(zip)), slot);
				}
		}
	}

	/**
	 * Does nothing but log an error unless root mode is on and root has been requested. It then
	 * maps the daemon's call and SMS actions to intents for this service, logs the service
	 * versions, and subscribes with this app's uid and package name.
	 */
	private static void requestSubscription() {
		Logger.verbose("PhoneManager", "requestSubscription(%s)", Boolean.TRUE);
		if (AppConfig.isRootMode() && AppConfig.isRootRequested()) {
			Logger.warn("PhoneManager", "Phone daemon version: %s", DaemonServiceHelper.Holder.INSTANCE.getVersion());
			DaemonServiceHelper.Holder.INSTANCE.subscribe("BaseCallHandler.ACTION_CALL_EVENT", createIntent(INTENT_CALL_EVENT));
			DaemonServiceHelper.Holder.INSTANCE.subscribe("BaseCallHandler.ACTION_SMS_EVENT", createIntent(INTENT_SMS_EVENT));
			Logger.warn("PhoneManager", "Phone service version: %s", PhoneServiceClient.Holder.INSTANCE.getVersion());
			if (DeviceCaps.isRootInCallWidgetsNeeded()) {
				Logger.warn("PhoneManager", "InCall service version: %s", InCallWidgetClient.InstanceHolder.instance.getVersion());
			} else {
				Logger.info("PhoneManager", "InCall service version: not needed");
			}
			PhoneServiceClient.Holder.INSTANCE.subscribe(android.os.Process.myUid(), AppContext.context.getPackageName());
		} else {
			Logger.error("PhoneManager", "requestSubscription(): no root requested yet");
		}
	}

	/**
	 * Refreshes the persistent notification before reloading the config. It then re-subscribes,
	 * sets up MMS when root is active, and notifies SchedulingService of the config change.
	 */
	private void handleConfigChanged(boolean daemonStartRequired) {
		Notifications.getInstance().updatePersistent(false, null);
		AppConfig.reload();
		// Puts the service in the foreground with an empty notification, only in root mode on API
		// 17 and below.
		if (AppConfig.isRootMode() && Build.VERSION.SDK_INT <= 17) {
			startForeground(65532, new Notification());
		}
		requestSubscription();
		if (AppConfig.isRootRequested() && AppConfig.isRootMode()) {
			setupMms();
		}
		startService(SchedulingService.createIntent(INTENT_CONFIG_CHANGED));
		// The toast needs a daemon start, root mode and the toast setting, and appears 10000 ms
		// later.
		if (daemonStartRequired && AppConfig.isRootMode()) {
			Logger.verbose("PhoneManager", "handleConfigChanged(): daemon started.");
			if (AppConfig.isShowDaemonToast()) {
				Logger.verbose("PhoneManager", "handleConfigChanged(): showing toast in 10 seconds.");
				Strings.postDelayed(new Runnable() {
					@Override
					public final void run() {
						Logger.verbose("PhoneManager", "handleConfigChanged(): Showing toast.");
						Toast.makeText(PhoneManager.this, String.format("%s: %s", getString(AppResources.StringIds.rcb_app_name), getString(AppResources.StringIds.serviceStarted)), Toast.LENGTH_LONG).show();
					}
				}, 10000L);
			}
		}
	}

	/**
	 * Runs on the background executor. Roaming auto-download is on only when both auto-download
	 * settings are on, and pending MMS are re-queued only when auto-download is enabled.
	 */
	private void setupMms() {
		BackgroundExecutor.execute(new BackgroundTask() {
			@Override
			public final void run() {
				MmsManager.get().addListener(LogEntry.MMS_LISTENER);
				MmsManager.get().setAutoDownload(AppConfig.isMmsAutoDownload());
				MmsManager.get().setRoamingAutoDownload(AppConfig.isMmsAutoDownload() && AppConfig.isMmsAutoDownloadRoaming());
				if (AppConfig.isMmsAutoDownload()) {
					AppUtils.fillApnSettings();
					// pending MMS entries (state 2 excluded) whose content still has to be downloaded
					DataSource logEntries = DataFactory.Holder.INSTANCE.logEntryStore.query(null,
							"type = ? AND mmsState <> ?",
							StringUtils.toStringArray(Integer.valueOf(EventType.Mms.code), Integer.valueOf(2)));
					logEntries.forEach(new FluentFunctions.Consumer() {
						@Override
						public final void accept(Object item) {
							LogEntry logEntry = (LogEntry) item;
							try {
								// Re-queues an entry only when it has a notification URI but no
								// content URI yet.
								if (StringUtils.isNotBlank(logEntry.mmsNotifyUri) && StringUtils.isBlank(logEntry.mmsUri)) {
									MmsManager.get().enqueue(Uri.parse(logEntry.mmsNotifyUri));
								}
							} catch (Exception e) {
								// Exceptions are caught per entry, so a bad URI is only logged and
								// does not abort the callback for other entries.
								Logger.verbose("PhoneManager", "op()", e);
							}
						}
					});
					logEntries.execute();
				}
			}
		});
	}

	@Override
	public void onEvent(final String action, final Object... args) {
		if (INTENT_ROOT_EVENT.equals(action) || INTENT_NO_ROOT_EXISTS.equals(action)) {
			Logger.warn("PhoneManager", "onEvent(): %s", action);
			AppConfig.setRootRequested(false);
			Notifications.getInstance().updatePersistent(true, null);
		}
	}

	/**
	 * Used only in non-root mode. It reacts to the ringing state and ends calls through
	 * TelecomManager instead of the daemon.
	 */
	final class CallStateListener extends PhoneStateListener implements CallActionListener {

		/**
		 * Private, so the only instance is the one onStartCommand creates in non-root mode.
		 */
		private CallStateListener() {
		}

		@Override
		public final void onCallStateChanged(final int state, final String number) {
			super.onCallStateChanged(state, number);
			// Acts only while still in non-root mode with blocking enabled, and only on the
			// RINGING state.
			if (!AppConfig.isRootMode() && AppConfig.isDaemonServiceEnabled()) {
				if (TelephonyManager.CALL_STATE_RINGING == state) {
					// The event is built with this listener as its CallActionListener, and the
					// result of isEventBlocked is discarded. In this class only setCallAction
					// below ends a call.
					final PhoneEvent event = PhoneEvent.create(this, EventType.Call, Direction.Incoming, Direction.Incoming, new PhoneEvent.Builder().time(System.currentTimeMillis()).number(number));
					event.ringing = true;
					event.alive = true;
					isEventBlocked(event);
				}
			}
		}

		@Override
		public final void setCallEventAction(final PhoneEvent event, boolean started, int slot) {

		}

		@Override
		public final void setCallAction(String key, CallAction action, int slot) {
			// Allowed actions are ignored. Any other action ends the current call through
			// TelecomManager whatever the key or slot, and the telephony binder serves only as a
			// non-null gate.
			if (!action.isAllowed()) {
				if (telephony == null) {
					telephony = TelephonyHelper.getTelephony();
				}
				if (telephony != null) {
					((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
				}
			}
		}

	}

	/**
	 * Loads the active list by its configured id. With ignoreExceptions set, that list alone
	 * decides. Otherwise the store iterator's result is checked first: true returns true without
	 * consulting the active list, and false returns the active list's result.
	 */
	static boolean isEventBlocked(final PhoneEvent event) {
		EntryList entryList = DataFactory.Holder.INSTANCE.entryListStore.getById(AppConfig.getActiveListId());
		Logger.verbose("PhoneManager", "processEvent: %s", event);
		Logger.verbose("PhoneManager", "activeList: %s", entryList);
		if (entryList.ignoreExceptions) {
			return entryList.processEvent(event);
		}
		return DataFactory.Holder.INSTANCE.entryListStore.openIterator().processEvent(event) || entryList.processEvent(event);
	}
}
