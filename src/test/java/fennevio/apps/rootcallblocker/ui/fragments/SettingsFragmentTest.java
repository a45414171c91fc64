/*
 * Robolectric tests drive the Settings page the way a user does: they tap rows, toggle check
 * boxes, and pick entries or move sliders in the dialogs those rows open. After each action they
 * check the stored AppConfig value and its side effects, such as services started, dialogs,
 * notifications, vibration, component states and root commands. openSettings builds
 * RcbMainActivity on its Settings page and finds the SettingsFragment. Each helper performs one
 * click and then idles the main looper, so posted work has run before the next assertion.
 * started() and nextStarted() drain the application's queues of started services and activities,
 * so each call sees only what happened since the one before; tests call them once first to discard
 * the starts made while the page opened.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.OfferNotify;
import fennevio.apps.rootcallblocker.ui.DaemonOptionsActivity;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.InCallWidgetSetupActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity1;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity2;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity3;
import fennevio.apps.rootcallblocker.ui.widgets.CompactWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.ExtWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.RCBWidgetProvider;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.root.host.RootHost;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSliderPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Only the instance helpers read this; the static helpers reach the framework through the
	 * dialog and view they are given.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreStoredAndReachTheirReaders() {
		// Collects each event name posted to the listener; it is final because the anonymous
		// listener captures it.
		final List<String> events = new ArrayList<String>();
		EventBus.Listener logs = new EventBus.Listener() {
			@Override
			public void onEvent(String event, Object... params) {
				events.add(event);
			}
		};
		EventBus.register(logs, "LogsFragment.VIEW_CHANGED");
		SettingsFragment settings = openSettings();
		View page = settings.getView();
		// Discards the service starts made while the page loaded, so the next call returns only
		// those caused by the first toggle.
		started();

		// The service box starts checked here, so one tap turns blocking off and starts exactly
		// one notification-update service.
		toggle(page, R.id.prefEnableServ);
		assertFalse(AppConfig.isDaemonServiceEnabled());
		assertEquals("[ACTION_NOTIFICATION_UPDATE]", started().toString());
		toggle(page, R.id.prefSuppressNotif);
		assertFalse(AppConfig.isBlockingNotifyEnabled());
		// The two notification toggles together start a single notification update, as the drained
		// list below shows.
		toggle(page, R.id.prefPersistNotif);
		assertFalse(AppConfig.isPersistNotifyEnabled());
		assertEquals("[ACTION_NOTIFICATION_UPDATE]", started().toString());
		choose(page.findViewById(R.id.prefNotifIconsColor), 1);
		assertEquals(1, AppConfig.getNotifIconColorIndex());
		assertEquals("[ACTION_NOTIFICATION_UPDATE]", started().toString());

		// slide subtracts the preference's minimum before setting the SeekBar, so the stored value
		// is exactly the 1500 passed here.
		slide(page.findViewById(R.id.prefNotifyCallsLedBlinkLen), 1500);
		assertEquals(1500, AppConfig.getNotifyLedBlinkLen());

		choose(page.findViewById(R.id.prefLogMode), 1);
		choose(page.findViewById(R.id.prefLogStyle), 1);
		assertEquals(1, AppConfig.getLogModeIndex());
		assertEquals(1, AppConfig.getLogStyleIndex());
		// Each of the two list changes posts one event on the logs-view topic, so the listener
		// holds 2.
		assertEquals(2, events.size());

		toggle(page, R.id.prefMmsAutoDownload);
		assertFalse(AppConfig.isMmsAutoDownload());
		assertEquals("[ACTION_CONFIG_CHANGED]", started().toString());
		// The starting value is read rather than assumed, and the test checks only that one tap
		// flips it.
		boolean inCall = AppConfig.isInCallWidgetEnabled();
		toggle(page, R.id.prefInCallWidgetEnabled);
		assertEquals(!inCall, AppConfig.isInCallWidgetEnabled());
		slide(page.findViewById(R.id.prefInCallWidgetDelay), 7);
		assertEquals(7, AppConfig.getInCallWidgetDelay());
		choose(page.findViewById(R.id.prefWidgetQuickAddHandling), 2);
		assertEquals(2, AppConfig.getInCallQuickAddMethod());

		toggle(page, R.id.prefSessionLengthEnabled);
		assertTrue(AppConfig.isSessionsEnabled());
		// The slider value 120 is stored as 120 × 1000 = 120000, so the setting is stored in
		// milliseconds.
		slide(page.findViewById(R.id.prefSessionLength), 120);
		assertEquals(120000, AppConfig.getSessionLength());

		choose(page.findViewById(R.id.prefAppTheme), 1);
		assertEquals(1, AppConfig.getThemeIndex());
		// Changing the theme opens a dialog whose message says a restart is needed.
		assertEquals(app.getString(R.string.msgAppRestartRequired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// without root the root-only settings stay locked, whatever is stored
		AppConfig.setRootMode(false);
		// The stored value is false, yet the freshly built page must show the box checked and
		// disabled.
		AppConfig.setPersistNotifyEnabled(false);
		View noRoot = openSettings().getView();
		MetaPreference<?> persist = noRoot.findViewById(R.id.prefPersistNotif);
		assertTrue((Boolean) persist.getValue());
		assertFalse(persist.isEnabled());
		assertFalse(noRoot.findViewById(R.id.prefInCallWidgetGroup).isEnabled());
		assertFalse(noRoot.findViewById(R.id.prefMmsAutoDownload).isEnabled());
		assertFalse(noRoot.findViewById(R.id.prefMmsAutoDownloadInRoaming).isEnabled());
		// Without root, the daemon options row is retitled to ask for root.
		assertEquals(app.getString(R.string.noRootRequestRoot), ((MetaPreference<?>) noRoot.findViewById(R.id.prefDaemonOptions)).getTitle().toString());
	}

	@Test
	public void ledVibrationAndSoundPreviewsRun() {
		View page = openSettings().getView();
		// Tapping the preview's image button opens a dialog with the LED preview message.
		preview(page, R.id.prefNotifyCallsLed);
		assertEquals(app.getString(R.string.msgLedPreview), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test notification appears only once the screen-off broadcast arrives, and it is
		// removed on screen-on; idling the looper delivers each broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		Notification test = shadowOf(notifications).getNotification(65533);
		// this SDK takes the colour and timing from the notification channel
		assertTrue((test.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(notifications).getNotification(65533));

		preview(page, R.id.prefNotifyCallsVibration);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The vibrator must run the pattern parsed from the stored setting by VibrationPattern.
		assertArrayEquals(new tiny.lib.misc.vibration.VibrationPattern(AppConfig.getNotifyVibrationPattern()).getPattern(), shadowOf(vibrator).getPattern());

		preview(page, R.id.prefNotifyCallsSound);
		// The sound preview keeps a dialog showing while it plays; the test dismisses it before
		// returning.
		AlertDialog playing = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(playing.isShowing());
		playing.dismiss();
	}

	@Test
	public void hidingTheIconAndChoosingAnotherLauncherSwitchComponents() throws Exception {
		// With this property set, RootHost grants root, and each command it runs is recorded in
		// RootHost.commands(), which count reads.
		System.setProperty(RootHost.PROPERTY_ROOT, "grant");
		// Registers a home activity with MAIN, HOME and DEFAULT filters so the package manager
		// resolves a launcher; the page force-stops that launcher's package after switching
		// components.
		ComponentName home = new ComponentName("org.example.home", "org.example.home.Launcher");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
		SettingsFragment settings = openSettings();
		View page = settings.getView();

		// Choosing icon entry 2 enables only SecureActivity3 and disables the other two launcher
		// activities.
		choose(page.findViewById(R.id.prefAppIcon), 2);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SecureActivity1.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SecureActivity2.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SecureActivity3.class));
		// the launcher shows the chosen icon
		TypedArray icons = app.getResources().obtainTypedArray(R.array.secure_launcher_icons);
		// Entry 2 of the icon array must be the icon resource of SecureActivity3.
		assertEquals(icons.getResourceId(2, 0), app.getPackageManager().getActivityInfo(new ComponentName(app, SecureActivity3.class), 0).getIconResource());
		// The root command runs off the test thread, so the helper polls until the force-stop has
		// been recorded once.
		awaitRootCommand("am force-stop org.example.home", 1);

		// the icon can be hidden in dialer-code mode only
		AppConfig.setPasswordHash("#123");
		AppConfig.setPasswordType(2);
		AppConfig.setPasswordEnabled(true);
		// onActivated re-reads the configuration, which makes the hide-icon row visible for this
		// password mode.
		settings.onActivated();
		assertEquals(View.VISIBLE, page.findViewById(R.id.prefHideAppIcon).getVisibility());
		// The persistent notification is switched on first so the test can see that hiding the
		// icon turns it off.
		AppConfig.setPersistNotifyEnabled(true);
		settings.onActivated();
		toggle(page, R.id.prefHideAppIcon);
		assertTrue(AppConfig.isAppIconHidden());
		// the persistent notification goes off with the icon, and its box shows it
		assertFalse(AppConfig.isPersistNotifyEnabled());
		assertFalse(((MetaCheckBoxPreference) page.findViewById(R.id.prefPersistNotif)).isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SecureActivity3.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(RCBWidgetProvider.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(CompactWidgetProvider.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ExtWidgetProvider.class));
		// Recorded commands accumulate, so the second force-stop brings the count to 2.
		awaitRootCommand("am force-stop org.example.home", 2);
	}

	@Test
	public void clearingOfferMemoryEmptiesNotifs() {
		// Two saved offer rows; the clear row opens a confirmation dialog, and its positive button
		// empties the table and shows a toast.
		new OfferNotify("5550100").save();
		new OfferNotify("5550101").save();
		assertEquals(2, DataFactory.Holder.instance.offerNotifies.size());
		View page = openSettings().getView();
		click(page, R.id.prefOfferClearDb);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, DataFactory.Holder.instance.offerNotifies.size());
		assertEquals(app.getString(R.string.offer_clear_success_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksStartTheirScreens() {
		View page = openSettings().getView();
		// Drains startup service starts so later checks see only what the clicks cause.
		started();
		// The about screen receives the current password hash as its "password" extra.
		String hash = AppConfig.getPasswordHash();

		Intent about = clickFor(page, R.id.prefAbout);
		assertEquals(HelpActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("help://about", about.getDataString());
		assertEquals(hash, about.getStringExtra("password"));
		assertEquals("http://crowdin.net/project/root-call-blocker-pro", clickFor(page, R.id.prefTranslate).getDataString());
		assertEquals(DaemonOptionsActivity.class.getName(), clickFor(page, R.id.prefDaemonOptions).getComponent().getClassName());
		assertEquals(InCallWidgetSetupActivity.class.getName(), clickFor(page, R.id.prefInCallWidgetSetup).getComponent().getClassName());

		// The promo row is visible; its dialog's positive button starts a store page whose data
		// ends with the promoted package id.
		assertEquals(View.VISIBLE, page.findViewById(R.id.prefPPPromo).getVisibility());
		click(page, R.id.prefPPPromo);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(nextStarted().getDataString().endsWith("id=fennevio.apps.security.firewall"));

		// Without root, the daemon options row opens WizardActivity with should_show set instead
		// of DaemonOptionsActivity.
		AppConfig.setRootMode(false);
		Intent wizard = clickFor(openSettings().getView(), R.id.prefDaemonOptions);
		assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
		assertTrue(wizard.getBooleanExtra("should_show", false));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Opens the main screen on its Settings page, the way the side menu's Settings row does, and
	 * returns the page once it has loaded its values.
	 */
	public static SettingsFragment openSettings() {
		// intentForPage(3) selects the Settings page; idling the main looper for up to 2 seconds
		// lets delayed loading finish, and the fragment list is searched because the page has no
		// fixed index in it.
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(3)).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SettingsFragment) {
				return (SettingsFragment) fragment;
			}
		}
		// Reached only when no SettingsFragment is attached after setup.
		throw new AssertionError("no settings page");
	}

	/**
	 * Types the text into the newest input dialog and presses its OK button.
	 */
	public static void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// find walks the dialog's view tree depth first and uses the first EditText.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clicks the given button (for example DialogInterface.BUTTON_POSITIVE) of the newest dialog,
	 * then runs its posted work.
	 */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Picks an entry of a list setting the way a user does: a tap on the row, then on the entry.
	 */
	public static void choose(MetaPreference<?> preference, int index) {
		// Child 0 of a preference is its tappable row. The first idle lets the list dialog show,
		// and the second runs the chosen item's handler.
		preference.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static void click(View page, int id) {
		((ViewGroup) page.findViewById(id)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void toggle(View page, int id) {
		// Taps the first CompoundButton inside the preference, which is its check box.
		find(page.findViewById(id), CompoundButton.class).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void preview(View page, int id) {
		// Taps the first ImageButton inside the preference, which is its preview button.
		find(page.findViewById(id), ImageButton.class).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void slide(MetaSliderPreference preference, int value) {
		preference.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress counts from preference.min: a minimum of 5 and a value of 7 would set progress
		// 2.
		find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(value - preference.min);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Intent clickFor(View page, int id) {
		// Drains earlier activity starts so the intent returned is the one this click caused; it
		// is null if the click started nothing.
		nextStarted();
		click(page, id);
		return nextStarted();
	}

	/**
	 * The activity started last since the previous call.
	 */
	private Intent nextStarted() {
		Intent last = null;
		// Empties the queue and keeps only the last intent; earlier ones are dropped, and the
		// result is null when nothing was started.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			last = next;
		}
		return last;
	}

	/**
	 * Actions of the services started since the previous call.
	 */
	private List<String> started() {
		List<String> actions = new ArrayList<String>();
		// Actions are returned in start order; the list is empty when no service was started.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			actions.add(next.getAction());
		}
		return actions;
	}

	private int state(Class<?> component) {
		// Returns COMPONENT_ENABLED_STATE_DEFAULT for a component whose state was never set.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
	}

	private static void awaitRootCommand(String command, int times) throws InterruptedException {
		// Polls at most 100 times at 50 ms (about 5 seconds) and stops as soon as the count
		// reaches times; the final check is exact, so an extra run also fails.
		for (int i = 0; i < 100 && count(command) < times; i++) {
			Thread.sleep(50);
		}
		assertEquals(times, count(command));
	}

	private static int count(String command) {
		int n = 0;
		// Counts only lines equal to the whole command, over every command recorded so far.
		for (String line : RootHost.commands()) {
			n += line.equals(command) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns root itself if it matches; otherwise returns the first match in child order, depth
	 * first, or null when there is none.
	 */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
