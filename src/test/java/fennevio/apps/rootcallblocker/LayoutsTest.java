/*
 * Checks that each layout named in LAYOUTS inflates and holds every id listed after its name,
 * under both app themes. Each row is inflated into its own new FrameLayout through a themed
 * inflater. Each id name is then turned into a resource id and looked up in that tree. The first
 * missing layout, id resource or view fails the test with a message naming the layout, so later
 * rows go unchecked in that run.
 */
package fennevio.apps.rootcallblocker;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric loads the app's resources, so the layouts and ids can be looked up and inflated in
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Layout: the ids its screen, dialog, holder or widget binds (read from the code's @ViewId
	 * fields and findViewById calls). csv_import_activity is left out: its <fragment> tag inflates only
	 * inside its activity.
	 */
	private static final String[] LAYOUTS = {
			"add_list_dialog: llMainFragment",
			"add_schedule_dialog: time_spinner list_prof list_prof_name list_prof_description checkers",
			"import_contact_activity: pagerHeader import_contact_pager tooltip_view",
			"daemon_options_activity: content", "specific_log_activity: content",
			"in_call_wizard: wizardTextSwitcher wizardPageTitle wizardPageMainContent wizardButtonBar wizardButtonNext",
			"list_details: pager btnContacts btnSettings tvContacts tvSettings flContactsActive flSettingsActive actionBar actionBarsContainer llHeader flNotPurchased btnBuy",
			"number_test_fragment: numberText testButton smsText browseButton",
			"pattern_dialog: lockView promptText", "secure_view: editPassword buttonOk", "secure_pattern_view: lockView",
			"main_activity_2: viewPager", "menu_frame: menu_frame", "main_menu_layout: banner", "main_item_layout: main_item_text",
			"widget_dialog: content window logTV serviceTV scheduleTV logsWidBtn scheduleWidBtn serviceWidBtn tvSchedulesEnabled tvServiceEnabled backgroundLayout",
			"wizard_activity: wizard",
			"wizard_pager_main: wizardViewPager wizardProgressBar wizardButtonBack wizardButtonNext wizardButtonStatusText",
			"wizard_page_item_ns: wizardPageTitle wizardPageMainContent", "wizard_simple_text_content: text button",
			"wizard_root_page_item: text subText rootTestProgressStatus bypassDetection rootTestProgress",
			"wizard_webview_content: webview",
			"pager_editor_activity: viewStub", "pager_editor_activity_single: viewPager",
			"pager_editor_activity_double: viewPager pagerHeader", "pager_editor_activity_multi: viewPager pagerHeader",
			"add_list_fragment: etListName rbBlack rbWhite btnAdd btnCancel llRadioBlack llRadioWhite",
			"csv_import_fragment: tvColCount list actionBar", "csv_import_list_item: tvTitle cbName cbPhone llName llPhone",
			"contacts_fragment: btnCreate btnImport findNameEdit empty_view tooltip_view", // its bars are list_details's
			"lists_fragment: tooltip_view actionBar actionBarsContainer",
			"logs_fragment: findNameEdit tooltip_view actionBar actionBarsContainer",
			"schedule_fragment: empty_view btnCreate prefScheduleEndMode actionBar actionBarsContainer",
			"help_fragment: actionBar", "help_item_layout: tvTitle tvSummary",
			"import_contact_fragment: findNameEdit", "browser_purchased_fragment: findNameEdit flNotPurchased btnBuy",
			"import_contacts_sticky_header: findNameEdit sticky_list",
			"entry_editor_main_fragment: nameText numberText wcCheckBox wcHelpButton wcPanel listSelectView listSelector browseButton",
			"entry_editor_behavior_fragment: content",
			"entry_editor_non_override_fragment: prefContactCallHandling prefContactMessageHandling prefContactLogging prefContactNotifications prefMessageContentHandling prefMessageContentHandlingText",
			"entry_editor_override_fragment: prefContactCallHandling prefContactMessageHandling prefContactLogging prefContactNotifications prefMessageContentHandling prefMessageContentHandlingText"
					+ " prefContactCallCheck prefContactMessageCheck prefContactLoggingCheck prefContactNotificationsCheck",
			"list_settings_fragment: prefListName prefCallHandling prefMessageHandling prefLogging prefNotifications prefIgnoreExceptions prefMessageContentHandlingText prefMessageContentHandling",
			"daemon_options_fragment: prefRebootDevice prefRequestRoot prefRestartDaemon prefDaemonStatus prefUseDefaults prefRilOptions prefPhoneOptions",
			"settings_fragment: actionBar prefAbout prefBetaTesting prefTranslate prefDaemonOptions prefOfferClearDb prefInCallWidgetSetup prefPPPromo"
					+ " prefWidgetLogo prefCloseOnScreenOff prefHideAppIcon prefSuppressNotif prefFullScreen prefPersistNotif prefPersistOnService"
					+ " prefShowDaemonToast prefMmsAutoDownload prefMmsAutoDownloadInRoaming prefEnableHints prefEnableServ prefEnableSch prefOfferNotify"
					+ " prefInCallWidgetEnabled prefAppTheme prefCompactWidgetStyle prefEventNotifyIconStyle prefPersistIconStyle prefPersistPriority"
					+ " prefLanguage prefLogMode prefLogStyle prefOfferNotifyIconStyle prefNotifIconsColor prefWidgetQuickAddHandling pref_event_notify"
					+ " prefPersistNotifGroup prefLogsInterface prefWidgetInterface prefOfferNotifyGroup prefInCallWidgetGroup prefSessionLengthEnabled"
					+ " prefSessionLength prefSecurityPassword prefAppIcon prefNotifyCallsVibration prefNotifyCallsLed prefNotifyCallsSound"
					+ " prefNotifyCallsVibrationPattern prefNotifyCallsLedColor prefNotifyCallsLedBlinkLen prefNotifyCallsLedPauseLen"
					+ " prefInCallWidgetDelay prefNotifyCallsSoundRingtone",
			"base_entry_list_item: tvListName tvListType tvEntriesCount flIsActive",
			"entry_list_item: tvListName tvListType tvEntriesCount flIsActive llDetails ivDetails",
			"list_spinner_item: text", "contact_number_list_item: contactPictureFrame text1 text2 text3",
			"entry_contact_item: changeable contactName contactPhone",
			"log_entry_item: ivEventType tvBody tvNew tvName tvNumber tvTime simSlotImageName simSlotImageNumber swipePanelStub",
			"log_entry_swipe_panel: btnCall btnMessage",
			"specific_log_entry_call: tvTime simSlotImageNumber tvNumber", "specific_log_entry_sms: tvTime simSlotImageNumber tvNumber tvBody",
			"specific_log_entry_mms: tvTime simSlotImageNumber tvNumber tvSubject tvBody mmsDownloadButton msg_list_item_recv",
			"schedule_item: enableSchedule schIsActive handleListName handleTime handleDays enableScheduleLayout",
			"widget_demo_item: title", "two_item_header_item: text active", "check_layout: tv chV",
			"contacts_list_overlay_header: text", "contacts_list_section_header: text",
			"title_spinner_item: spinnerItemMainText spinnerItemSubText",
			"tooltip_layout: title_frame tooltip_expanded_frame title description tv_expand btn_next title_image",
			"round_spinner_layout: timeH timeM startTimeH startTimeM stopTimeH stopTimeM startIndicator stopIndicator timeIndicator mainSpinnerLayout mainViewLayout",
			"preference_tag_dialog: tagEditView editTagText",
			"in_call_widget_root_reject: handle content contentActive", "in_call_widget_root_ignore: handle content contentActive",
			"standard_widget_layout: widget tvActiveList tvEventCount logo content",
			"compact_widget_layout: widget indicatorOn indicatorOff content",
			"extended_widget_layout: header tvActiveList tvEventCount list empty_view",
			"remote_log_entry_item: tvName tvNumber tvNew tvTime ivTypeMsg ivTypeCall content", "remote_item_loading: text",
	};

	/**
	 * Every row is checked under each theme in turn, and both themes must pass. A layout attribute
	 * taken from the theme can resolve under one theme and fail under the other.
	 */
	@Test
	public void eachLayoutInflatesWithTheIdsItsCodeBinds() {
		// Resource ids and the package name come from the application, whose resources both themed
		// contexts share.
		Context app = RuntimeEnvironment.getApplication();
		for (int theme : new int[] {R.style.Theme_RCB, R.style.Theme_RCB_Dark}) {
			// The style is applied on top of the application context, so theme attribute
			// references in the layouts resolve against it.
			Context themed = new ContextThemeWrapper(app, theme);
			for (String row : LAYOUTS) {
				// The layout name is the text before the first colon: "pattern_dialog: lockView
				// promptText" gives pattern_dialog. A row without a colon makes indexOf return -1
				// and substring throw.
				String layout = row.substring(0, row.indexOf(':'));
				// getIdentifier returns 0 for a name with no layout resource, which the next line
				// reports under the layout's name.
				int layoutId = app.getResources().getIdentifier(layout, "layout", app.getPackageName());
				assertNotEquals(layout, 0, layoutId);
				// inflated into a parent, so <merge> layouts inflate too
				FrameLayout parent = new FrameLayout(themed);
				// A fresh parent per layout keeps lookups from finding views left by an earlier
				// row.
				LayoutInflater.from(themed).inflate(layoutId, parent, true);
				// Ids follow the colon, trimmed and split on single spaces; the pattern_dialog row
				// yields lockView and promptText.
				for (String id : row.substring(row.indexOf(':') + 1).trim().split(" ")) {
					// 0 here means there is no id resource of that name in the app package.
					int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
					// An id with no resource and an id absent from the inflated tree both fail as
					// null, with a message such as "pattern_dialog has lockView". findViewById
					// searches the parent and all its descendants.
					assertNotNull(layout + " has " + id, viewId != 0 ? parent.findViewById(viewId) : null);
				}
			}
		}
	}
}
