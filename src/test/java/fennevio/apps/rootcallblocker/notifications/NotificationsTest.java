/*
 * Covers the notification for blocked calls and the persistent status notification of a no-root
 * install. Tests drive the PhoneManager service directly with Robolectric.buildService and an
 * intent, ring numbers through the TelephonyManager shadow and read notifications from the
 * NotificationManager shadow by id: 0 for blocked calls and 65534 for the persistent one. A tap is
 * played by starting PhoneManager with the notification's content intent. await then polls for the
 * activity it starts, idling the main looper between tries. Settings go through AppConfig before
 * each check, and the persistent title follows the root, service and notify settings.
 */
package fennevio.apps.rootcallblocker.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.FakeActionActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity1;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.sorm.Database;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private Application app;
	/**
	 * Read in setUp; every notification check goes through its shadow.
	 */
	private NotificationManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** An install that went through the wizard without root, its service on. */
	private static void noRootInstall() {
		AppConfig.setRootMode(false);
		// Root already requested, as after the wizard, so the no-root path is not shown as missing
		// root.
		AppConfig.setRootRequested(true);
		AppConfig.setDaemonServiceEnabled(true);
	}

	private static EntryList activeBlackList(String... numbers) {
		EntryList list = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		for (String number : numbers) {
			Entry entry = new Entry();
			entry.listId = list._id;
			entry.entryType = Entry.TYPE_NUMBER;
			entry.entryNumber = number;
			entry.save();
		}
		// Making the list active lets ringing numbers match it.
		AppConfig.setActiveListId(list._id);
		return list;
	}

	/**
	 * Up to 251 tries with 20 ms sleeps, about 5 seconds in all; returns null if nothing shows up.
	 */
	private static Intent await(Callable<Intent> next) throws Exception {
		Intent intent = next.call();
		for (int i = 0; i < 250 && intent == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			intent = next.call();
		}
		return intent;
	}

	@Test
	public void blockedCallNotificationCountsHasActionsAndOpensLogs() throws Exception {
		noRootInstall();
		activeBlackList("+15550004444", "+15550005555");
		// The service is started with ACTION_CONFIG_CHANGED before any call rings, and the blocked
		// notification appears right after the ringing state changes.
		Robolectric.buildService(PhoneManager.class, PhoneManager.createIntent("ACTION_CONFIG_CHANGED")).create().startCommand(0, 1);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550004444");
		assertEquals("1 call blocked", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		// A second blocked call updates the same notification 0: the count goes to the plural and
		// the text names the latest number.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550005555");

		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("event_notify", notification.getChannelId());
		assertEquals("2 calls blocked", shadowOf(notification).getContentTitle());
		assertEquals("Last from +15550005555", shadowOf(notification).getContentText());
		String[] actions = {"ACTION_NOTIFY_EVENT_CALL", "ACTION_NOTIFY_EVENT_SMS", "ACTION_NOTIFY_EVENT_ADD"};
		assertEquals(3, notification.actions.length);
		// The three actions come in this order, each opening FakeActionActivity with the latest
		// number.
		for (int i = 0; i < 3; i++) {
			Intent action = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
			assertEquals(FakeActionActivity.class.getName(), action.getComponent().getClassName());
			assertEquals(actions[i], action.getAction());
			assertEquals("+15550005555", action.getStringExtra("extra_number"));
		}

		// The tap goes back to PhoneManager, which starts SecureActivity1; that activity opens the
		// main activity on page 0.
		Robolectric.buildService(PhoneManager.class, shadowOf(notification.contentIntent).getSavedIntent()).create().startCommand(0, 2);
		Intent launcher = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(SecureActivity1.class.getName(), launcher.getComponent().getClassName());
		SecureActivity1 secure = Robolectric.buildActivity(SecureActivity1.class, launcher).setup().get();
		Intent main = shadowOf(secure).getNextStartedActivity();
		assertEquals(RcbMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("set_page", -1));
		Robolectric.buildActivity(RcbMainActivity.class, main).setup();
		// Opening the main activity clears the blocked-call notification.
		assertNull(shadowOf(manager).getNotification(0));

		AppConfig.setBlockingNotifyEnabled(false);
		// With blocking notifications off, a blocked call no longer posts notification 0.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550004444");
		assertNull(shadowOf(manager).getNotification(0));
	}

	/**
	 * Asks for an update, then polls until notification 65534 has the given title, or is gone when
	 * title is null; fails after 250 tries.
	 */
	private Notification persistentAfterUpdate(String title) throws Exception {
		Robolectric.buildService(PhoneManager.class, PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE")).create().startCommand(0, 1);
		for (int i = 0; i < 250; i++) {
			Notification notification = shadowOf(manager).getNotification(65534);
			if (title == null ? notification == null : notification != null && title.equals(shadowOf(notification).getContentTitle())) {
				return notification;
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		throw new AssertionError("persistent notification not " + title);
	}

	private String tapOpens(Notification notification) throws Exception {
		Robolectric.buildService(PhoneManager.class, shadowOf(notification.contentIntent).getSavedIntent()).create().startCommand(0, 2);
		return await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName();
	}

	@Test
	public void persistentNotificationShowsListServiceOffOrNoRootAndHidesWhenSetSo() throws Exception {
		noRootInstall();
		AppConfig.setActiveListId(EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK)._id);
		// Marks existing logs as read so that only the three events below count as new.
		Database.getInstance().execute("UPDATE logs SET isNew = 0");
		// One call, one SMS and one MMS give "1 calls, 2 messages": SMS and MMS are counted
		// together.
		for (EventType type : new EventType[]{EventType.Call, EventType.Sms, EventType.Mms}) {
			LogEntry.createFromEvent(PhoneEvent.create(type, Direction.Incoming, "+15550006666", "", true, 1L)).save();
		}
		Notification notification = persistentAfterUpdate("Work");
		assertEquals("persist_notify", notification.getChannelId());
		assertEquals("New: 1 calls, 2 messages", shadowOf(notification).getContentText());
		assertEquals(SecureActivity1.class.getName(), tapOpens(notification));
		AppConfig.setDaemonServiceEnabled(false);
		// With the service off the title becomes "Blocking is off".
		persistentAfterUpdate("Blocking is off");

		AppConfig.setRootMode(true);
		AppConfig.setRootRequested(false);
		AppConfig.setPersistNotifyEnabled(true);
		AppConfig.setPersistOnServiceEnabled(false);
		// Root mode with root not requested shows "No root access", and a tap opens
		// WizardActivity.
		assertEquals(WizardActivity.class.getName(), tapOpens(persistentAfterUpdate("No root access")));
		AppConfig.setRootRequested(true);
		// Once root is requested the title falls back to "Blocking is off", since the service is
		// still off.
		persistentAfterUpdate("Blocking is off");
		AppConfig.setPersistOnServiceEnabled(true);
		// With persist-on-service set and the service off, no persistent notification is shown.
		persistentAfterUpdate(null);
		AppConfig.setPersistOnServiceEnabled(false);
		persistentAfterUpdate("Blocking is off");
		AppConfig.setPersistNotifyEnabled(false);
		// Turning the persistent notification off removes it.
		persistentAfterUpdate(null);
	}
}
