/*
 * Shows and edits the app's stored settings: each preference widget mirrors one value kept by
 * AppConfig. onViewCreated makes this fragment the listener for its widgets and sets slider
 * ranges, list entries and the limits that apply without root. On each activation, updatePrefs
 * copies the stored values into the widgets, and onChanged writes each user change back to
 * AppConfig by matching the widget that fired. Clicks open other screens, confirmation dialogs,
 * previews or the system ringtone picker. Setting a password runs as a chain of dialogs that
 * stores the secret and type, then calls onProtectionSettingsChanged to update which dependent
 * widgets are shown or enabled.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.AppResources.ArrayIds;
import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.DaemonOptionsActivity;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.InCallWidgetSetupActivity;
import fennevio.apps.rootcallblocker.ui.PatternDialog;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.base.kolhoz.KolhozPreferenceFragment;
import fennevio.apps.rootcallblocker.ui.widgets.MetaLEDColorPreference;
import fennevio.apps.rootcallblocker.ui.widgets.MetaStringPreference;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.LibActivity;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.vibration.VibrationPattern;
import tiny.lib.ui.preference.PreferenceVibrator;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaGroupPreference;
import tiny.lib.ui.preference.meta.MetaImageResPreference;
import tiny.lib.ui.preference.meta.MetaListDescPreference;
import tiny.lib.ui.preference.meta.MetaNewTimeSliderPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceChangedListener;
import tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceClickListener;
import tiny.lib.ui.preference.meta.MetaSliderPreference;
import tiny.lib.ui.preference.meta.MetaSwitchGroupPreference;
import tiny.lib.ui.preference.meta.MetaSwitchGroupPreviewPreference;
import tiny.lib.ui.preference.meta.MetaSwitchPreference;
import tiny.lib.ui.preference.meta.MetaVibratePreference;
import tiny.lib.ui.widget.ExActionBar;

/**
 * This one object handles every widget event on the screen: value changes, preference clicks,
 * preview clicks arriving through onClick(View), and the sound dialog's dismissal. The handlers
 * tell widgets apart by resource id or by reference, so a widget that was never given this
 * listener is simply never handled.
 */
@LayoutId(value = "R.layout.settings_fragment")
public class SettingsFragment extends KolhozPreferenceFragment implements
		OnDismissListener, OnPreferenceChangedListener, OnPreferenceClickListener {

	private static final String		TAG									= "SettingsFragment";
	private static final String		SEND_DEBUG_LOG						= "SEND_DEBUG_LOG";

	/**
	 * Request code passed to the ringtone picker; onActivityResult acts only on a result that
	 * carries this same code.
	 */
	private static final int		REQUEST_SET_RINGTONE_CALLS			= 0xff01;

	@ViewId(value = "R.id.prefAbout")
	private MetaPreference				prefAbout;
	@ViewId(value = "R.id.actionBar")
	private ExActionBar					mActionBar;
	@ViewId(value = "R.id.prefWidgetLogo")
	private MetaCheckBoxPreference		prefWidgetLogo;
	@ViewId(value = "R.id.prefAppTheme")
	private MetaListDescPreference		prefAppTheme;
	@ViewId(value = "R.id.prefCompactWidgetStyle")
	private MetaListDescPreference		prefCompactWidgetStyle;
	@ViewId(value = "R.id.pref_event_notify")
	private MetaGroupPreference			pref_event_notify;
	@ViewId(value = "R.id.prefEventNotifyIconStyle")
	private MetaListDescPreference		prefEventNotifyIconStyle;
	@ViewId(value = "R.id.prefCloseOnScreenOff")
	private MetaCheckBoxPreference		prefCloseOnScreenOff;
	@ViewId(value = "R.id.prefHideAppIcon")
	private MetaCheckBoxPreference		prefHideAppIcon;
	@ViewId(value = "R.id.prefAppIcon")
	private MetaImageResPreference		prefAppIcon;
	@ViewId(value = "R.id.prefSuppressNotif")
	private MetaCheckBoxPreference		prefSuppressNotif;
	@ViewId(value = "R.id.prefFullScreen")
	private MetaCheckBoxPreference		prefFullScreen;
	@ViewId(value = "R.id.prefPersistNotif")
	private MetaCheckBoxPreference		prefPersistNotif;
	@ViewId(value = "R.id.prefPersistOnService")
	private MetaCheckBoxPreference		prefPersistOnService;
	@ViewId(value = "R.id.prefShowDaemonToast")
	MetaCheckBoxPreference				prefShowDaemonToast;
	@ViewId(value = "R.id.prefPersistIconStyle")
	private MetaListDescPreference		prefPersistIconStyle;
	@ViewId(value = "R.id.prefPersistPriority")
	private MetaListDescPreference		prefPersistPriority;
	@ViewId(value = "R.id.prefPersistNotifGroup")
	private MetaGroupPreference			prefPersistNotifGroup;
	/**
	 * Shown only while protection is on with type 0 or 1. onProtectionSettingsChanged sets its
	 * visibility.
	 */
	@ViewId(value = "R.id.prefSessionLengthEnabled")
	private MetaSwitchGroupPreference	prefSessionLengthEnabled;
	/**
	 * Holds whole seconds, while AppConfig keeps the session length in milliseconds; both
	 * directions convert by 1000.
	 */
	@ViewId(value = "R.id.prefSessionLength")
	private MetaNewTimeSliderPreference	prefSessionLength;
	@ViewId(value = "R.id.prefSecurityPassword")
	private MetaSwitchPreference		prefSecurityPassword;
	@ViewId(value = "R.id.prefBetaTesting")
	private MetaPreference				prefBetaTesting;
	@ViewId(value = "R.id.prefTranslate")
	private MetaPreference				prefTranslate;
	@ViewId(value = "R.id.prefDaemonOptions")
	private MetaPreference				prefDaemonOptions;
	@ViewId(value = "R.id.prefMmsAutoDownload")
	MetaCheckBoxPreference				prefMmsAutoDownload;
	@ViewId(value = "R.id.prefMmsAutoDownloadInRoaming")
	MetaCheckBoxPreference				prefMmsAutoDownloadInRoaming;
	@ViewId(value = "R.id.prefOfferClearDb")
	private MetaPreference				prefOfferClearDb;
	@ViewId(value = "R.id.prefEnableHints")
	private MetaCheckBoxPreference		prefEnableHints;
	@ViewId(value = "R.id.prefLanguage")
	private MetaListDescPreference		prefLanguage;
	@ViewId(value = "R.id.prefLogMode")
	private MetaListDescPreference		prefLogMode;
	@ViewId(value = "R.id.prefLogStyle")
	private MetaListDescPreference		prefLogStyle;
	@ViewId(value = "R.id.prefLogsInterface")
	private MetaGroupPreference			prefLogsInterface;
	@ViewId(value = "R.id.prefWidgetInterface")
	private MetaGroupPreference			prefWidgetInterface;
	@ViewId(value = "R.id.prefEnableServ")
	private MetaCheckBoxPreference		prefEnableServ;
	@ViewId(value = "R.id.prefEnableSch")
	private MetaCheckBoxPreference		prefEnableSch;
	@ViewId(value = "R.id.prefNotifyCallsVibration")
	private MetaSwitchGroupPreviewPreference	prefNotifyCallsVibration;
	@ViewId(value = "R.id.prefNotifyCallsVibrationPattern")
	private MetaVibratePreference		prefNotifyCallsVibrationPattern;
	@ViewId(value = "R.id.prefNotifyCallsLed")
	private MetaSwitchGroupPreviewPreference	prefNotifyCallsLed;
	@ViewId(value = "R.id.prefNotifyCallsLedColor")
	private MetaLEDColorPreference		prefNotifyCallsLedColor;
	@ViewId(value = "R.id.prefNotifyCallsLedBlinkLen")
	private MetaSliderPreference		prefNotifyCallsLedBlinkLen;
	@ViewId(value = "R.id.prefNotifyCallsLedPauseLen")
	private MetaSliderPreference		prefNotifyCallsLedPauseLen;
	@ViewId(value = "R.id.prefNotifyCallsSound")
	private MetaSwitchGroupPreviewPreference	prefNotifyCallsSound;
	@ViewId(value = "R.id.prefNotifyCallsSoundRingtone")
	private MetaStringPreference		prefNotifyCallsSoundRingtone;
	/**
	 * Its enclosing group is disabled while the icon-hiding dialer-code mode is active.
	 */
	@ViewId(value = "R.id.prefOfferNotify")
	private MetaCheckBoxPreference		prefOfferNotify;
	@ViewId(value = "R.id.prefOfferNotifyGroup")
	private MetaGroupPreference			prefOfferNotifyGroup;
	@ViewId(value = "R.id.prefOfferNotifyIconStyle")
	private MetaListDescPreference		prefOfferNotifyIconStyle;
	@ViewId(value = "R.id.prefInCallWidgetEnabled")
	private MetaCheckBoxPreference		prefInCallWidgetEnabled;
	@ViewId(value = "R.id.prefInCallWidgetGroup")
	private MetaGroupPreference			prefInCallWidgetGroup;
	@ViewId(value = "R.id.prefInCallWidgetSetup")
	private MetaPreference				prefInCallWidgetSetup;
	@ViewId(value = "R.id.prefInCallWidgetDelay")
	private MetaSliderPreference		prefInCallWidgetDelay;
	@ViewId(value = "R.id.prefNotifIconsColor")
	private MetaListDescPreference		prefNotifIconsColor;
	@ViewId(value = "R.id.prefWidgetQuickAddHandling")
	MetaListDescPreference				prefWidgetQuickAddHandling;
	/**
	 * Visible only when a specific other package is not installed. updatePromoPrefs decides this
	 * each time it runs.
	 */
	@ViewId(value = "R.id.prefPPPromo")
	MetaPreference						prefPPPromo;

	/**
	 * The ringtone currently being previewed, if any. A new preview stops the previous one first,
	 * and onDismiss stops it when the sound dialog closes, so at most one preview plays.
	 */
	private Ringtone					mRingTone;

	public SettingsFragment() {
		super();
	}

	public SettingsFragment(Bundle args) {
		super(args);
	}

	/**
	 * setFlags is given FLAG_FULLSCREEN as the mask, so only that bit changes and the other window
	 * flags stay as they were. For example, with fullscreen false the call is setFlags(0,
	 * FLAG_FULLSCREEN), which clears the bit. The method is static and reads AppConfig directly,
	 * so any activity can apply the stored choice.
	 */
	public static void applyFullScreen(Activity activity) {
		final boolean fullscreen = AppConfig.isFullScreen();
		activity.getWindow().setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * getPackageInfo throws when the package is not installed. Any exception counts as "not
	 * installed", so the promo item is shown whenever the lookup fails for any reason.
	 */
	private boolean isPPInstalled() {
		try {
			AppContext.context.getPackageManager().getPackageInfo("fennevio.apps.security.firewall", 0);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Applies two adjustments that do not depend on stored values. Without root it checks and
	 * locks the persistent notification, and disables the in-call widget group and both MMS
	 * options with explanatory summaries. It also decides whether the promo item is visible. It
	 * runs from onViewCreated and again at the end of updatePrefs.
	 */
	private void updatePromoPrefs() {

		if (!AppConfig.isRootMode()) {
			// Only the widget is checked here; no AppConfig setter runs in this branch.
			prefPersistNotif.setChecked(true);
			prefPersistNotif.setEnabled(false);
			prefPersistNotif.setSummary(StringIds.noRootPersistNotificationEnabled);

			prefInCallWidgetGroup.setEnabled(false);
			prefInCallWidgetGroup.setSummary(StringIds.noRootNoInCallWidgets);

			prefMmsAutoDownload.setEnabled(false);
			prefMmsAutoDownload.setSummary(StringIds.noRootMessagesDisabled);
			prefMmsAutoDownloadInRoaming.setEnabled(false);
			prefMmsAutoDownloadInRoaming.setSummary(StringIds.noRootMessagesDisabled);
		}

		if (!isPPInstalled()) {
			prefPPPromo.setVisibility(View.VISIBLE);
			// A fresh listener is attached on every call, so repeated calls replace it rather than
			// stacking handlers.
			prefPPPromo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final void onClick(MetaPreference preference) {
					Dialogs.createDialog(
							StringIds.pp_promo_dialog_title,
							StringIds.pp_promo_dialog_message,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// Only the positive ("install") button opens the store page;
									// the other button just closes the dialog.
									if (which == DialogInterface.BUTTON_POSITIVE)
										IntentUtils.openMarketPage(getActivity(), "fennevio.apps.security.firewall");
								}
							}, StringIds.install, StringIds.not_now).show();
				}
			});
		} else
			prefPPPromo.setVisibility(View.GONE);
	}

	/**
	 * Wires the widgets and sets their fixed ranges and entries, but loads no stored values;
	 * updatePrefs does that when the fragment is activated. Most widgets use this fragment as
	 * their listener, so onChanged and the two onClick methods must have a branch for each one
	 * registered here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initActionBar();

		prefEnableSch.setOnPreferenceChangedListener(this);
		prefEnableServ.setOnPreferenceChangedListener(this);
		prefSuppressNotif.setOnPreferenceChangedListener(this);
		prefOfferNotify.setOnPreferenceChangedListener(this);
		prefOfferNotifyIconStyle.setOnPreferenceChangedListener(this);
		prefInCallWidgetEnabled.setOnPreferenceChangedListener(this);
		prefInCallWidgetSetup.setOnPreferenceClickListener(this);
		prefNotifIconsColor.setOnPreferenceChangedListener(this);
		prefPersistNotif.setOnPreferenceChangedListener(this);
		prefPersistOnService.setOnPreferenceChangedListener(this);
		prefPersistIconStyle.setOnPreferenceChangedListener(this);
		prefEnableHints.setOnPreferenceChangedListener(this);
		prefFullScreen.setOnPreferenceChangedListener(this);
		prefLogStyle.setOnPreferenceChangedListener(this);
		prefLogMode.setOnPreferenceChangedListener(this);
		prefWidgetLogo.setOnPreferenceChangedListener(this);
		prefCompactWidgetStyle.setOnPreferenceChangedListener(this);
		prefAppTheme.setOnPreferenceChangedListener(this);

		prefShowDaemonToast.setOnPreferenceChangedListener(this);
		prefWidgetQuickAddHandling.setOnPreferenceChangedListener(this);
		prefInCallWidgetDelay.setOnPreferenceChangedListener(this);
		// The delay slider runs from 1 to 10 with an "s" suffix. onChanged stores the raw slider
		// position through setInCallWidgetDelay.
		prefInCallWidgetDelay.setMin(1);
		prefInCallWidgetDelay.setMax(10);
		prefInCallWidgetDelay.setSuffix("s");

		{
			// The arrays are copied into ArrayList because the list from Arrays.asList has a fixed
			// size and remove would throw UnsupportedOperationException.
			final List<String> perfs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
					ArrayIds.call_handling)));
			final List<String> perfsDesc = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
					ArrayIds.call_handling_desc)));

			// The first entry is dropped from both names and descriptions so the two stay aligned.
			// For example, a resource array [a, b, c] becomes [b, c], and widget index 0 then
			// means resource element b. The index stored by setInCallQuickAddMethod is relative to
			// this shortened list.
			perfs.remove(0);
			perfsDesc.remove(0);
			prefWidgetQuickAddHandling.setEntries(perfs.toArray(new String[perfs.size()]));
			prefWidgetQuickAddHandling.setEntriesDescription(perfsDesc.toArray(new String[perfs.size()]));
		}

		// Below API level 16 the priority widget is hidden and never gets a listener, so its
		// stored index cannot change from this screen.
		if (Build.VERSION.SDK_INT >= 16)
			prefPersistPriority.setOnPreferenceChangedListener(this);
		else
			prefPersistPriority.setVisibility(View.GONE);

		prefAbout.setOnPreferenceClickListener(this);
		prefOfferClearDb.setOnPreferenceClickListener(this);

		prefPersistNotif.setDependency(prefPersistOnService, MetaCheckBoxPreference.DEPENDENCY_DISABLED);
		prefEventNotifyIconStyle.setOnPreferenceChangedListener(this);

		prefNotifyCallsLed.setOnPreviewListener(this);
		prefNotifyCallsLed.setOnPreferenceChangedListener(this);

		prefNotifyCallsLedColor.setOnPreviewListener(this);
		prefNotifyCallsLedColor.setOnPreferenceChangedListener(this);

		// Both LED sliders show a millisecond suffix. Their raw positions are passed on as the
		// blink and pause lengths.
		prefNotifyCallsLedBlinkLen.setSuffix(AppContext.context.getString(StringIds.suffixMs));
		prefNotifyCallsLedBlinkLen.setOnPreferenceChangedListener(this);

		prefNotifyCallsLedPauseLen.setSuffix(AppContext.context.getString(StringIds.suffixMs));
		prefNotifyCallsLedPauseLen.setOnPreferenceChangedListener(this);

		prefNotifyCallsVibration.setOnPreviewListener(this);
		prefNotifyCallsVibration.setOnPreferenceChangedListener(this);

		// The pattern editor is shown without its own checkbox; whether vibration is on comes from
		// prefNotifyCallsVibration.
		prefNotifyCallsVibrationPattern.setCheckboxVisible(false);
		prefNotifyCallsVibrationPattern.setOnPreferenceChangedListener(this);

		prefNotifyCallsSound.setOnPreviewListener(this);
		// Receives the sound preview dialog's dismissal in onDismiss, which stops any ringtone
		// still playing.
		prefNotifyCallsSound.setOnDialogDismissListener(this);
		prefNotifyCallsSound.setOnPreferenceChangedListener(this);
		prefNotifyCallsSoundRingtone.setOnPreferenceClickListener(this);
		prefNotifyCallsSoundRingtone.setOnPreferenceChangedListener(this);

		prefCloseOnScreenOff.setOnPreferenceChangedListener(this);
		prefSecurityPassword.setOnPreferenceClickListener(this);
		prefSecurityPassword.setOnPreferenceChangedListener(this);
		prefHideAppIcon.setOnPreferenceChangedListener(this);
		prefAppIcon.setOnPreferenceChangedListener(this);

		// The session length can range from 30 seconds to 7200 seconds (two hours). A current
		// value below 30 is raised to the minimum before the default is applied. The default
		// converts milliseconds to seconds; for example, a default of 300000 ms becomes 300.
		prefSessionLength.min = 30;
		prefSessionLength.max = 7200;
		if (prefSessionLength.getValue() < 30)
			prefSessionLength.setValue(prefSessionLength.min);
		prefSessionLength.setDefaultValue((int) (AppConfig.getDefaultSessionLength() / 1000L));
		prefSessionLength.setOnPreferenceChangedListener(this);

		prefSessionLengthEnabled.setOnPreferenceChangedListener(this);
		prefMmsAutoDownload.setDependency(prefMmsAutoDownloadInRoaming, MetaCheckBoxPreference.DEPENDENCY_ENABLED);
		prefMmsAutoDownload.setOnPreferenceChangedListener(this);
		prefMmsAutoDownloadInRoaming.setOnPreferenceChangedListener(this);

		prefDaemonOptions.setOnPreferenceClickListener(this);
		prefLanguage.setOnPreferenceChangedListener(this);
		prefTranslate.setOnPreferenceClickListener(this);

		prefBetaTesting.setOnPreferenceClickListener(this);

		// Without root, the daemon options item is retitled as a root request. Its click handler
		// in onClick opens the wizard instead of the options screen.
		if (!AppConfig.isRootMode()) {
			prefDaemonOptions.setTitle(StringIds.noRootRequestRoot);
			prefDaemonOptions.setSummary(StringIds.noRootRequestRootSummary);
		}

		updatePromoPrefs();
	}

	/**
	 * Tapping the action bar icon toggles the main activity's menu when hosted there. In any other
	 * host activity it finishes that activity.
	 */
	private void initActionBar() {
		mActionBar.setTitle(AppContext.context.getString(StringIds.settings_fragment_title));
		mActionBar.setIcon(DrawableRes.ic_action_bar_logo);
		mActionBar.setBackButtonVisible(true);

		mActionBar.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (getActivity() instanceof RcbMainActivity)
					((RcbMainActivity) getActivity()).menu.toggle();
				else
					getActivity().finish();
			}
		});
	}

	/**
	 * Reloads every widget from AppConfig. Most calls pass false as the second argument, the same
	 * form onChanged uses when it reverts the password switch. The order at the end matters.
	 * onProtectionSettingsChanged(false) sets visibility and the enabled state of groups.
	 * updatePromoPrefs then runs last, so its no-root locks override what was just enabled and the
	 * forced persistent-notification check overrides the value just loaded.
	 */
	private void updatePrefs() {
		prefEnableHints.setValue(AppConfig.isShowTooltips(), false);
		prefEnableSch.setValue(AppConfig.isSchedulesEnabled(), false);
		prefEnableServ.setValue(AppConfig.isDaemonServiceEnabled(), false);
		// Stored inverted: a checked "suppress" widget means blocking notifications are off, and
		// onChanged writes the inverse back.
		prefSuppressNotif.setValue(!AppConfig.isBlockingNotifyEnabled(), false);
		prefOfferNotify.setValue(AppConfig.isOfferNotifyEnabled(), false);
		prefOfferNotifyIconStyle.setValue(AppConfig.getOfferNotifyIconStyle(), false);
		prefInCallWidgetEnabled.setValue(AppConfig.isInCallWidgetEnabled(), false);
		prefPersistNotif.setValue(AppConfig.isPersistNotifyEnabled(), false);
		prefPersistOnService.setValue(AppConfig.isPersistOnServiceEnabled(), false);
		prefPersistIconStyle.setValue(AppConfig.getPersistIconStyle(), false);
		prefPersistPriority.setValue(AppConfig.getPersistPriorityIndex(), false);
		prefFullScreen.setValue(AppConfig.isFullScreen(), false);
		prefLogStyle.setValue(AppConfig.getLogStyleIndex(), false);
		prefLogMode.setValue(AppConfig.getLogModeIndex(), false);
		prefWidgetLogo.setValue(AppConfig.isWidgetLogoEnabled(), false);
		prefCompactWidgetStyle.setValue(AppConfig.getCompactWidgetStyle(), false);
		prefAppTheme.setValue(AppConfig.getThemeIndex(), false);
		prefNotifIconsColor.setValue(AppConfig.getNotifIconColorIndex(), false);
		prefEventNotifyIconStyle.setValue(AppConfig.getEventNotifyIconStyle(), false);

		prefNotifyCallsLed.setValue(AppConfig.isNotifyLedEnabled(), false);
		prefNotifyCallsLedColor.setValue(AppConfig.getNotifyLedColor(), false);
		prefNotifyCallsLedBlinkLen.setValue(AppConfig.getNotifyLedBlinkLen(), false);
		prefNotifyCallsLedPauseLen.setValue(AppConfig.getNotifyLedPauseLen(), false);
		prefNotifyCallsVibration.setValue(AppConfig.isNotifyVibrationEnabled(), false);
		prefNotifyCallsVibrationPattern.setValue(AppConfig.getNotifyVibrationPattern(), false);
		prefNotifyCallsSound.setValue(AppConfig.isNotifySoundEnabled(), false);
		prefNotifyCallsSoundRingtone.setValue(AppConfig.getNotifySoundRingtone(), false);
		prefCloseOnScreenOff.setValue(AppConfig.isCloseOnScreenOff(), false);
		prefSecurityPassword.setValue(AppConfig.isPasswordEnabled(), false);
		prefHideAppIcon.setValue(AppConfig.isAppIconHidden(), false);
		// The stored secure-activity mode is turned into a widget value through the widget's icons
		// lookup. The reverse direction in onChanged stores getIndex() through
		// setSecureActivityIndex.
		prefAppIcon.setValue(prefAppIcon.icons.get(AppConfig.getSecureActivityMode()), false);

		// Converts stored milliseconds to seconds; for example, 600000 ms becomes 600.
		prefSessionLength.setValue((int) (AppConfig.getSessionLength() / 1000L), false);
		prefSessionLengthEnabled.setValue(AppConfig.isSessionsEnabled(), false);
		prefMmsAutoDownload.setValue(AppConfig.isMmsAutoDownload(), false);
		prefMmsAutoDownloadInRoaming.setValue(AppConfig.isMmsAutoDownloadRoaming(), false);
		prefLanguage.setValue(AppConfig.getLanguageIndex(), false);

		// These three widgets use their own setters (setChecked, setIndex, setPosition) instead of
		// the two-argument setValue.
		prefShowDaemonToast.setChecked(AppConfig.isShowDaemonToast());
		prefWidgetQuickAddHandling.setIndex(AppConfig.getInCallQuickAddMethod());
		prefInCallWidgetDelay.setPosition(AppConfig.getInCallWidgetDelay());

		onProtectionSettingsChanged(false);

		updatePromoPrefs();
	}

	/**
	 * Persists a single user change. The first branches match preference.getId() against IdRes
	 * constants; the later ones compare object references. A preference that matches no branch is
	 * ignored. Every branch reads the widget's current state rather than an argument, so it must
	 * run after the widget has updated itself.
	 */
	@Override
	public void onChanged(MetaPreference preference) {
		final int prefId = preference.getId();
		if (prefId == IdRes.prefEnableSch) {
			// The active list mode is applied from the new checkbox state before the schedules
			// flag itself is stored.
			AppConfig.applyActiveListMode(prefEnableSch.isChecked());
			AppConfig.setSchedulesEnabled(prefEnableSch.isChecked());
		} else if (prefId == IdRes.prefEnableServ) {
			AppConfig.setDaemonServiceEnabled(prefEnableServ.isChecked());
		} else if (prefId == IdRes.prefSuppressNotif) {
			AppConfig.setBlockingNotifyEnabled(!prefSuppressNotif.isChecked());
		} else if (prefId == IdRes.prefOfferNotify) {
			AppConfig.setOfferNotifyEnabled(prefOfferNotify.isChecked());
		} else if (prefId == IdRes.prefOfferNotifyIconStyle) {
			AppConfig.setOfferNotifyIconStyle(prefOfferNotifyIconStyle.getIndex());
		} else if (prefId == IdRes.prefInCallWidgetEnabled) {
			AppConfig.setInCallWidgetEnabled(prefInCallWidgetEnabled.isChecked());
		} else if (prefId == IdRes.prefNotifIconsColor) {
			AppConfig.setNotifIconColorIndex(prefNotifIconsColor.getIndex());
		} else if (prefId == IdRes.prefPersistNotif) {
			// A manual change to the persistent notification clears the restore flag. Unhiding the
			// app icon later therefore will not override the user's choice. See the
			// prefHideAppIcon branch below.
			AppConfig.setPersistNotifyEnabled(prefPersistNotif.isChecked());
			AppConfig.setShouldRestorePersistent(false);
		} else if (prefId == IdRes.prefPersistOnService) {
			AppConfig.setPersistOnServiceEnabled(prefPersistOnService.isChecked());
		} else if (prefId == IdRes.prefPersistIconStyle) {
			AppConfig.setPersistIconStyle(prefPersistIconStyle.getIndex());
		} else if (prefId == IdRes.prefPersistPriority) {
			AppConfig.setPersistPriorityIndex(prefPersistPriority.getIndex());
		} else if (prefId == IdRes.prefEventNotifyIconStyle) {
			AppConfig.setEventNotifyIconStyle(prefEventNotifyIconStyle.getIndex());
		} else if (prefId == IdRes.prefNotifyCallsLed) {
			AppConfig.setNotifyLedEnabled(prefNotifyCallsLed.isChecked());
		} else if (prefId == IdRes.prefNotifyCallsLedColor) {
			AppConfig.setNotifyLedColor(prefNotifyCallsLedColor.getCurrentColor());
		} else if (prefId == IdRes.prefNotifyCallsLedBlinkLen) {
			AppConfig.setNotifyLedBlinkLen(prefNotifyCallsLedBlinkLen.getPosition());
		} else if (prefId == IdRes.prefNotifyCallsLedPauseLen) {
			AppConfig.setNotifyLedPauseLen(prefNotifyCallsLedPauseLen.getPosition());
		} else if (prefId == IdRes.prefNotifyCallsVibration) {
			AppConfig.setNotifyVibrationEnabled(prefNotifyCallsVibration.isChecked());
		} else if (prefId == IdRes.prefNotifyCallsVibrationPattern) {
			AppConfig.setNotifyVibrationPattern(prefNotifyCallsVibrationPattern.getPattern());
		} else if (prefId == IdRes.prefNotifyCallsSound) {
			AppConfig.setNotifySoundEnabled(prefNotifyCallsSound.isChecked());
		} else if (prefId == IdRes.prefEnableHints) {
			AppConfig.setShowTooltips(prefEnableHints.isChecked());
		} else if (prefId == IdRes.prefFullScreen) {
			AppConfig.setFullScreen(prefFullScreen.isChecked());
			// Applies the new flag to the host window right away. getBaseActivity returns that
			// host only when it is a LibActivity.
			applyFullScreen(getBaseActivity());
		} else if (prefId == IdRes.prefLogStyle) {
			AppConfig.setLogStyleIndex(prefLogStyle.getIndex());
		} else if (prefId == IdRes.prefLogMode) {
			AppConfig.setLogModeIndex(prefLogMode.getIndex());
		} else if (prefId == IdRes.prefWidgetLogo) {
			AppConfig.setWidgetLogoEnabled(prefWidgetLogo.isChecked());
		} else if (prefId == IdRes.prefCompactWidgetStyle) {
			AppConfig.setCompactWidgetStyle(prefCompactWidgetStyle.getIndex());
		} else if (prefId == IdRes.prefInCallWidgetDelay) {
			AppConfig.setInCallWidgetDelay(prefInCallWidgetDelay.getPosition());
		} else if (prefId == IdRes.prefAppTheme) {
			// The theme is saved and the main activity restarted only when the selection actually
			// differs from the stored index. Choosing the current theme again does nothing.
			if (prefAppTheme.getIndex() != AppConfig.getThemeIndex()) {
				AppConfig.setThemeIndex(prefAppTheme.getIndex());
				AppUtils.startMainActivity(getActivity());
			}
		} else if (prefId == IdRes.prefCloseOnScreenOff) {
			AppConfig.setCloseOnScreenOff(prefCloseOnScreenOff.isChecked());
		} else if (prefId == IdRes.prefSecurityPassword) {

			// The secret is checked only when switching protection on, that is, while the stored
			// flag is still off. Switching off skips straight to storing false.
			if (!AppConfig.isPasswordEnabled()) {
				// password type: 0 - text, 1 - pattern, 2 - dialer code
				final int type = AppConfig.getPasswordType();
				// Turning protection on without a usable secret reverts the switch and opens setup
				// instead. That happens for a type code outside 0, 1 and 2, for text or dialer
				// code when isPasswordEmpty() returns true, or for pattern with an empty pattern
				// hash. The return skips setPasswordEnabled, so nothing is stored.
				if (type != 0 && type != 1 && type != 2
						|| (type == 0 || type == 2) && AppConfig.isPasswordEmpty()
						|| type == 1 && StringUtils.isEmpty(AppConfig.getPatternHash())) {
					prefSecurityPassword.setValue(false, false);
					setupPassword();
					return;
				}
			}

			// Stores the new state, then lets onProtectionSettingsChanged() update the dependent
			// widgets and clear a stale icon-hidden flag.
			AppConfig.setPasswordEnabled(prefSecurityPassword.isChecked());
			onProtectionSettingsChanged();

		} else if (prefId == IdRes.prefHideAppIcon) {
			AppConfig.setAppIconHidden(prefHideAppIcon.isChecked());
			// Hiding the icon forces the persistent notification off, and remembers it was on by
			// setting the restore flag. Trace: persistent on, hide checked → restore true,
			// persistent false. Later, hide unchecked with restore true → persistent becomes
			// !false, which is true. If the restore flag is false when unhiding, nothing changes.
			// In both cases the widget is then synced to the stored value.
			if (prefHideAppIcon.isChecked()) {
				if (AppConfig.isPersistNotifyEnabled())
					AppConfig.setShouldRestorePersistent(true);
				AppConfig.setPersistNotifyEnabled(!prefHideAppIcon.isChecked());
				prefPersistNotif.setValue(AppConfig.isPersistNotifyEnabled(), false);
			} else if (AppConfig.shouldRestorePersistent()) {
				AppConfig.setPersistNotifyEnabled(!prefHideAppIcon.isChecked());
				prefPersistNotif.setValue(AppConfig.isPersistNotifyEnabled(), false);
			}
		} else if (prefId == IdRes.prefAppIcon) {
			final int index = prefAppIcon.getIndex();
			AppConfig.setSecureActivityIndex(index);
		} else if (prefId == IdRes.prefSessionLengthEnabled) {
			AppConfig.setSessionsEnabled(prefSessionLengthEnabled.isChecked());
		} else if (prefId == IdRes.prefSessionLength) {
			// Converts seconds to milliseconds; for example, 900 s becomes 900000 ms.
			AppConfig.setSessionLength(prefSessionLength.getTime() * 1000L);
		} else if (prefMmsAutoDownload == preference) {
			AppConfig.setMmsAutoDownload(prefMmsAutoDownload.isChecked());
			// After storing an MMS flag, an ACTION_CONFIG_CHANGED intent built by PhoneManager is
			// sent with startService, so the component it targets learns of the change.
			final Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
			AppContext.context.startService(intent);
		} else if (prefMmsAutoDownloadInRoaming == preference) {
			AppConfig.setMmsAutoDownloadRoaming(prefMmsAutoDownloadInRoaming.isChecked());
			final Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
			AppContext.context.startService(intent);
		} else if (prefLanguage == preference) {
			AppConfig.setLanguageIndex(prefLanguage.getIndex());
			// A language change always restarts the main activity, even when the same index is
			// chosen again; the theme branch is different in this respect.
			AppUtils.startMainActivity(getActivity());
		} else if (prefShowDaemonToast == preference) {
			AppConfig.setShowDaemonToast(prefShowDaemonToast.isChecked());
		} else if (prefWidgetQuickAddHandling == preference) {
			AppConfig.setInCallQuickAddMethod(prefWidgetQuickAddHandling.getIndex());
		}
	}

	/**
	 * Returns null when the host is not a LibActivity.
	 */
	public LibActivity getBaseActivity() {
		return (getActivity() instanceof LibActivity) ? (LibActivity) getActivity() : null;
	}

	/**
	 * Handles taps on items that open something rather than hold a value. Matching is by
	 * reference. The help, in-call widget setup and daemon options screens each receive the stored
	 * password hash as the "password" extra.
	 */
	@Override
	public void onClick(MetaPreference preference) {
		if (prefAbout == preference) {
			startActivity(
					HelpActivity
							.createIntent(Uri.parse("help://about"))
							.putExtra("password",
									AppConfig.getPasswordHash()));
		} else if (preference == prefNotifyCallsSoundRingtone) {
			// The current ringtone string is offered as the existing selection. The picker's
			// answer comes back in onActivityResult under REQUEST_SET_RINGTONE_CALLS.
			pickRingtone(REQUEST_SET_RINGTONE_CALLS, prefNotifyCallsSoundRingtone.getString(),
					RingtoneManager.TYPE_NOTIFICATION);

		} else if (prefSecurityPassword == preference) {
			// Tapping the password item while protection is on restarts setup so the secret can be
			// changed. While it is off, the tap does nothing here, because switching it on goes
			// through onChanged.
			if (prefSecurityPassword.isChecked())
				setupPassword();
		} else if (prefOfferClearDb == preference) {
			Dialogs.createDialog(
					StringIds.dlg_offer_clear_title,
					StringIds.dlg_offer_clear_msg,
					true,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Clears the stored offer notifications and shows a toast, but
								// only after the positive button; the negative button leaves them
								// untouched.
								DataFactory.Holder.instance.offerNotifies.clear();
								Toast.makeText(getActivity(), AppContext.context.getString(StringIds.offer_clear_success_msg),
										Toast.LENGTH_LONG).show();
							}
						}
					}, StringIds.dialog_yes, StringIds.dialog_no).show();
		} else if (prefInCallWidgetSetup == preference) {
			startActivity(
					InCallWidgetSetupActivity.createIntent()
							.putExtra("password",
									AppConfig.getPasswordHash()));

		} else if (prefDaemonOptions == preference) {
			if (AppConfig.isRootMode()) {
				// With root, opens daemon options with the password hash. Without root, it shows
				// the wizard, matching the retitled item set up in onViewCreated.
				startActivity(IntentUtils.createIntent(DaemonOptionsActivity.class)
						.putExtra("password", AppConfig.getPasswordHash()));
			} else
				startActivity(WizardActivity.createShowIntent());

		} else if (prefTranslate == preference) {
			// Opens the translation project page in whatever app handles ACTION_VIEW for the
			// address.
			Uri uri = Uri.parse("http://crowdin.net/project/root-call-blocker-pro");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Preview taps from the widgets registered with setOnPreviewListener arrive here. Every view
	 * click, whether a preview or not, is passed on to the base class at the end.
	 */
	@Override
	public void onClick(View v) {
		if (v == prefNotifyCallsLed || v == prefNotifyCallsLedColor) {
			// The preview uses the widgets' current, possibly unsaved, values: color, blink length
			// and pause length, in that order.
			showPreviewForLed(prefNotifyCallsLedColor.getCurrentColor(),
					prefNotifyCallsLedBlinkLen.getPosition(),
					prefNotifyCallsLedPauseLen.getPosition());

		} else if (v == prefNotifyCallsVibration) {
			MetaVibratePreference pref = prefNotifyCallsVibrationPattern;
			Context context = pref.getContext();
			String value = pref.getValue();

			// An empty or null pattern string produces no vibration at all.
			if (value != null && value.length() != 0)
				PreferenceVibrator.vibrate(context, new VibrationPattern(value));

		} else if (v == prefNotifyCallsSound) {

			// Uri.parse(null) throws NullPointerException, so a null ringtone string is caught
			// here and simply produces no preview.
			if (prefNotifyCallsSound.getValue() != null) {
				try {
					showPreviewForSound(Uri.parse(prefNotifyCallsSoundRingtone.getString()));
				} catch (NullPointerException ignored) {

				}
			}
		}
		super.onClick(v);
	}

	/**
	 * Shows a dialog and listens for both screen-off and screen-on. When the screen goes off, it
	 * posts a test notification with the chosen lights and dismisses the dialog. When the screen
	 * comes on, it cancels that notification and unregisters the receiver. The same fixed
	 * notification id is used for posting and cancelling, and padeLen is the pause length passed
	 * to setLights.
	 */
	private void showPreviewForLed(final int color, final int blinkLen, final int padeLen) {

		final AlertDialog dlg = Dialogs.createDialog(StringIds.msgLedPreview, StringIds.ok);

		// the test notification is shown while the screen is off so that the LED can be seen
		IntentUtils.ScreenStateReceiver.register(new IntentUtils.ScreenStateReceiver.ScreenStateListener() {
			@Override
			public final void onReceive(IntentUtils.ScreenStateReceiver receiver, Context context, Intent intent) {
				// The screen-on case is checked first and returns, so a notification is only ever
				// posted on screen-off, and the receiver is removed once the screen is back on.
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					((NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE))
							.cancel(65533);
					receiver.unregister();
					return;
				}
				try {
					// The builder is given the event channel id; NotificationCompat ignores the
					// channel on platform versions without notification channels.
					NotificationCompat.Builder notification = new NotificationCompat.Builder(getActivity(),
							Notifications.eventChannelId);
					notification.setContentInfo("RCB test notification");
					notification.setContentTitle("RCB test notification");
					notification.setContentText("RCB test notification");
					notification.setSmallIcon(DrawableRes.ic_notify_main_white);

					notification.setLights(color, blinkLen, padeLen);
					((NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE))
							.notify(65533, notification.build());
				} catch (Exception ex) {
					Logger.e(TAG, "onReceive()", ex);
				}
				// Failures while dismissing the dialog are only logged at debug level, so a failed
				// dismissal does not stop the preview.
				try {
					dlg.dismiss();
				} catch (Exception ex) {
					Logger.d(TAG, "onReceive()", ex);
				}
			}
		}, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);

		// The dialog is shown only after the receiver is registered, so a screen-off right after
		// the prompt appears is still caught.
		dlg.show();
	}

	/**
	 * A null URI does nothing. Otherwise any earlier preview is stopped before the new ringtone
	 * replaces mRingTone, so previews never overlap.
	 */
	private void showPreviewForSound(Uri rUri) {

		if (rUri != null) {
			if (mRingTone != null)
				mRingTone.stop();

			mRingTone = RingtoneManager.getRingtone(getActivity(), rUri);
			mRingTone.play();
		}
	}

	/**
	 * Stops the preview when the sound dialog closes. If nothing has been previewed, mRingTone is
	 * null and nothing happens.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mRingTone != null)
			mRingTone.stop();
	}

	/**
	 * Only a successful result with data is stored. A null picked URI (the picker's silent choice)
	 * is saved as an empty string. Cancelling leaves the widget and AppConfig unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE_CALLS:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					prefNotifyCallsSoundRingtone.setString(ringtoneUri != null ? ringtoneUri
							.toString() : "");
					AppConfig.setNotifySoundRingtone(prefNotifyCallsSoundRingtone.getString());
				}
				break;
		}
	}

	/**
	 * The picker lists all ringtone types. The existing selection is parsed from oldValue; an
	 * empty or unparseable value leaves it null, so nothing is preselected. The default entry
	 * shown is the system default URI for mType.
	 */
	private void pickRingtone(int requestCode, String oldValue, int mType) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				getActivity().getString(StringIds.picRingtone));

		Uri uri = null;
		if (StringUtils.isNotEmpty(oldValue)) {
			try {
				uri = Uri.parse(oldValue);
			} catch (Exception ex) {
				Logger.d(TAG, "pickRingtone()", ex);
			}
		}

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				RingtoneManager.getDefaultUri(mType));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Asks which kind of secret to set: the positive button leads to the pattern dialog, the
	 * negative to text entry. If the dialog is closed any other way, nothing is stored, so a
	 * switch reverted in onChanged stays off.
	 */
	private void setupPassword() {
		Dialogs.createDialog(StringIds.dlg_password_type_title, StringIds.dlg_password_type_text, true,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								showPatternDialog();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								setupPasswordText();
								break;
						}
					}
				}, StringIds.dlg_password_type_pattern, StringIds.dlg_password_type_textual).show();
	}

	/**
	 * First step of dialer-code setup: empty input is rejected with an error, and a non-empty code
	 * moves on to confirmDialerCode.
	 */
	private void setupDialerCode() {
		final Dialogs.InputValidator validator = new Dialogs.InputValidator() {
			@Override
			public final boolean validate(DialogInterface dialog, int which, String inputValue) {
				if (StringUtils.isEmpty(inputValue)) {
					showError(AppContext.context.getString(StringIds.validateCodeEmpty));
					return false;
				}
				return true;
			}
		};

		Dialogs.InputValidatorWrapper wrapper = Dialogs.InputValidatorWrapper.wrap(validator);
		Dialogs.createDialog(
				AppContext.context.getString(StringIds.titleSetDialerCode),
				AppContext.context.getString(StringIds.msgSetDialerCode),
				wrapper,
				new Dialogs.InputClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which, String value) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							confirmDialerCode(value);
						}
					}
				}, StringIds.ok, StringIds.cancel).show();
	}

	/**
	 * The second entry must equal the first exactly; for example, "1234" then "1243" shows the
	 * mismatch error. On OK the code is stored. Protection turns on as type 2 unless
	 * isPasswordEmpty() reports true, and then the switch and dependent widgets are synced with
	 * stored values.
	 */
	private void confirmDialerCode(final String code) {
		final Dialogs.InputValidator validator = new Dialogs.InputValidator() {
			@Override
			public final boolean validate(DialogInterface dialog, int which, String inputValue) {
				if (!code.equals(inputValue)) {
					showError(AppContext.context.getString(StringIds.validateDialerCodeNotMatch));
					return false;
				}
				return true;
			}
		};

		final Dialogs.InputValidatorWrapper wrapper = Dialogs.InputValidatorWrapper.wrap(validator);

		Dialogs.createDialog(
				AppContext.context.getString(StringIds.titleSetDialerCode),
				AppContext.context.getString(StringIds.msgConfirmDialerCode),
				wrapper,
				new Dialogs.InputClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which, String value) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AppConfig.setPasswordHash(code);
							if (AppConfig.isPasswordEmpty() == false) {
								AppConfig.setPasswordEnabled(true);
								AppConfig.setPasswordType(2);
							} else {
								AppConfig.setPasswordEnabled(false);
							}

							prefSecurityPassword.setChecked(AppConfig.isPasswordEnabled());
							onProtectionSettingsChanged();
						}
					}
				}, StringIds.ok, StringIds.cancel).show();

	}

	/**
	 * First step of text password setup: empty input is rejected with an error, and the entered
	 * text goes on to confirmPassword.
	 */
	private void setupPasswordText() {
		final Dialogs.InputValidator validator = new Dialogs.InputValidator() {
			@Override
			public final boolean validate(DialogInterface dialog, int which, String inputValue) {
				if (StringUtils.isEmpty(inputValue)) {
					showError(AppContext.context.getString(StringIds.validatePasswordEmpty));
					return false;
				}
				return true;
			}
		};

		final Dialogs.InputValidatorWrapper wrapper = Dialogs.InputValidatorWrapper.wrap(validator);

		Dialogs.createDialog(
				AppContext.context.getString(StringIds.titleSetPassword),
				AppContext.context.getString(StringIds.msgSetAppPassword),
				wrapper,
				new Dialogs.InputClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which, String value) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							confirmPassword(value);
						}
					}
				}, StringIds.ok, StringIds.cancel).show();

	}

	/**
	 * The second entry must equal the first exactly before OK can store it. After storing, the
	 * switch is set from the stored flag and onProtectionSettingsChanged() runs with storing
	 * enabled.
	 */
	private void confirmPassword(final String code) {

		final Dialogs.InputValidator validator = new Dialogs.InputValidator() {
			@Override
			public final boolean validate(DialogInterface dialog, int which, String inputValue) {
				if (!code.equals(inputValue)) {
					showError(AppContext.context.getString(StringIds.validatePasswordsNotMatch));
					return false;
				}
				return true;
			}
		};

		final Dialogs.InputValidatorWrapper wrapper = Dialogs.InputValidatorWrapper.wrap(validator);

		Dialogs.createDialog(
				AppContext.context.getString(StringIds.titleSetPassword),
				AppContext.context.getString(StringIds.msgConfirmPassword),
				wrapper,
				new Dialogs.InputClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which, String value) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AppConfig.setPasswordHash(code);
							// The stored hash enables protection as type 0 only when
							// isPasswordEmpty() returns false afterwards. A true result leaves
							// protection off and the type unchanged, matching the check in
							// onChanged.
							if (AppConfig.isPasswordEmpty() == false) {
								AppConfig.setPasswordEnabled(true);
								AppConfig.setPasswordType(0);
							} else {
								AppConfig.setPasswordEnabled(false);
							}

							prefSecurityPassword.setChecked(AppConfig.isPasswordEnabled());
							onProtectionSettingsChanged();
						}
					}
				}, StringIds.ok, StringIds.cancel).show();

	}

	/**
	 * The pattern dialog runs in Confirm mode with its own start, confirm and mismatch prompts.
	 * When a pattern is entered, it is stored as the pattern hash. A non-empty pattern enables
	 * protection as type 1, and an empty one turns protection off. The switch and dependent
	 * widgets are then synced.
	 */
	private void showPatternDialog() {
		final PatternDialog ps = new PatternDialog(getActivity());
		ps.setTitle(StringIds.dlg_pattern_title);
		ps.startPrompt = AppContext.context.getString(StringIds.promptDefinePattern);
		ps.defaultPrompt = AppContext.context.getString(StringIds.promptConfirmPattern);
		ps.errorPrompt = AppContext.context.getString(StringIds.errPatternsNotMatch);
		ps.mode = PatternDialog.PatternStage.Confirm;
		ps.resultListener = new PatternDialog.PatternListener() {

			@Override
			public final void onPatternEntered(String pattern) {
				AppConfig.setPatternHash(pattern);

				if (StringUtils.isNotEmpty(pattern)) {
					AppConfig.setPasswordType(1);
					AppConfig.setPasswordEnabled(true);
				} else {
					AppConfig.setPasswordEnabled(false);
				}

				prefSecurityPassword.setChecked(AppConfig.isPasswordEnabled());
				onProtectionSettingsChanged();
			}
		};

		ps.show();
	}

	/**
	 * Used after a user change, so it also corrects the stored icon-hidden flag.
	 */
	private void onProtectionSettingsChanged() {
		onProtectionSettingsChanged(true);
	}

	/**
	 * Derives widget state from the stored protection flag and type. With storeValues true, a
	 * stored icon-hidden flag is cleared whenever dialer-code mode is not active. For example,
	 * switching from type 2 to type 0 while the icon is hidden sets it back to false. With false,
	 * which is how updatePrefs calls it, only the widgets change. Session options appear for types
	 * 0 and 1. The offer-notify and in-call widget groups are disabled, with a dialer-mode
	 * summary, while the icon-hiding mode is active.
	 */
	private void onProtectionSettingsChanged(boolean storeValues) {
		final boolean secOn = AppConfig.isPasswordEnabled();
		final int secType = AppConfig.getPasswordType();

		// the app icon can be hidden only in dialer code mode
		final boolean secHide = secOn && secType == 2;
		prefHideAppIcon.setVisibility(secHide ? View.VISIBLE : View.GONE);
		if (storeValues)
			AppConfig.setAppIconHidden(AppConfig.isAppIconHidden() && secHide);
		prefHideAppIcon.setValue(AppConfig.isAppIconHidden(), false);

		boolean secSession = secOn
				&& (secType == 0
						|| secType == 1);

		prefSessionLengthEnabled.setVisibility(secSession ? View.VISIBLE : View.GONE);

		prefOfferNotifyGroup.setEnabled(!secHide);
		prefOfferNotifyGroup.setSummary(secHide ? StringIds.disabled_in_dialer_mode
				: StringIds.pref_offer_notify_group_hint);

		prefInCallWidgetGroup.setEnabled(!secHide);
		prefInCallWidgetGroup.setSummary(secHide ? StringIds.disabled_in_dialer_mode
				: StringIds.pref_in_call_widget_group_hint);
	}

	/**
	 * Refreshes the widgets each time the fragment is activated. If updatePrefs throws, a single
	 * retry is posted after 1000 ms, and a failure of that retry is only logged.
	 */
	@Override
	public void onActivated() {
		super.onActivated();
		try {
			updatePrefs();
		} catch (Exception ex) {
			try {
				postDelayed(new Runnable() {
					@Override
					public final void run() {
						try {
							updatePrefs();
						} catch (Exception ex) {
							Logger.d(TAG, "run()", ex);
						}
					}
				}, 1000L);
			} catch (Exception ex1) {
				Logger.d(TAG, "onActivated()", ex1);
			}
		}
	}

}
