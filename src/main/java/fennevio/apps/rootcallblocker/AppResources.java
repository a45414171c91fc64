/*
 * Collects the app's resource ids into nested holder classes, one or more per resource type, so
 * callers read AppResources.<holder>.<name> instead of reaching into R. There are no methods and
 * no mutable state, so no call order has to be kept. Some R values can be reached through more
 * than one holder, for example R.string.cancel through both StringIds and string; either field
 * gives the same number, so lookups and comparisons behave alike. A field is only a number: the
 * text, view, layout, color or other value it names has to be fetched through the platform call
 * that matches its resource type.
 */
package fennevio.apps.rootcallblocker;

/**
 * Resource ids under the holder names the code reads them by. Each field equals the generated R
 * constant of the same name and type (for example StringIds.app_name == R.string.app_name), so ids
 * compared with getId() or getItemId() match the ones aapt assigned.
 */
public final class AppResources {
    /**
     * Largest holder, for string resources. A field holds the id, not the text:
     * Context.getString(id) or Resources.getString(id) returns the text for the current locale,
     * and getText(id) keeps any styling spans. Several names here also appear in the lowercase
     * string holder (add, cancel, exit, yes and others); both fields read the same R constant.
     * Renaming or deleting a string in the resource XML removes its R field and stops this line
     * from compiling, so each holder entry that refers to it shows up as an error.
     */
    public static final class StringIds {
        public static final int accountName = R.string.accountName;
        public static final int add = R.string.add;
        public static final int alert_notify_def_title = R.string.alert_notify_def_title;
        public static final int all_day = R.string.all_day;
        public static final int black_list = R.string.black_list;
        public static final int btn_add_text = R.string.btn_add_text;
        public static final int btn_add_text_many = R.string.btn_add_text_many;
        public static final int call = R.string.call;
        public static final int calls = R.string.calls;
        public static final int cancel = R.string.cancel;
        public static final int cfg_show_tooltips = R.string.cfg_show_tooltips;
        public static final int close = R.string.close;
        public static final int contactsCount = R.string.contactsCount;
        public static final int contactsSortOrder = R.string.contactsSortOrder;
        public static final int contacts_in_list = R.string.contacts_in_list;
        public static final int csv_import_creating_entries = R.string.csv_import_creating_entries;
        public static final int csv_import_reading_file = R.string.csv_import_reading_file;
        public static final int csv_import_wrong_file_ext = R.string.csv_import_wrong_file_ext;
        public static final int daemonOptions = R.string.daemonOptions;
        public static final int defNotifySoundRingtone = R.string.defNotifySoundRingtone;
        public static final int del_active_list_dialog_btn = R.string.del_active_list_dialog_btn;
        public static final int del_active_list_dialog_msg = R.string.del_active_list_dialog_msg;
        public static final int del_active_list_dialog_title = R.string.del_active_list_dialog_title;
        public static final int del_entries_progress_msg = R.string.del_entries_progress_msg;
        public static final int del_lists_progress_msg = R.string.del_lists_progress_msg;
        public static final int dialog_add_contact_ifchange = R.string.dialog_add_contact_ifchange;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int dialog_change_list = R.string.dialog_change_list;
        public static final int dialog_no = R.string.dialog_no;
        public static final int dialog_ok = R.string.dialog_ok;
        public static final int dialog_schedule_data_changed = R.string.dialog_schedule_data_changed;
        public static final int dialog_schedule_days_not_select = R.string.dialog_schedule_days_not_select;
        public static final int dialog_schedule_list_unchecked = R.string.dialog_schedule_list_unchecked;
        public static final int dialog_uncheck_scheduling = R.string.dialog_uncheck_scheduling;
        public static final int dialog_yes = R.string.dialog_yes;
        public static final int disable_blocking = R.string.disable_blocking;
        public static final int disable_blocking_desc = R.string.disable_blocking_desc;
        public static final int disabled_in_dialer_mode = R.string.disabled_in_dialer_mode;
        public static final int dlg_offer_clear_msg = R.string.dlg_offer_clear_msg;
        public static final int dlg_offer_clear_title = R.string.dlg_offer_clear_title;
        public static final int dlg_password_type_pattern = R.string.dlg_password_type_pattern;
        public static final int dlg_password_type_text = R.string.dlg_password_type_text;
        public static final int dlg_password_type_textual = R.string.dlg_password_type_textual;
        public static final int dlg_password_type_title = R.string.dlg_password_type_title;
        public static final int dlg_pattern_title = R.string.dlg_pattern_title;
        public static final int doneUpper = R.string.doneUpper;
        public static final int enable_blocking = R.string.enable_blocking;
        public static final int enable_blocking_desc = R.string.enable_blocking_desc;
        public static final int errDropboxBadRequest = R.string.errDropboxBadRequest;
        public static final int errDropboxForbidden = R.string.errDropboxForbidden;
        public static final int errDropboxInsufficientStorage = R.string.errDropboxInsufficientStorage;
        public static final int errDropboxIoException = R.string.errDropboxIoException;
        public static final int errDropboxNoAuth = R.string.errDropboxNoAuth;
        public static final int errDropboxNotADirectory = R.string.errDropboxNotADirectory;
        public static final int errDropboxNotAcceptable = R.string.errDropboxNotAcceptable;
        public static final int errDropboxNotFound = R.string.errDropboxNotFound;
        public static final int errDropboxNotModified = R.string.errDropboxNotModified;
        public static final int errDropboxParseException = R.string.errDropboxParseException;
        public static final int errDropboxServerException = R.string.errDropboxServerException;
        public static final int errDropboxUnauthorized = R.string.errDropboxUnauthorized;
        public static final int errDropboxUnknownException = R.string.errDropboxUnknownException;
        public static final int errImportDatabase = R.string.errImportDatabase;
        public static final int errPatternsNotMatch = R.string.errPatternsNotMatch;
        public static final int error = R.string.error;
        /**
         * Same value as StringRes.error_not_empty, because both read R.string.error_not_empty.
         */
        public static final int error_not_empty = R.string.error_not_empty;
        public static final int exceptions_list = R.string.exceptions_list;
        public static final int exceptions_list_hint = R.string.exceptions_list_hint;
        public static final int exceptions_list_hint_disabled = R.string.exceptions_list_hint_disabled;
        public static final int exit = R.string.exit;
        public static final int fmt_sched_end_mode = R.string.fmt_sched_end_mode;
        public static final int formatSelected = R.string.formatSelected;
        public static final int hint_contact_number = R.string.hint_contact_number;
        public static final int import_from_csv_chooser_title = R.string.import_from_csv_chooser_title;
        public static final int import_from_file_chooser_title = R.string.import_from_file_chooser_title;
        public static final int import_from_file_invalid_path = R.string.import_from_file_invalid_path;
        public static final int import_from_file_io_error = R.string.import_from_file_io_error;
        public static final int import_from_file_new_count = R.string.import_from_file_new_count;
        public static final int import_from_file_no_numbers = R.string.import_from_file_no_numbers;
        public static final int import_from_file_not_found = R.string.import_from_file_not_found;
        public static final int import_from_file_unknown_error = R.string.import_from_file_unknown_error;
        public static final int inCallWizardModeDrag = R.string.inCallWizardModeDrag;
        public static final int inCallWizardModeNone = R.string.inCallWizardModeNone;
        public static final int inCallWizardModeSwipeStateLeft = R.string.inCallWizardModeSwipeStateLeft;
        public static final int inCallWizardModeSwipeStateRight = R.string.inCallWizardModeSwipeStateRight;
        public static final int install = R.string.install;
        public static final int list_already_active = R.string.list_already_active;
        public static final int list_copy_progress_msg = R.string.list_copy_progress_msg;
        public static final int list_disable = R.string.list_disable;
        public static final int list_disable_title = R.string.list_disable_title;
        public static final int list_name_copy = R.string.list_name_copy;
        public static final int list_prof_discr = R.string.list_prof_discr;
        public static final int list_prof_text = R.string.list_prof_text;
        public static final int lists_fragment_title = R.string.lists_fragment_title;
        public static final int main_menu_buy = R.string.main_menu_buy;
        public static final int messageDownloading = R.string.messageDownloading;
        public static final int messageExpired = R.string.messageExpired;
        public static final int messageNotDownloaded = R.string.messageNotDownloaded;
        public static final int messages = R.string.messages;
        public static final int msgAppRestartRequired = R.string.msgAppRestartRequired;
        public static final int msgConfirmDialerCode = R.string.msgConfirmDialerCode;
        public static final int msgConfirmExit = R.string.msgConfirmExit;
        public static final int msgConfirmPassword = R.string.msgConfirmPassword;
        public static final int msgConflictApps = R.string.msgConflictApps;
        public static final int msgImportOldDatabase = R.string.msgImportOldDatabase;
        public static final int msgImportingDatabase = R.string.msgImportingDatabase;
        public static final int msgLedPreview = R.string.msgLedPreview;
        public static final int msgLiteRestrictionExceptionsList = R.string.msgLiteRestrictionExceptionsList;
        public static final int msgLiteRestrictionImportFromFile = R.string.msgLiteRestrictionImportFromFile;
        public static final int msgLiteRestrictionLists = R.string.msgLiteRestrictionLists;
        public static final int msgSetAppPassword = R.string.msgSetAppPassword;
        public static final int msgSetDialerCode = R.string.msgSetDialerCode;
        public static final int msgWorking = R.string.msgWorking;
        public static final int next = R.string.next;
        public static final int next_day = R.string.next_day;
        public static final int no = R.string.no;
        public static final int noRootMessagesDisabled = R.string.noRootMessagesDisabled;
        public static final int noRootNoInCallWidgets = R.string.noRootNoInCallWidgets;
        public static final int noRootPersistNotificationEnabled = R.string.noRootPersistNotificationEnabled;
        public static final int noRootProceedWithNoRoot = R.string.noRootProceedWithNoRoot;
        public static final int noRootRequestRoot = R.string.noRootRequestRoot;
        public static final int noRootRequestRootSummary = R.string.noRootRequestRootSummary;
        public static final int not_now = R.string.not_now;
        public static final int notif_call_count = R.string.notif_call_count;
        public static final int notif_call_entry_name = R.string.notif_call_entry_name;
        public static final int notif_call_entry_number = R.string.notif_call_entry_number;
        public static final int notif_call_name = R.string.notif_call_name;
        public static final int notif_call_when = R.string.notif_call_when;
        public static final int notif_calls_count_one = R.string.notif_calls_count_one;
        public static final int notif_conflict_apps_text = R.string.notif_conflict_apps_text;
        public static final int notif_conflict_apps_title = R.string.notif_conflict_apps_title;
        public static final int notif_last_event_one = R.string.notif_last_event_one;
        public static final int notif_last_event_other = R.string.notif_last_event_other;
        /**
         * notif_calls_count_one, notif_msg_count and notif_msg_count_one in this holder are plain
         * strings, while PluralRes holds R.plurals.notif_calls_count and
         * R.plurals.notif_msg_count. StringIds.notif_msg_count and PluralRes.notif_msg_count share
         * a name but belong to different resource types, so their ids differ. Each has to be
         * resolved with its own call: getString for the string and getQuantityString for the
         * plural.
         */
        public static final int notif_msg_count = R.string.notif_msg_count;
        public static final int notif_msg_count_one = R.string.notif_msg_count_one;
        public static final int notif_msg_name = R.string.notif_msg_name;
        public static final int notif_msg_when = R.string.notif_msg_when;
        public static final int notif_sms_entry_name = R.string.notif_sms_entry_name;
        public static final int notif_sms_entry_number = R.string.notif_sms_entry_number;
        public static final int notification_channel_events = R.string.notification_channel_events;
        public static final int notification_channel_events_desc = R.string.notification_channel_events_desc;
        public static final int notification_channel_persistent = R.string.notification_channel_persistent;
        public static final int notification_channel_persistent_desc = R.string.notification_channel_persistent_desc;
        public static final int number_restricted = R.string.number_restricted;
        public static final int number_unknown = R.string.number_unknown;
        public static final int offer_clear_success_msg = R.string.offer_clear_success_msg;
        public static final int offer_text = R.string.offer_text;
        public static final int offer_title = R.string.offer_title;
        public static final int ok = R.string.ok;
        public static final int pager_tab_contacts = R.string.pager_tab_contacts;
        public static final int pager_tab_settings = R.string.pager_tab_settings;
        public static final int persist_notif_no_root_text = R.string.persist_notif_no_root_text;
        public static final int persist_notif_no_root_title = R.string.persist_notif_no_root_title;
        public static final int persist_notif_text = R.string.persist_notif_text;
        public static final int picRingtone = R.string.picRingtone;
        public static final int pp_promo_dialog_message = R.string.pp_promo_dialog_message;
        public static final int pp_promo_dialog_title = R.string.pp_promo_dialog_title;
        public static final int predefined_list_name = R.string.predefined_list_name;
        /**
         * The pref* fields name string resources like any other entry here. Where calling code
         * needs the text as a preference key, it has to resolve the id with getString first.
         * SharedPreferences methods take a String key, so the int itself cannot be passed to them.
         */
        public static final int prefActiveListId = R.string.prefActiveListId;
        public static final int prefAppIconHidden = R.string.prefAppIconHidden;
        public static final int prefAppTheme = R.string.prefAppTheme;
        public static final int prefBlockingNotifyEnabled = R.string.prefBlockingNotifyEnabled;
        public static final int prefCompactWidgetStyle = R.string.prefCompactWidgetStyle;
        public static final int prefDaemonServiceEnabled = R.string.prefDaemonServiceEnabled;
        public static final int prefDefaultActiveListId = R.string.prefDefaultActiveListId;
        public static final int prefEventNotifyIconStyle = R.string.prefEventNotifyIconStyle;
        public static final int prefFullScreen = R.string.prefFullScreen;
        public static final int prefInCallLeftY = R.string.prefInCallLeftY;
        public static final int prefInCallMoveTogether = R.string.prefInCallMoveTogether;
        public static final int prefInCallRightY = R.string.prefInCallRightY;
        public static final int prefInCallWidgetDelay = R.string.prefInCallWidgetDelay;
        public static final int prefInCallWidgetEnabled = R.string.prefInCallWidgetEnabled;
        public static final int prefInCallWidgetQuickAddMethod = R.string.prefInCallWidgetQuickAddMethod;
        public static final int prefLanguage = R.string.prefLanguage;
        public static final int prefLogModeIndex = R.string.prefLogModeIndex;
        public static final int prefLogStyleIndex = R.string.prefLogStyleIndex;
        public static final int prefMmsAutoDownload = R.string.prefMmsAutoDownload;
        public static final int prefMmsAutoDownloadRoaming = R.string.prefMmsAutoDownloadRoaming;
        public static final int prefNotifIconsColorIndex = R.string.prefNotifIconsColorIndex;
        public static final int prefNotificationEnabled = R.string.prefNotificationEnabled;
        public static final int prefNotifyLedBlinkLen = R.string.prefNotifyLedBlinkLen;
        public static final int prefNotifyLedColor = R.string.prefNotifyLedColor;
        public static final int prefNotifyLedEnabled = R.string.prefNotifyLedEnabled;
        public static final int prefNotifyLedPauseLen = R.string.prefNotifyLedPauseLen;
        public static final int prefNotifySoundEnabled = R.string.prefNotifySoundEnabled;
        public static final int prefNotifySoundRingtone = R.string.prefNotifySoundRingtone;
        public static final int prefNotifyVibrationEnabled = R.string.prefNotifyVibrationEnabled;
        public static final int prefNotifyVibrationPattern = R.string.prefNotifyVibrationPattern;
        public static final int prefOfferNotifyEnabled = R.string.prefOfferNotifyEnabled;
        public static final int prefOfferNotifyIconStyle = R.string.prefOfferNotifyIconStyle;
        public static final int prefPasswordEnabled = R.string.prefPasswordEnabled;
        public static final int prefPasswordHash = R.string.prefPasswordHash;
        public static final int prefPasswordPatternHash = R.string.prefPasswordPatternHash;
        public static final int prefPasswordType = R.string.prefPasswordType;
        public static final int prefPersistIconStyle = R.string.prefPersistIconStyle;
        public static final int prefPersistNotifyEnabled = R.string.prefPersistNotifyEnabled;
        public static final int prefPersistOnServiceEnabled = R.string.prefPersistOnServiceEnabled;
        public static final int prefPersistPriorityIndex = R.string.prefPersistPriorityIndex;
        public static final int prefRootMode = R.string.prefRootMode;
        public static final int prefRootRequested = R.string.prefRootRequested;
        public static final int prefSchCustomListId = R.string.prefSchCustomListId;
        public static final int prefScheduleEndMode = R.string.prefScheduleEndMode;
        public static final int prefSchedulesEnabled = R.string.prefSchedulesEnabled;
        public static final int prefSecureActivityIndex = R.string.prefSecureActivityIndex;
        public static final int prefSessionLength = R.string.prefSessionLength;
        public static final int prefSessionsEnabled = R.string.prefSessionsEnabled;
        public static final int prefShouldRestorePersistent = R.string.prefShouldRestorePersistent;
        public static final int prefShowDaemonToast = R.string.prefShowDaemonToast;
        public static final int prefShowcaseInLogsShowed = R.string.prefShowcaseInLogsShowed;
        public static final int prefWidgetLogoEnabled = R.string.prefWidgetLogoEnabled;
        public static final int pref_close_on_screen_off = R.string.pref_close_on_screen_off;
        public static final int pref_in_call_widget_group_hint = R.string.pref_in_call_widget_group_hint;
        public static final int pref_offer_notify_group_hint = R.string.pref_offer_notify_group_hint;
        public static final int progressAddingNumbers = R.string.progressAddingNumbers;
        public static final int promptConfirmPattern = R.string.promptConfirmPattern;
        public static final int promptDefinePattern = R.string.promptDefinePattern;
        /**
         * rcb_app_name and app_name (in the lowercase string holder) are separate string resources
         * with separate ids, so editing the text of one leaves the other unchanged.
         */
        public static final int rcb_app_name = R.string.rcb_app_name;
        public static final int report = R.string.report;
        public static final int restart = R.string.restart;
        public static final int retry = R.string.retry;
        public static final int rootFailedInOreoText = R.string.rootFailedInOreoText;
        public static final int rootFailedInOreoTitle = R.string.rootFailedInOreoTitle;
        public static final int root_failed_restart = R.string.root_failed_restart;
        public static final int root_gained_restart = R.string.root_gained_restart;
        public static final int save_changes = R.string.save_changes;
        public static final int schedule_end_select_list = R.string.schedule_end_select_list;
        public static final int schedule_overlap_message = R.string.schedule_overlap_message;
        public static final int schedules_fragment_title = R.string.schedules_fragment_title;
        public static final int select_sched_list_title = R.string.select_sched_list_title;
        public static final int serviceStarted = R.string.serviceStarted;
        public static final int service_disabled = R.string.service_disabled;
        public static final int settings_fragment_title = R.string.settings_fragment_title;
        public static final int sms = R.string.sms;
        public static final int suffixMs = R.string.suffixMs;
        public static final int switch_list = R.string.switch_list;
        public static final int tabBehavior = R.string.tabBehavior;
        public static final int tabMain = R.string.tabMain;
        public static final int titleProgressWorking = R.string.titleProgressWorking;
        public static final int titleSetDialerCode = R.string.titleSetDialerCode;
        public static final int titleSetPassword = R.string.titleSetPassword;
        public static final int title_add_list = R.string.title_add_list;
        public static final int title_send_report = R.string.title_send_report;
        public static final int uninstallLite = R.string.uninstallLite;
        public static final int uninstallPro = R.string.uninstallPro;
        public static final int validateCodeEmpty = R.string.validateCodeEmpty;
        public static final int validateDialerCodeNotMatch = R.string.validateDialerCodeNotMatch;
        public static final int validateIncorrectPassword = R.string.validateIncorrectPassword;
        public static final int validatePasswordEmpty = R.string.validatePasswordEmpty;
        public static final int validatePasswordsNotMatch = R.string.validatePasswordsNotMatch;
        public static final int white_list = R.string.white_list;
        public static final int widgetBuy = R.string.widgetBuy;
        public static final int widgetFennevio = R.string.widgetFennevio;
        public static final int widgetRate = R.string.widgetRate;
        public static final int wizardPageDaemonDetectFailed = R.string.wizardPageDaemonDetectFailed;
        public static final int wizardPageRootFailedText = R.string.wizardPageRootFailedText;
        public static final int wizardPageRootFailedTitle = R.string.wizardPageRootFailedTitle;
        public static final int wizardPageRootGainedText = R.string.wizardPageRootGainedText;
        public static final int wizardPageRootGainedTitle = R.string.wizardPageRootGainedTitle;
        public static final int wizardPageRootServiceFailedSeLinuxWarning = R.string.wizardPageRootServiceFailedSeLinuxWarning;
        public static final int wizardPageRootServiceFailedText = R.string.wizardPageRootServiceFailedText;
        public static final int wizardPageRootServiceTestingTitle = R.string.wizardPageRootServiceTestingTitle;
        public static final int wizardPageRootTestingText = R.string.wizardPageRootTestingText;
        public static final int wizardPageRootTestingTitle = R.string.wizardPageRootTestingTitle;
        public static final int wizardPageWelcomeText = R.string.wizardPageWelcomeText;
        public static final int wizardPageWelcomeTitle = R.string.wizardPageWelcomeTitle;
        public static final int wizardRunningDetectionSubTitle = R.string.wizardRunningDetectionSubTitle;
        public static final int yes = R.string.yes;
    }

    /**
     * Holds a single string id that is also reachable as StringIds.error_not_empty. Both read
     * R.string.error_not_empty, so a value taken from either compares equal to the other.
     */
    public static final class StringRes {
        public static final int error_not_empty = R.string.error_not_empty;
    }

    /**
     * Lowercase holder named like R's own nested class, so an expression written as R.string.x
     * reads the same value when pointed at AppResources.string.x. Several names overlap with
     * StringIds. app_name, back, preview, more_then_1000, message_failed_obtain_permissions and
     * the widget_* and wizard_* entries appear in no other holder here. A new string is reachable
     * only through the holder it is added to.
     */
    public static final class string {
        public static final int add = R.string.add;
        public static final int app_name = R.string.app_name;
        public static final int back = R.string.back;
        public static final int cancel = R.string.cancel;
        public static final int dialog_change_list = R.string.dialog_change_list;
        public static final int dialog_no = R.string.dialog_no;
        public static final int dialog_ok = R.string.dialog_ok;
        public static final int dialog_uncheck_scheduling = R.string.dialog_uncheck_scheduling;
        public static final int dialog_yes = R.string.dialog_yes;
        public static final int exit = R.string.exit;
        public static final int message_failed_obtain_permissions = R.string.message_failed_obtain_permissions;
        public static final int more_then_1000 = R.string.more_then_1000;
        public static final int msgConfirmExit = R.string.msgConfirmExit;
        public static final int next = R.string.next;
        public static final int no = R.string.no;
        public static final int persist_notif_no_root_title = R.string.persist_notif_no_root_title;
        public static final int preview = R.string.preview;
        public static final int rcb_app_name = R.string.rcb_app_name;
        public static final int retry = R.string.retry;
        public static final int service_disabled = R.string.service_disabled;
        public static final int widget_dlg_item_disabled = R.string.widget_dlg_item_disabled;
        public static final int widget_dlg_item_enabled = R.string.widget_dlg_item_enabled;
        public static final int widget_event_counts = R.string.widget_event_counts;
        public static final int wizard_faqpage_scroll = R.string.wizard_faqpage_scroll;
        public static final int wizard_finish = R.string.wizard_finish;
        public static final int yes = R.string.yes;
    }

    /**
     * View and menu-item ids. A view id is passed to findViewById on an inflated root, which
     * returns null when no view with that id is in the hierarchy, for example after inflating a
     * layout that does not contain it. button, content, text and title are also in the lowercase
     * id holder and read the same R.id values.
     */
    public static final class IdRes {
        public static final int btnAdd = R.id.btnAdd;
        public static final int btnCancel = R.id.btnCancel;
        public static final int btn_next = R.id.btn_next;
        public static final int button = R.id.button;
        public static final int buttonOk = R.id.buttonOk;
        public static final int bypassDetection = R.id.bypassDetection;
        public static final int chV = R.id.chV;
        public static final int checkers = R.id.checkers;
        /**
         * This is the app's own R.id.content, a different value from the platform's
         * android.R.id.content. Looking it up therefore does not return the window's content
         * frame, only a view that carries this app id.
         */
        public static final int content = R.id.content;
        public static final int description = R.id.description;
        public static final int editPassword = R.id.editPassword;
        public static final int fragment = R.id.fragment;
        public static final int ivTypeCall = R.id.ivTypeCall;
        public static final int ivTypeMsg = R.id.ivTypeMsg;
        public static final int llMainFragment = R.id.llMainFragment;
        public static final int llRadioBlack = R.id.llRadioBlack;
        public static final int llRadioWhite = R.id.llRadioWhite;
        public static final int mainSpinnerLayout = R.id.mainSpinnerLayout;
        public static final int mainViewLayout = R.id.mainViewLayout;
        /**
         * The menu_* entries are ids of items declared in menu resources such as those in MenuRes.
         * Renaming an item's id in the menu XML removes the R field, so this line and the matching
         * comparison stop compiling together, instead of failing silently at runtime.
         */
        public static final int menu_add = R.id.menu_add;
        public static final int menu_cancel = R.id.menu_cancel;
        public static final int menu_copy = R.id.menu_copy;
        public static final int menu_create_contact = R.id.menu_create_contact;
        public static final int menu_delete = R.id.menu_delete;
        public static final int menu_frame = R.id.menu_frame;
        public static final int menu_import_contact = R.id.menu_import_contact;
        public static final int menu_import_from_csv = R.id.menu_import_from_csv;
        public static final int menu_import_from_file = R.id.menu_import_from_file;
        public static final int menu_search = R.id.menu_search;
        public static final int menu_select_all = R.id.menu_select_all;
        public static final int menu_sort = R.id.menu_sort;
        public static final int pagerHeader = R.id.pagerHeader;
        public static final int prefAppIcon = R.id.prefAppIcon;
        /**
         * IdRes.prefAppTheme is a view id (R.id) while StringIds.prefAppTheme is a string id
         * (R.string). They share a name but hold different values, so one cannot stand in for the
         * other. The same holds for prefCompactWidgetStyle, prefEventNotifyIconStyle,
         * prefFullScreen, prefInCallWidgetDelay, prefInCallWidgetEnabled,
         * prefOfferNotifyIconStyle, prefPersistIconStyle and prefSessionLength, which appear in
         * both holders.
         */
        public static final int prefAppTheme = R.id.prefAppTheme;
        public static final int prefCallHandling = R.id.prefCallHandling;
        public static final int prefCloseOnScreenOff = R.id.prefCloseOnScreenOff;
        public static final int prefCompactWidgetStyle = R.id.prefCompactWidgetStyle;
        public static final int prefEnableHints = R.id.prefEnableHints;
        public static final int prefEnableSch = R.id.prefEnableSch;
        public static final int prefEnableServ = R.id.prefEnableServ;
        public static final int prefEventNotifyIconStyle = R.id.prefEventNotifyIconStyle;
        public static final int prefFullScreen = R.id.prefFullScreen;
        public static final int prefHideAppIcon = R.id.prefHideAppIcon;
        public static final int prefIgnoreExceptions = R.id.prefIgnoreExceptions;
        public static final int prefInCallWidgetDelay = R.id.prefInCallWidgetDelay;
        public static final int prefInCallWidgetEnabled = R.id.prefInCallWidgetEnabled;
        public static final int prefListName = R.id.prefListName;
        public static final int prefLogMode = R.id.prefLogMode;
        public static final int prefLogStyle = R.id.prefLogStyle;
        public static final int prefLogging = R.id.prefLogging;
        public static final int prefMessageContentHandling = R.id.prefMessageContentHandling;
        public static final int prefMessageContentHandlingText = R.id.prefMessageContentHandlingText;
        public static final int prefMessageHandling = R.id.prefMessageHandling;
        public static final int prefNotifIconsColor = R.id.prefNotifIconsColor;
        public static final int prefNotifications = R.id.prefNotifications;
        public static final int prefNotifyCallsLed = R.id.prefNotifyCallsLed;
        public static final int prefNotifyCallsLedBlinkLen = R.id.prefNotifyCallsLedBlinkLen;
        public static final int prefNotifyCallsLedColor = R.id.prefNotifyCallsLedColor;
        public static final int prefNotifyCallsLedPauseLen = R.id.prefNotifyCallsLedPauseLen;
        public static final int prefNotifyCallsSound = R.id.prefNotifyCallsSound;
        public static final int prefNotifyCallsVibration = R.id.prefNotifyCallsVibration;
        public static final int prefNotifyCallsVibrationPattern = R.id.prefNotifyCallsVibrationPattern;
        public static final int prefOfferNotify = R.id.prefOfferNotify;
        public static final int prefOfferNotifyIconStyle = R.id.prefOfferNotifyIconStyle;
        public static final int prefPersistIconStyle = R.id.prefPersistIconStyle;
        public static final int prefPersistNotif = R.id.prefPersistNotif;
        public static final int prefPersistOnService = R.id.prefPersistOnService;
        public static final int prefPersistPriority = R.id.prefPersistPriority;
        public static final int prefSecurityPassword = R.id.prefSecurityPassword;
        public static final int prefSessionLength = R.id.prefSessionLength;
        public static final int prefSessionLengthEnabled = R.id.prefSessionLengthEnabled;
        public static final int prefSuppressNotif = R.id.prefSuppressNotif;
        public static final int prefWidgetLogo = R.id.prefWidgetLogo;
        public static final int rbBlack = R.id.rbBlack;
        public static final int rbWhite = R.id.rbWhite;
        public static final int rootTestProgress = R.id.rootTestProgress;
        public static final int rootTestProgressStatus = R.id.rootTestProgressStatus;
        public static final int startIndicator = R.id.startIndicator;
        public static final int startTimeH = R.id.startTimeH;
        public static final int startTimeM = R.id.startTimeM;
        public static final int stopIndicator = R.id.stopIndicator;
        public static final int stopTimeH = R.id.stopTimeH;
        public static final int stopTimeM = R.id.stopTimeM;
        public static final int subText = R.id.subText;
        public static final int test_number = R.id.test_number;
        public static final int text = R.id.text;
        public static final int timeH = R.id.timeH;
        public static final int timeIndicator = R.id.timeIndicator;
        public static final int timeM = R.id.timeM;
        public static final int title = R.id.title;
        public static final int title_frame = R.id.title_frame;
        public static final int title_image = R.id.title_image;
        public static final int tooltip_expanded_frame = R.id.tooltip_expanded_frame;
        public static final int tv = R.id.tv;
        public static final int tvName = R.id.tvName;
        public static final int tvNew = R.id.tvNew;
        public static final int tvNumber = R.id.tvNumber;
        public static final int tvTime = R.id.tvTime;
        public static final int tv_expand = R.id.tv_expand;
        public static final int viewPager = R.id.viewPager;
    }

    /**
     * Second view-id holder, named like R.id. Only button, content, text and title overlap with
     * IdRes. The remaining entries, such as the wizard* and *WidBtn ids, are reachable only
     * through this holder.
     */
    public static final class id {
        public static final int button = R.id.button;
        /**
         * Same value as IdRes.content, and likewise distinct from android.R.id.content.
         */
        public static final int content = R.id.content;
        public static final int editTagText = R.id.editTagText;
        public static final int empty_view = R.id.empty_view;
        public static final int header = R.id.header;
        public static final int list = R.id.list;
        public static final int logo = R.id.logo;
        public static final int logsWidBtn = R.id.logsWidBtn;
        public static final int scheduleWidBtn = R.id.scheduleWidBtn;
        public static final int serviceWidBtn = R.id.serviceWidBtn;
        public static final int tagEditView = R.id.tagEditView;
        public static final int text = R.id.text;
        public static final int title = R.id.title;
        public static final int tvActiveList = R.id.tvActiveList;
        public static final int tvEventCount = R.id.tvEventCount;
        public static final int webview = R.id.webview;
        public static final int widget = R.id.widget;
        public static final int wizardButtonBack = R.id.wizardButtonBack;
        public static final int wizardButtonNext = R.id.wizardButtonNext;
        public static final int wizardButtonStatusText = R.id.wizardButtonStatusText;
        public static final int wizardProgressBar = R.id.wizardProgressBar;
        public static final int wizardViewPager = R.id.wizardViewPager;
    }

    /**
     * Layout ids for LayoutInflater.inflate(id, parent, attachToRoot) or setContentView(id).
     * Passing a parent with attachToRoot false lets the root's layout params from the XML be
     * applied without adding the view to that parent, which matters for rows inflated inside
     * adapters. wizard_simple_text_content is reachable both here and from the lowercase layout
     * holder, with one value.
     */
    public static final class LayoutRes {
        public static final int base_entry_list_item = R.layout.base_entry_list_item;
        public static final int check_layout = R.layout.check_layout;
        public static final int contacts_list_footer = R.layout.contacts_list_footer;
        public static final int contacts_list_overlay_header = R.layout.contacts_list_overlay_header;
        public static final int contacts_list_section_header = R.layout.contacts_list_section_header;
        public static final int entry_list_item = R.layout.entry_list_item;
        public static final int in_call_widget_root_ignore = R.layout.in_call_widget_root_ignore;
        public static final int in_call_widget_root_reject = R.layout.in_call_widget_root_reject;
        public static final int menu_frame = R.layout.menu_frame;
        public static final int pager_editor_activity_double = R.layout.pager_editor_activity_double;
        public static final int pager_editor_activity_multi = R.layout.pager_editor_activity_multi;
        public static final int pager_editor_activity_single = R.layout.pager_editor_activity_single;
        public static final int remote_item_loading = R.layout.remote_item_loading;
        public static final int remote_log_entry_item = R.layout.remote_log_entry_item;
        public static final int round_spinner_layout = R.layout.round_spinner_layout;
        public static final int secure_view = R.layout.secure_view;
        public static final int specific_log_entry_call = R.layout.specific_log_entry_call;
        public static final int specific_log_entry_mms = R.layout.specific_log_entry_mms;
        public static final int specific_log_entry_sms = R.layout.specific_log_entry_sms;
        public static final int tooltip_layout = R.layout.tooltip_layout;
        public static final int wizard_root_page_item = R.layout.wizard_root_page_item;
        public static final int wizard_simple_text_content = R.layout.wizard_simple_text_content;
    }

    /**
     * Layouts named like R.layout. Only wizard_simple_text_content overlaps with LayoutRes. Which
     * lookups in IdRes or id succeed after inflating one of these depends on the views that layout
     * declares.
     */
    public static final class layout {
        public static final int extended_widget_layout = R.layout.extended_widget_layout;
        public static final int preference_tag_dialog = R.layout.preference_tag_dialog;
        public static final int standard_widget_layout = R.layout.standard_widget_layout;
        public static final int widget_demo_item = R.layout.widget_demo_item;
        public static final int wizard_pager_main = R.layout.wizard_pager_main;
        public static final int wizard_simple_text_content = R.layout.wizard_simple_text_content;
        public static final int wizard_webview_content = R.layout.wizard_webview_content;
    }

    /**
     * Array resources. Read them with getStringArray for string arrays, or with obtainTypedArray
     * when the items are other resources; a TypedArray obtained that way has to be recycled after
     * use. Items keep their XML order, so index 0 is the first item declared. call_handling and
     * last_tip are also in ArrayRes with the same values.
     */
    public static final class ArrayIds {
        /**
         * call_handling and call_handling_desc are separate arrays with their own item counts. If
         * code reads both at one index, the two must keep matching order and length: reading index
         * 3 from an array of three items throws ArrayIndexOutOfBoundsException.
         */
        public static final int call_handling = R.array.call_handling;
        public static final int call_handling_desc = R.array.call_handling_desc;
        public static final int contacts_browser_tooltips = R.array.contacts_browser_tooltips;
        public static final int importFragmentsTitles = R.array.importFragmentsTitles;
        public static final int last_tip = R.array.last_tip;
    }

    /**
     * Second array holder with its own entries (the *_tooltips arrays, message_handling,
     * main_items). call_handling and last_tip match ArrayIds, and main_items matches the lowercase
     * array holder.
     */
    public static final class ArrayRes {
        public static final int call_handling = R.array.call_handling;
        public static final int contacts_tooltips = R.array.contacts_tooltips;
        public static final int exceptions_tooltips = R.array.exceptions_tooltips;
        public static final int last_tip = R.array.last_tip;
        public static final int lists_tooltips = R.array.lists_tooltips;
        public static final int logs_tooltips = R.array.logs_tooltips;
        public static final int main_items = R.array.main_items;
        public static final int message_handling = R.array.message_handling;
    }

    /**
     * Holds only lang_codes. getStringArray returns its entries in declared order, and an index at
     * or past the array's length throws ArrayIndexOutOfBoundsException.
     */
    public static final class ArrayResources {
        public static final int lang_codes = R.array.lang_codes;
    }

    /**
     * Named like R.array. main_items here is the same value as ArrayRes.main_items.
     */
    public static final class array {
        public static final int main_items = R.array.main_items;
    }

    /**
     * Color resource ids. An id is not a color value: it has to be turned into an ARGB int with
     * ContextCompat.getColor or Resources.getColor before calls such as setTextColor or
     * setBackgroundColor, which take the color itself. Passing the id there raises no error and
     * paints an unrelated color. A color resource defined as a selector needs getColorStateList
     * instead.
     */
    public static final class ColorResources {
        public static final int actionbar = R.color.actionbar;
        public static final int black = R.color.black;
        public static final int defNotifyLedColor = R.color.defNotifyLedColor;
        public static final int ics_swatch_red_dark = R.color.ics_swatch_red_dark;
        public static final int schedule_day_sel = R.color.schedule_day_sel;
        public static final int schedule_day_unsel = R.color.schedule_day_unsel;
        public static final int silver = R.color.silver;
        public static final int white = R.color.white;
        public static final int widget_bg = R.color.widget_bg;
        public static final int widget_bg_dark = R.color.widget_bg_dark;
    }

    /**
     * One color id, resolved the same way as the ColorResources entries.
     */
    public static final class ColorIds {
        public static final int ics_swatch_blue_dark = R.color.ics_swatch_blue_dark;
    }

    /**
     * Named like R.color. gray, holo_green_light and holo_red_dark are entries in the app's
     * R.color, which hold different ids from the platform's android.R.color fields even where the
     * names match.
     */
    public static final class color {
        public static final int gray = R.color.gray;
        public static final int holo_green_light = R.color.holo_green_light;
        public static final int holo_red_dark = R.color.holo_red_dark;
    }

    /**
     * Drawable ids for calls such as setImageResource, ContextCompat.getDrawable or a
     * notification's small icon. Ids are assigned when resources are built and may change from one
     * build to the next. A value read here should therefore not be stored in preferences or a
     * database and read back after an update.
     */
    public static final class DrawableRes {
        public static final int btn_ab_select_done = R.drawable.btn_ab_select_done;
        public static final int ic_action_bar_logo = R.drawable.ic_action_bar_logo;
        public static final int ic_action_bar_logo_text = R.drawable.ic_action_bar_logo_text;
        public static final int ic_action_communication_call = R.drawable.ic_action_communication_call;
        public static final int ic_action_communication_textsms = R.drawable.ic_action_communication_textsms;
        public static final int ic_action_content_add = R.drawable.ic_action_content_add;
        public static final int ic_action_navigation_accept_holo_dark = R.drawable.ic_action_navigation_accept_holo_dark;
        public static final int ic_action_sort_alphabet_holo_dark = R.drawable.ic_action_sort_alphabet_holo_dark;
        public static final int ic_action_sort_time_holo_dark = R.drawable.ic_action_sort_time_holo_dark;
        public static final int ic_notify_alert_black = R.drawable.ic_notify_alert_black;
        public static final int ic_notify_alert_gray = R.drawable.ic_notify_alert_gray;
        public static final int ic_notify_alert_white = R.drawable.ic_notify_alert_white;
        public static final int ic_notify_call_black = R.drawable.ic_notify_call_black;
        public static final int ic_notify_call_black_2 = R.drawable.ic_notify_call_black_2;
        public static final int ic_notify_call_gray = R.drawable.ic_notify_call_gray;
        public static final int ic_notify_call_gray_2 = R.drawable.ic_notify_call_gray_2;
        public static final int ic_notify_call_white = R.drawable.ic_notify_call_white;
        public static final int ic_notify_call_white_2 = R.drawable.ic_notify_call_white_2;
        public static final int ic_notify_main_black = R.drawable.ic_notify_main_black;
        public static final int ic_notify_main_black_invert = R.drawable.ic_notify_main_black_invert;
        public static final int ic_notify_main_gray = R.drawable.ic_notify_main_gray;
        public static final int ic_notify_main_gray_invert = R.drawable.ic_notify_main_gray_invert;
        public static final int ic_notify_main_white = R.drawable.ic_notify_main_white;
        public static final int ic_notify_main_white_invert = R.drawable.ic_notify_main_white_invert;
        public static final int ic_notify_msg_black = R.drawable.ic_notify_msg_black;
        public static final int ic_notify_msg_black_2 = R.drawable.ic_notify_msg_black_2;
        public static final int ic_notify_msg_gray = R.drawable.ic_notify_msg_gray;
        public static final int ic_notify_msg_gray_2 = R.drawable.ic_notify_msg_gray_2;
        public static final int ic_notify_msg_white = R.drawable.ic_notify_msg_white;
        public static final int ic_notify_msg_white_2 = R.drawable.ic_notify_msg_white_2;
        public static final int ic_notify_offer_black = R.drawable.ic_notify_offer_black;
        public static final int ic_notify_offer_black_2 = R.drawable.ic_notify_offer_black_2;
        public static final int ic_notify_offer_gray = R.drawable.ic_notify_offer_gray;
        public static final int ic_notify_offer_gray_2 = R.drawable.ic_notify_offer_gray_2;
        public static final int ic_notify_offer_white = R.drawable.ic_notify_offer_white;
        public static final int ic_notify_offer_white_2 = R.drawable.ic_notify_offer_white_2;
        public static final int ic_sim_slot_1 = R.drawable.ic_sim_slot_1;
        public static final int ic_sim_slot_2 = R.drawable.ic_sim_slot_2;
        public static final int ic_sim_slot_3 = R.drawable.ic_sim_slot_3;
        public static final int ic_sim_slot_4 = R.drawable.ic_sim_slot_4;
    }

    /**
     * Menu resources for MenuInflater.inflate(id, menu). Inflating adds the resource's items to
     * the given menu without removing existing ones, so inflating into the same menu twice without
     * clearing it duplicates every item. Pairs such as contacts and contacts_multi_select, or
     * lists and lists_multi_select, are separate menus with separate ids.
     */
    public static final class MenuRes {
        public static final int contacts = R.menu.contacts;
        public static final int contacts_multi_select = R.menu.contacts_multi_select;
        public static final int empty_menu = R.menu.empty_menu;
        public static final int lists = R.menu.lists;
        public static final int lists_multi_select = R.menu.lists_multi_select;
        public static final int schedule = R.menu.schedule;
        public static final int schedule_multi_select = R.menu.schedule_multi_select;
        public static final int specific_log_menu = R.menu.specific_log_menu;
    }

    /**
     * Despite the holder name, contacts_browser is a menu resource (R.menu). It is inflated with
     * MenuInflater like the MenuRes entries, not matched against an item id.
     */
    public static final class MenuIds {
        public static final int contacts_browser = R.menu.contacts_browser;
    }

    /**
     * Plurals ids for Resources.getQuantityString(id, quantity, formatArgs). The quantity only
     * selects the grammatical form, and the format arguments fill in the text, so the count is
     * normally passed twice. Under English rules a quantity of 1 selects the "one" form, while 0
     * or 5 select "other".
     */
    public static final class PluralRes {
        public static final int notif_calls_count = R.plurals.notif_calls_count;
        public static final int notif_msg_count = R.plurals.notif_msg_count;
    }

    /**
     * Dimension ids. getDimensionPixelSize scales by screen density and rounds to whole pixels,
     * getDimensionPixelOffset truncates, and getDimension returns the float. For example, a
     * dimension declared as 16dp gives 32 from getDimensionPixelSize at density 2.0 and 24 at
     * density 1.5.
     */
    public static final class DimenRes {
        public static final int main_menu_item_padding = R.dimen.main_menu_item_padding;
        public static final int main_menu_offset = R.dimen.main_menu_offset;
        public static final int main_menu_shadow_width = R.dimen.main_menu_shadow_width;
        public static final int main_menu_width = R.dimen.main_menu_width;
    }

    /**
     * Boolean resources read with Resources.getBoolean(id). A resource value can vary by
     * configuration qualifiers, so the result is the one for the device configuration in effect at
     * the time of the call.
     */
    public static final class BoolResources {
        public static final int defBlockingNotifyEnabled = R.bool.defBlockingNotifyEnabled;
        public static final int defDaemonServiceEnabled = R.bool.defDaemonServiceEnabled;
        /**
         * defFalse and defTrue are ids, not booleans; the value comes only from getBoolean and is
         * whatever the resource file declares under that name.
         */
        public static final int defFalse = R.bool.defFalse;
        public static final int defInCallMoveTogether = R.bool.defInCallMoveTogether;
        public static final int defInCallWidgetEnabled = R.bool.defInCallWidgetEnabled;
        public static final int defNotificationEnabled = R.bool.defNotificationEnabled;
        public static final int defNotifyLedEnabled = R.bool.defNotifyLedEnabled;
        public static final int defNotifySoundEnabled = R.bool.defNotifySoundEnabled;
        public static final int defNotifyVibrationEnabled = R.bool.defNotifyVibrationEnabled;
        public static final int defOfferNotifyEnabled = R.bool.defOfferNotifyEnabled;
        public static final int defPersistNotifyEnabled = R.bool.defPersistNotifyEnabled;
        public static final int defSchedulesEnabled = R.bool.defSchedulesEnabled;
        public static final int defTrue = R.bool.defTrue;
        public static final int defWidgetLogoEnabled = R.bool.defWidgetLogoEnabled;
        public static final int def_show_tooltips = R.bool.def_show_tooltips;
        public static final int on_ics = R.bool.on_ics;
    }

    /**
     * Integer resources read with Resources.getInteger(id). Many def* names here sit beside a
     * pref* string id of similar name in StringIds, for example defAppTheme and prefAppTheme.
     * Nothing in this class links such a pair, so any caller that combines them has to pick both
     * fields itself.
     */
    public static final class IntResources {
        public static final int defActiveListId = R.integer.defActiveListId;
        public static final int defAppTheme = R.integer.defAppTheme;
        public static final int defCompactWidgetStyle = R.integer.defCompactWidgetStyle;
        public static final int defContactsSortOrder = R.integer.defContactsSortOrder;
        public static final int defEventNotifyIconStyle = R.integer.defEventNotifyIconStyle;
        public static final int defInCallWidgetDelay = R.integer.defInCallWidgetDelay;
        public static final int defInCallWidgetY = R.integer.defInCallWidgetY;
        public static final int defLogModeIndex = R.integer.defLogModeIndex;
        public static final int defLogStyleIndex = R.integer.defLogStyleIndex;
        public static final int defNotifIconColorIndex = R.integer.defNotifIconColorIndex;
        public static final int defNotifyLedBlinkLen = R.integer.defNotifyLedBlinkLen;
        public static final int defNotifyLedPauseLen = R.integer.defNotifyLedPauseLen;
        public static final int defOfferNotifyIconStyle = R.integer.defOfferNotifyIconStyle;
        public static final int defPasswordType = R.integer.defPasswordType;
        public static final int defPersistIconStyle = R.integer.defPersistIconStyle;
        public static final int defPersistPriorityIndex = R.integer.defPersistPriorityIndex;
        public static final int defScheduleEndMode = R.integer.defScheduleEndMode;
        public static final int defSessionLength = R.integer.defSessionLength;
        /**
         * The field holds the resource id of defZero, and a real resource id is never 0, so it
         * cannot be used as the number itself; getInteger returns the declared value.
         */
        public static final int defZero = R.integer.defZero;
    }

    /**
     * Theme and style ids. setTheme affects only views inflated after the call, so in an activity
     * it has to run before setContentView. A dialog theme is given to the dialog's constructor or
     * to a ContextThemeWrapper. The plain and Dark variants are separate styles with separate ids,
     * so switching between them means choosing the other field.
     */
    public static final class StyleResources {
        public static final int Theme_RCB = R.style.Theme_RCB;
        public static final int Theme_RCB_Dark = R.style.Theme_RCB_Dark;
        public static final int Theme_RCB_Secure = R.style.Theme_RCB_Secure;
        public static final int Theme_RCB_Secure_Dark = R.style.Theme_RCB_Secure_Dark;
        public static final int Theme_RCB_WidgetDialog_Dark = R.style.Theme_RCB_WidgetDialog_Dark;
        public static final int Theme_RCB_WidgetDialog_Light = R.style.Theme_RCB_WidgetDialog_Light;
        public static final int Tiny_Ui_Theme_Dialog_Black = R.style.Tiny_Ui_Theme_Dialog_Black;
        public static final int Tiny_Ui_Theme_Dialog_Light = R.style.Tiny_Ui_Theme_Dialog_Light;
    }

    /**
     * Theme attribute ids. These name a slot in a theme, not a value. Theme.resolveAttribute(id,
     * typedValue, true) or obtainStyledAttributes returns what the current theme sets for that
     * slot, so the same attribute can give different results under different themes.
     * resolveAttribute returns false when the theme does not define it.
     */
    public static final class AttrIds {
        public static final int defaultBackgroundPressed = R.attr.defaultBackgroundPressed;
        public static final int tileBackgroundSelector = R.attr.tileBackgroundSelector;
    }

    /**
     * actionBarStyle here is the entry in the app's R.attr, a separate id from the platform's
     * android.R.attr.actionBarStyle. It resolves only against themes that set this attribute.
     */
    public static final class AttrRes {
        public static final int actionBarStyle = R.attr.actionBarStyle;
        public static final int mainMenuSelectTextColor = R.attr.mainMenuSelectTextColor;
        public static final int mainMenuTextColor = R.attr.mainMenuTextColor;
    }

    /**
     * View animation ids for AnimationUtils.loadAnimation or overridePendingTransition(enterAnim,
     * exitAnim). In overridePendingTransition the first argument animates the incoming activity
     * and the second the outgoing one. It takes effect when called right after startActivity or
     * finish.
     */
    public static final class AnimRes {
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
    }

    /**
     * Raw resource ids for Resources.openRawResource, which returns an InputStream over the file's
     * packaged bytes. The caller owns the stream and has to close it. The bytes carry no declared
     * charset, so text read from them needs an explicit one when decoding.
     */
    public static final class raw {
        public static final int head_appendix = R.raw.head_appendix;
        public static final int help_not_found = R.raw.help_not_found;
    }
}
