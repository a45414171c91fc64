/*
 * Drives PhoneManager under Robolectric through boot starts, non-root and root call handling, SMS
 * filtering, conflicting installs, refused root and the in-call swipe widgets. Each scenario is
 * checked by its side effects: ended calls, log entries, notifications, started services and
 * activities, and requests recorded by RootHost. Root scenarios first run rootInstall, then feed
 * events through RootHost.callEvent or smsEvent, run the service intent each event starts on a
 * freshly built PhoneManager, and read the app's answer back from RootHost.requests(). Lists,
 * entries and settings are saved through EntryListTable, Entry and AppConfig before the service is
 * started or the event is sent. Much of the work finishes off the test thread, so most checks poll
 * through await, which keeps idling the main looper.
 */
package fennevio.apps.rootcallblocker.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import com.android.internal.telephony.ISms;

import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.AutoReply;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.widgets.RootSwipeWidget;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.root.host.RootHost;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.contacts.NumberUtils;

/**
 * RecordingTelecomManager is the TelecomManager shadow for every test here, so each endCall
 * PhoneManager makes lands in its counter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneManagerTest.RecordingTelecomManager.class)
public class PhoneManagerTest {

	/** Robolectric's TelecomManager, counting the calls the app ends. */
	@Implements(TelecomManager.class)
	public static class RecordingTelecomManager extends ShadowTelecomManager {
		/**
		 * Static so tests can read it without a shadow instance; setUp sets it to zero so each
		 * test counts from zero.
		 */
		static int ended;

		/**
		 * Each call only increments ended and returns true, so the caller sees a successful
		 * hang-up.
		 */
		@Implementation
		@Override
		public boolean endCall() {
			ended++;
			return true;
		}
	}

	private Application app;
	private TelephonyManager telephony;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Reset here because the static counter would otherwise keep counts from an earlier test.
		RecordingTelecomManager.ended = 0;
	}

	/** An install that went through the wizard without root. */
	private static void noRootInstall() {
		AppConfig.setRootMode(false);
		AppConfig.setRootRequested(true);
		AppConfig.setDaemonServiceEnabled(true);
	}

	/**
	 * Saves a number entry into list with the action's code as its handling; list must already be
	 * saved, since its _id becomes the entry's listId.
	 */
	private static Entry addEntry(EntryList list, String number, CallAction action) {
		Entry entry = new Entry();
		entry.listId = list._id;
		entry.entryType = Entry.TYPE_NUMBER;
		entry.entryNumber = number;
		entry.callHandling = action.code;
		entry.save();
		return entry;
	}

	/**
	 * Checks done once before any wait; each retry idles the main looper so posted work runs, then
	 * sleeps 20 ms, and after 250 retries (about five seconds of sleep) the assertion fails.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		boolean met = done.call();
		for (int i = 0; i < 250 && !met; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			met = done.call();
		}
		assertTrue(met);
	}

	private static boolean logged(final String number) {
		// Compared with equals, so the logged number must match the string passed in exactly, e.g.
		// "+15550001111".
		return DataFactory.instance.logEntries.findFirst(item -> number.equals(((LogEntry) item).number)) != null;
	}

	/**
	 * Runs the start twice, with the boot intent and with a null intent, and expects the same
	 * three effects each time.
	 */
	@Test
	public void startOnBootAndNullRegistersCallListenerNotifiesAndTellsScheduler() throws Exception {
		noRootInstall();
		for (final Intent intent : new Intent[]{PhoneManager.createIntent("ACTION_BOOT_COMPLETED"), null}) {
			PhoneManager service = Robolectric.buildService(PhoneManager.class).create().get();
			service.onStartCommand(intent, 0, 1);
			// Checked right after onStartCommand, so the listener is registered before it returns;
			// the foreground notification and the scheduler start are awaited.
			assertNotNull(shadowOf(telephony).getListener());
			await(() -> shadowOf(service).getLastForegroundNotificationId() == 65534);
			await(() -> {
				Intent started = shadowOf(app).getNextStartedService();
				return started != null && SchedulingService.class.getName().equals(started.getComponent().getClassName())
						&& "ACTION_CONFIG_CHANGED".equals(started.getAction());
			});
			// Unregisters the listener (0 listens for nothing) so the next iteration's
			// assertNotNull proves that its own service registered one.
			telephony.listen(shadowOf(telephony).getListener(), 0);
		}
	}

	/**
	 * 1111 is only black-listed, 2222 is black-listed but also has an Allow entry in the list
	 * openIterator() returns, and 3333 is in no list; only 1111's call may be ended, logged and
	 * notified.
	 */
	@Test
	public void nonRootRingingCallIsEndedWhenBlackListedAndNotExcepted() throws Exception {
		noRootInstall();
		EntryList black = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		addEntry(black, "+15550001111", CallAction.Hangup);
		addEntry(black, "+15550002222", CallAction.Hangup);
		addEntry(DataFactory.instance.entryLists.openIterator(), "+15550002222", CallAction.Allow);
		AppConfig.setActiveListId(black._id);
		ServiceController<PhoneManager> running = Robolectric.buildService(PhoneManager.class,
				PhoneManager.createIntent("ACTION_CONFIG_CHANGED")).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// setCallState calls the registered listener at once, so the count is asserted without
		// await.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
		assertEquals(1, RecordingTelecomManager.ended);
		assertTrue(logged("+15550001111"));
		assertNotNull(shadowOf(notifications).getNotification(0));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550002222");
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550003333");
		// Still 1: neither the excepted nor the unlisted number was ended.
		assertEquals(1, RecordingTelecomManager.ended);
		assertTrue(!logged("+15550002222") && !logged("+15550003333"));

		// stopped and started again, the service still ends a call once
		running.destroy();
		// The new instance must register its own listener; a count of 2 shows the restarted
		// service ends the call again.
		Robolectric.buildService(PhoneManager.class, PhoneManager.createIntent("ACTION_CONFIG_CHANGED")).create().startCommand(0, 1);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
		assertEquals(2, RecordingTelecomManager.ended);
	}

	/**
	 * A second installed package plus ACTION_PACKAGE_ADDED must lead to a PhoneManager start with
	 * ACTION_PACKAGES_CHANGED and notification 65531; removing the package must cancel that
	 * notification.
	 */
	@Test
	public void conflictingBuildsShowDialogOnMainScreenAndAlert() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String name : new String[]{"fennevio.apps.rootcallblocker.beta", "fennevio.apps.rootcallblocker.pro"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// Cleared so the next started service is the one the broadcast causes.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:fennevio.apps.rootcallblocker.pro")));
		ShadowLooper.idleMainLooper();
		Intent changed = shadowOf(app).getNextStartedService();
		assertEquals("ACTION_PACKAGES_CHANGED", changed.getAction());
		// Robolectric only records started services, so the recorded intent is run on a newly
		// built service by hand.
		Robolectric.buildService(PhoneManager.class, changed).create().startCommand(0, 1);
		await(() -> notifications.getActiveNotifications().length > 0 && shadowOf(notifications).getNotification(65531) != null);
		assertEquals("Two versions installed", shadowOf(shadowOf(notifications).getNotification(65531)).getContentTitle());

		// setup creates, starts and resumes the activity; the conflict dialog must then be among
		// the dialogs shown so far.
		Robolectric.buildActivity(RcbMainActivity.class).setup();
		boolean shown = false;
		// Any matching AlertDialog sets shown; the instanceof check skips other dialogs before the
		// cast.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown |= dialog instanceof AlertDialog && "Both the free and the full version are installed. Keep only one."
					.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
		}
		assertTrue(shown);

		shadowOf(app.getPackageManager()).deletePackage("fennevio.apps.rootcallblocker.pro");
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:fennevio.apps.rootcallblocker.pro")));
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(PhoneManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		await(() -> shadowOf(notifications).getNotification(65531) == null);
	}

	/** An install whose wizard found root: root mode, the daemon started and subscribed to. */
	private void rootInstall() throws Exception {
		// The property makes RootHost grant root; the await waits until a package has subscribed,
		// which daemonCall and daemonSms rely on.
		System.setProperty(RootHost.PROPERTY_ROOT, "grant");
		AppConfig.setRootMode(true);
		AppConfig.setRootRequested(true);
		AppConfig.setDaemonServiceEnabled(true);
		Robolectric.buildService(PhoneManager.class, PhoneManager.createIntent("ACTION_CONFIG_CHANGED")).create().startCommand(0, 1);
		await(() -> RootHost.subscribedPackage() != null);
	}

	/** The daemon reports a ringing call; returns the action the app sent back for it. */
	private CallAction daemonCall(String number) throws Exception {
		shadowOf(app).clearStartedServices();
		// Remembered so only requests sent for this call are searched; an older answer for the
		// same number would otherwise match at once.
		final int before = RootHost.requests().size();
		// callEvent must report 1 and start a service, whose intent is then run on a fresh
		// PhoneManager.
		assertEquals(1, RootHost.callEvent(number, TelephonyManager.CALL_STATE_RINGING, false, 0));
		Robolectric.buildService(PhoneManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// A one-element array, because the lambda may capture only effectively final locals but
		// must hand the action out.
		final CallAction[] action = new CallAction[1];
		await(() -> {
			List<Intent> requests = RootHost.requests();
			// The key is compared in NumberUtils.normalize form, and a later matching request
			// overwrites an earlier one, so the last answer wins.
			for (Intent request : requests.subList(before, requests.size())) {
				if ("BaseCallHandler.ACTION_APPLY_CALL_ACTION".equals(request.getAction())
						&& NumberUtils.normalize(number).equals(request.getStringExtra("key"))) {
					action[0] = CallAction.fromCode(request.getIntExtra("action", -1));
				}
			}
			return action[0] != null;
		});
		return action[0];
	}

	/**
	 * Black-listed 1111 is hung up and logged, 2222's Allow entry beats its black-list entry,
	 * unlisted 3333 is allowed; then ignoreExceptions lets the black list win for 2222, a disabled
	 * daemon service allows 1111, and deleting the active list allows it too.
	 */
	@Test
	public void rootCallIsDecidedByExceptionsThenActiveListAndAnsweredToDaemon() throws Exception {
		rootInstall();
		EntryList black = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		addEntry(black, "+15550011111", CallAction.Hangup);
		addEntry(black, "+15550012222", CallAction.Hangup);
		addEntry(DataFactory.instance.entryLists.openIterator(), "+15550012222", CallAction.Allow);
		AppConfig.setActiveListId(black._id);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		assertEquals(CallAction.Hangup, daemonCall("+15550011111"));
		await(() -> logged("+15550011111") && shadowOf(notifications).getNotification(0) != null);
		assertEquals(CallAction.Allow, daemonCall("+15550012222"));
		assertEquals(CallAction.Allow, daemonCall("+15550013333"));
		assertTrue(!logged("+15550012222") && !logged("+15550013333"));

		black.ignoreExceptions = true;
		black.save();
		assertEquals(CallAction.Hangup, daemonCall("+15550012222"));
		AppConfig.setDaemonServiceEnabled(false);
		assertEquals(CallAction.Allow, daemonCall("+15550011111"));
		AppConfig.setDaemonServiceEnabled(true);
		black.delete();
		assertEquals(CallAction.Allow, daemonCall("+15550011111"));
	}

	/**
	 * Returns the first notification titled "Block <number>?", or null when none is, as for
	 * "+15550023333" once the password is on.
	 */
	private Notification offer(String number) {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (("Block " + number + "?").equals(shadowOf(notification).getContentTitle())) {
				return notification;
			}
		}
		return null;
	}

	/**
	 * With offers on and an empty black list every call is allowed and each unknown caller gets
	 * one offer; a repeat call adds none, and once the dialer-code password is enabled no offer
	 * appears.
	 */
	@Test
	public void allowedUnknownCallerIsOfferedOnceAndTapOpensEditorWithNumber() throws Exception {
		rootInstall();
		AppConfig.setOfferNotifyEnabled(true);
		AppConfig.setActiveListId(EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK)._id);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(CallAction.Allow, daemonCall("+15550021111"));
		assertEquals(CallAction.Allow, daemonCall("+15550022222"));
		await(() -> offer("+15550021111") != null && offer("+15550022222") != null);
		int shown = shadowOf(notifications).size();
		daemonCall("+15550021111");
		// A fixed sleep instead of await, since the check is that nothing new appears within 300
		// ms.
		Thread.sleep(300);
		assertEquals(shown, shadowOf(notifications).size());
		for (String number : new String[]{"+15550021111", "+15550022222"}) {
			// getSavedIntent gives the intent inside the PendingIntent; its Entry bundle under
			// "entry" must carry the caller's number.
			Intent tap = shadowOf(offer(number).contentIntent).getSavedIntent();
			assertEquals(EntryEditorActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(number, ((Entry) new Entry().readFromBundle(tap.getBundleExtra("entry"), "entry")).entryNumber);
		}

		// The same hash, type and flag that SystemEventsReceiverTest sets for its dialer code.
		AppConfig.setPasswordHash("*#1234#");
		AppConfig.setPasswordType(2);
		AppConfig.setPasswordEnabled(true);
		daemonCall("+15550023333");
		Thread.sleep(300);
		assertNull(offer("+15550023333"));
	}

	/** An SMS-DELIVER PDU as hex: UCS2 text, the user data header (with its length byte) if any. */
	private static String pdu(String from, String text, String header) {
		// The first octet depends only on whether a header is given; a non-empty header is hex
		// that already holds its own length octet.
		StringBuilder hex = new StringBuilder(header.isEmpty() ? "0004" : "0044");
		if (from.startsWith("+")) {
			// Digits go in swapped pairs, padded with F to an even count: "+15550001111" has 11
			// digits, so digits is "15550001111F" and the loop writes 51 55 00 10 11 F1.
			String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
			// The length octet counts the digits without plus or padding: 12 - 1 = 11 gives "0B",
			// followed by "91".
			hex.append(String.format("%02X91", from.length() - 1));
			for (int i = 0; i < digits.length(); i += 2) {
				hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
			}
		} else {
			// an alphanumeric sender, GSM 7-bit packed
			StringBuilder packed = new StringBuilder();
			// acc holds bits not yet written and bits their count; each char adds 7 bits above
			// them and each full byte leaves low byte first, so "BANK" (28 bits) yields three
			// bytes in the loop and keeps four bits.
			int bits = 0, acc = 0;
			for (char c : from.toCharArray()) {
				acc |= c << bits;
				for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) {
					packed.append(String.format("%02X", acc & 0xFF));
				}
			}
			// Writes the remaining bits as a last byte, so "BANK" packs into four bytes.
			packed.append(bits > 0 ? String.format("%02X", acc & 0xFF) : "");
			// The length counts the packed text in 4-bit units, rounded up: "BANK" gives (4 * 7 +
			// 3) / 4 = 7, written "07D0".
			hex.append(String.format("%02XD0", (from.length() * 7 + 3) / 4)).append(packed);
		}
		byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		// The length before the header is header octets plus text bytes: "Hello" alone gives 0 +
		// 10 = "0A"; the 6-octet header with "Part one " gives 6 + 18 = 24, "18".
		hex.append("0008").append("52106191000000").append(String.format("%02X", header.length() / 2 + body.length)).append(header);
		for (byte b : body) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/** The daemon reports one received SMS part. */
	private void daemonSms(boolean report, String pdu) {
		// Cleared so getNextStartedService returns the service this SMS event starts; smsEvent
		// must report 1.
		shadowOf(app).clearStartedServices();
		assertEquals(1, RootHost.smsEvent(false, false, report, 0, pdu));
		Robolectric.buildService(PhoneManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** The requests that handed the part back to the daemon, unzipped (deliver) or zipped. */
	private static int handedBack(String pdu, boolean zip) {
		int count = 0;
		for (Intent request : RootHost.requests()) {
			// A request without a "zip" extra never counts, since its default is always the
			// opposite of zip.
			count += "BaseCallHandler.ACTION_INJECT_SMS".equals(request.getAction()) && pdu.equals(request.getStringExtra("DATA"))
					&& request.getBooleanExtra("zip", !zip) == zip ? 1 : 0;
		}
		return count;
	}

	/**
	 * A black-listed sender's SMS is logged, notified as id 1 and never handed back, an unlisted
	 * one comes back once unzipped; with keyword "casino" and a wildcard "*" entry, the same
	 * unlisted sender's casino text is blocked and its lunch text passes.
	 */
	@Test
	public void rootSmsIsBlockedByNumberOrKeywordAndLoggedElseHandedBack() throws Exception {
		rootInstall();
		EntryList black = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		addEntry(black, "+15550031111", CallAction.Hangup);
		AppConfig.setActiveListId(black._id);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		String spam = pdu("+15550031111", "Hello", "");
		daemonSms(false, spam);
		await(() -> logged("+15550031111") && shadowOf(notifications).getNotification(1) != null);
		assertEquals(0, handedBack(spam, false));
		String plain = pdu("+15550032222", "Hello", "");
		daemonSms(false, plain);
		await(() -> handedBack(plain, false) == 1);

		black.messageBlockingByContent = true;
		black.messageContentKeywords = Arrays.asList("casino");
		black.save();
		Entry everyone = new Entry();
		everyone.listId = black._id;
		everyone.entryType = Entry.TYPE_WILDCARD;
		everyone.entryNumber = "*";
		everyone.save();
		String casino = pdu("+15550033333", "Big casino win", "");
		daemonSms(false, casino);
		await(() -> logged("+15550033333"));
		assertEquals(0, handedBack(casino, false));
		String lunch = pdu("+15550033333", "Lunch?", "");
		daemonSms(false, lunch);
		await(() -> handedBack(lunch, false) == 1);
	}

	/**
	 * A WAP push from a black-listed sender and a hand-built status report sent with report set
	 * both come back unzipped; of the two parts, the first comes back zipped, and after the second
	 * (zipped too) both come back unzipped.
	 */
	@Test
	public void rootWapPushReportAndMultipartPartsPassToDaemon() throws Exception {
		rootInstall();
		EntryList black = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		addEntry(black, "+15550034444", CallAction.Hangup);
		AppConfig.setActiveListId(black._id);
		// a blocked sender's WAP push that is no MMS still goes through
		String push = pdu("+15550034444", "push", "0605040B8423F0");
		daemonSms(false, push);
		await(() -> handedBack(push, false) == 1);
		String report = "0006" + "01" + "0B91" + "5155301055F4" + "52106191000000" + "52106191000000" + "00";
		daemonSms(true, report);
		await(() -> handedBack(report, false) == 1);

		String first = pdu("+15550035555", "Part one ", "0500032A0201");
		String second = pdu("+15550035555", "part two", "0500032A0202");
		daemonSms(false, first);
		await(() -> handedBack(first, true) == 1);
		daemonSms(false, second);
		// Each count must be exactly 1, so no part is handed back twice.
		await(() -> handedBack(second, true) == 1 && handedBack(first, false) == 1 && handedBack(second, false) == 1);
	}

	/**
	 * An AutoReply record for the number is taken as proof that a reply was sent.
	 */
	private static boolean replied(String number) {
		return DataFactory.instance.autoReplies.findFirst(item -> number.equals(((AutoReply) item).number)) != null;
	}

	/**
	 * The black list has reply text, two numbers and a TYPE_WITH_LETTERS entry with no number,
	 * which must block the alphanumeric sender "BANK" without a reply.
	 */
	@Test
	public void blockedMessageGetsAutoReplyBySmsUnlessTextEmptyOrNumberInvalid() throws Exception {
		rootInstall();
		EntryList black = EntryListTable.createListOfType("Busy", EntryList.TYPE_BLACK);
		black.autoReply = true;
		black.autoReplyText = "Busy now";
		black.save();
		addEntry(black, "+15550041111", CallAction.Hangup);
		addEntry(black, "+15550042222", CallAction.Hangup);
		Entry letters = new Entry();
		letters.listId = black._id;
		letters.entryType = Entry.TYPE_WITH_LETTERS;
		letters.save();
		AppConfig.setActiveListId(black._id);
		// a reply that cannot be sent (Robolectric has no SMS service yet) leaves the message blocked
		String first = pdu("+15550041111", "Hi", "");
		daemonSms(false, first);
		await(() -> logged("+15550041111"));
		Thread.sleep(300);
		// After the log entry and a 300 ms wait, 0 shows the failed reply did not make the app
		// hand the message back.
		assertEquals(0, handedBack(first, false));
		assertTrue(!replied("+15550041111"));

		// Registers a binder service named "isms" so SmsManager.getDefault() can send and
		// ShadowSmsManager records the reply.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		daemonSms(false, pdu("+15550041111", "Hi again", ""));
		await(() -> replied("+15550041111"));
		assertEquals("+15550041111", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(Arrays.asList("Busy now"), sms.getLastSentMultipartTextMessageParams().getParts());
		// Cleared so the null check below proves that nothing was sent to BANK or to 2222 once the
		// text was emptied.
		sms.clearLastSentMultipartTextMessageParams();
		daemonSms(false, pdu("BANK", "Win a prize", ""));
		await(() -> logged("BANK"));
		black.autoReplyText = "";
		black.save();
		daemonSms(false, pdu("+15550042222", "Hi", ""));
		await(() -> logged("+15550042222"));
		Thread.sleep(300);
		assertNull(sms.getLastSentMultipartTextMessageParams());
		assertTrue(!replied("BANK") && !replied("+15550042222"));
	}

	/**
	 * For both a refused and an absent root, requested root mode must end with isRootRequested
	 * false and notification 65534 titled "No root access", whose content intent, run as a service
	 * start, opens WizardActivity.
	 */
	@Test
	public void rootRefusedOrMissingTurnsRootOffAndNoRootNotificationOpensWizard() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String root : new String[]{"refuse", "absent"}) {
			System.setProperty(RootHost.PROPERTY_ROOT, root);
			// Both reset so the previous iteration's root answer does not carry into this one.
			RootHost.reset();
			RootChecker.getInstance().release();
			AppConfig.setRootMode(true);
			AppConfig.setRootRequested(true);
			// Cleared so notification 65534 found below comes from this iteration.
			notifications.cancelAll();
			Robolectric.buildService(PhoneManager.class, PhoneManager.createIntent("ACTION_CONFIG_CHANGED")).create().startCommand(0, 1);
			await(() -> !AppConfig.isRootRequested() && shadowOf(notifications).getNotification(65534) != null
					&& "No root access".equals(shadowOf(shadowOf(notifications).getNotification(65534)).getContentTitle()));
			Robolectric.buildService(PhoneManager.class, shadowOf(shadowOf(notifications).getNotification(65534).contentIntent).getSavedIntent())
					.create().startCommand(0, 2);
			await(() -> {
				Intent started = shadowOf(app).getNextStartedActivity();
				return started != null && WizardActivity.class.getName().equals(started.getComponent().getClassName());
			});
		}
	}

	/**
	 * Keeps the RootSwipeWidgets among all views attached through the window manager, in the order
	 * they are listed.
	 */
	private static List<RootSwipeWidget> swipeWidgets() {
		List<RootSwipeWidget> widgets = new java.util.ArrayList<>();
		for (android.view.View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof RootSwipeWidget) {
				widgets.add((RootSwipeWidget) view);
			}
		}
		return widgets;
	}

	/** The in-call service's widgets once laid out: the one shown on the left (widget 1) first. */
	private static RootSwipeWidget[] shownWidgets() throws Exception {
		// Waits for exactly two widgets that have both been measured, so their sizes and layout
		// params are in place.
		await(() -> swipeWidgets().size() == 2 && swipeWidgets().get(0).getMeasuredWidth() > 0 && swipeWidgets().get(1).getMeasuredWidth() > 0);
		RootSwipeWidget first = swipeWidgets().get(0);
		// The full LEFT value is compared because Gravity.RIGHT (0x05) shares a bit with LEFT
		// (0x03): RIGHT & LEFT is 0x01, so a right-hand widget fails.
		boolean left = (((WindowManager.LayoutParams) first.getLayoutParams()).gravity & Gravity.LEFT) == Gravity.LEFT;
		return left ? new RootSwipeWidget[]{first, swipeWidgets().get(1)} : new RootSwipeWidget[]{swipeWidgets().get(1), first};
	}

	/** A finger on the widget, on the thread that shows it (the root process). */
	private static void touch(RootSwipeWidget widget, int action, int x, int y) throws Exception {
		// The latch makes the test thread wait until the posted event is handled; the 5 s bound
		// fails the test instead of hanging.
		CountDownLatch done = new CountDownLatch(1);
		widget.post(() -> {
			// Down time 0 and meta state 0; the event is recycled once delivered, since obtain
			// takes it from a pool.
			MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
			widget.onTouchEvent(event);
			event.recycle();
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static void swipe(RootSwipeWidget widget, int direction) throws Exception {
		// Moves along the widget's window y while x goes from 0 to 2000 px, rightwards for
		// direction 1 and leftwards for -1.
		int y = ((WindowManager.LayoutParams) widget.getLayoutParams()).y;
		touch(widget, MotionEvent.ACTION_DOWN, 0, y);
		touch(widget, MotionEvent.ACTION_MOVE, 2000 * direction, y);
		touch(widget, MotionEvent.ACTION_UP, 2000 * direction, y);
	}

	/**
	 * The right widget's leftward swipe must send IgnoreActive for the number; after the left
	 * widget is long-pressed and dragged 50 px down, the next call's left widget must keep that y,
	 * and its rightward swipe must hang up and open the editor.
	 */
	@Test
	public void inCallWidgetSwipesIgnoreOrAddAndHangUpAndKeepsDraggedPosition() throws Exception {
		rootInstall();
		AppConfig.setInCallWidgetEnabled(true);
		AppConfig.setActiveListId(EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK)._id);
		assertEquals(CallAction.Allow, daemonCall("+15550051111"));
		RootSwipeWidget[] widgets = shownWidgets();
		int y = ((WindowManager.LayoutParams) widgets[0].getLayoutParams()).y;
		touch(widgets[0], MotionEvent.ACTION_DOWN, 0, y);
		// Advances the main looper's clock past the long-press timeout while the finger is down,
		// so the move that follows drags the widget.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		touch(widgets[0], MotionEvent.ACTION_MOVE, 0, y + 50);
		touch(widgets[0], MotionEvent.ACTION_UP, 0, y + 50);
		int before = RootHost.requests().size();
		swipe(widgets[1], -1);
		await(() -> RootHost.requests().size() > before);
		// The first request after the swipe is read as the widget's answer.
		Intent ignore = RootHost.requests().get(before);
		assertEquals(CallAction.IgnoreActive, CallAction.fromCode(ignore.getIntExtra("action", -1)));
		assertEquals("+15550051111", ignore.getStringExtra("key"));

		// The widgets must be gone after the answer before the next call shows new ones.
		await(() -> swipeWidgets().isEmpty());
		// Drains recorded activities so the editor is the next one after the hang-up swipe.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		assertEquals(CallAction.Allow, daemonCall("+15550052222"));
		widgets = shownWidgets();
		assertEquals(y + 50, ((WindowManager.LayoutParams) widgets[0].getLayoutParams()).y);
		int next = RootHost.requests().size();
		swipe(widgets[0], 1);
		await(() -> RootHost.requests().size() > next);
		assertEquals(CallAction.Hangup, CallAction.fromCode(RootHost.requests().get(next).getIntExtra("action", -1)));
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("+15550052222", ((Entry) new Entry().readFromBundle(editor.getBundleExtra("entry"), "entry")).entryNumber);
	}
}
