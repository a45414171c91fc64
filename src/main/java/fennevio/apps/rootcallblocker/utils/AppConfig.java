/*
 * Holds the app's settings as static methods over one shared-preferences store named "rcb2", all
 * going through a single AppConfig instance created when the class loads. Most getters read a key
 * from AppResources with a default from AppResources. Many setters then pass the change on by
 * updating widgets, posting EventBus events, or starting the phone service with a
 * notification-update or config-changed action. Some values are derived rather than stored: the
 * active and default list ids fall back to the first usable list, the ringtone and vibration
 * pattern fall back to built-in defaults, and the SIM answer is cached until reload. Password,
 * launcher-icon and license helpers sit alongside, and the entry-restriction checks combine list
 * sizes with the license state.
 */
package fennevio.apps.rootcallblocker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.appwidget.WidgetHelper;
import fennevio.apps.rootcallblocker.ui.base.SecureLauncherActivity;
import fennevio.apps.rootcallblocker.ui.fragments.SchedulesFragment;
import fennevio.apps.rootcallblocker.ui.widgets.CompactWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.ExtWidgetProvider;
import fennevio.apps.rootcallblocker.ui.widgets.RCBWidgetProvider;
import fennevio.apps.rootcallblocker.utils.backup.BackupDeployer;
import fennevio.apps.rootcallblocker.utils.backup.DriveBackupAgent;
import fennevio.apps.rootcallblocker.utils.backup.DropboxDeployer;
import fennevio.apps.rootcallblocker.utils.backup.FileBackupAgent;
import fennevio.apps.rootcallblocker.utils.backup.NullDeployer;
import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;
import fennevio.apps.rootcallblocker.utils.backup2.DatabaseEntity;
import fennevio.apps.rootcallblocker.utils.backup2.MmsSmsBackup;
import fennevio.apps.rootcallblocker.utils.backup2.PartsBackup;
import fennevio.apps.rootcallblocker.utils.backup2.SettingsBackup;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.app.ActivityTracker;
import tiny.lib.misc.app.LibActivity;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.BaseConfig;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.ReflectionUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;
import tiny.lib.misc.vibration.VibrationPattern;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;
import tiny.lib.phone.utils.process.ProcessManager;

/**
 * Every public member is static and reads or writes through the one instance, using BaseConfig's
 * typed getters and putters. Those are called with a key id from AppResources.StringIds and mostly
 * a default id from AppResources.
 */
public class AppConfig extends BaseConfig {
    /**
     * Cached answer of hasMultipleSims. Null means the SIM count has not been asked yet, and
     * reload sets it back to null.
     */
    private static Boolean multiSim;
    /**
     * Set once in the static initializer from the app's BuildConfig.DEBUG, or false when that
     * lookup fails.
     */
    public static boolean debug;
    /**
     * When set, Entry.onLoaded fills in rawNumber and minMatch of number rows stored without them.
     */
    public static boolean repairEntries;
    /**
     * Built lazily and only once by getRemoteBackupTypes, so every caller afterwards gets the same
     * list object.
     */
    private static ArrayList<BackupEntity> backupTypes;
    /**
     * The one instance that every static accessor uses.
     */
    private static AppConfig instance;

    static {
        // The instance is built from AppContext.context when the class loads, so that context must
        // already be set before any AppConfig member is first touched.
        AppConfig.instance = new AppConfig(AppContext.context);
        try {
            // Reads the static DEBUG field of the BuildConfig class in the app's package by
            // reflection. A missing class or field, or any other exception, leaves debug false.
            AppConfig.debug = ReflectionUtils.loadClass(AppContext.context.getPackageName(), "BuildConfig").getField("DEBUG").getBoolean(null);
        } catch (Exception e) {
            Logger.debug("Config", "static initializer() debug: false");
            AppConfig.debug = false;
        }
    }

    /**
     * Root mode defaults to true. hasMultipleSims and the launcher force-stop in
     * setSecureActivityIndex both depend on it.
     */
    public static boolean isRootMode() {
        return instance.getBoolean(AppResources.StringIds.prefRootMode, AppResources.BoolResources.defTrue);
    }

    protected AppConfig(Context context) {
        super(context);
    }

    public static int getLogModeIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefLogModeIndex, AppResources.IntResources.defLogModeIndex);
    }

    public static void setLogModeIndex(int index) {
        AppConfig.instance.putInt(AppResources.StringIds.prefLogModeIndex, index);
        // Posting LogsFragment.VIEW_CHANGED after the write lets listeners redraw with the new
        // mode; setLogStyleIndex does the same for the style.
        EventBus.post("LogsFragment.VIEW_CHANGED");
    }

    public static int getLogStyleIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefLogStyleIndex, AppResources.IntResources.defLogStyleIndex);
    }

    public static void setLogStyleIndex(int index) {
        AppConfig.instance.putInt(AppResources.StringIds.prefLogStyleIndex, index);
        EventBus.post("LogsFragment.VIEW_CHANGED");
    }

    public static boolean isFullScreen() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefFullScreen, AppResources.BoolResources.defFalse);
    }

    public static void setFullScreen(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefFullScreen, enabled);
    }

    public static boolean isWidgetLogoEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefWidgetLogoEnabled, AppResources.BoolResources.defWidgetLogoEnabled);
    }

    public static void setWidgetLogoEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefWidgetLogoEnabled, enabled);
        // Widgets are redrawn right after the write so the logo setting shows at once.
        RCBWidgetProvider.updateWidgets();
    }

    /**
     * Works as a one-time switch. While the stored master flag is false, the blocking, persistent
     * and offer notifications are all turned off and the flag is then set to true, so every later
     * call changes nothing. The result is always true. Turning persistent off here also starts the
     * notification-update service action.
     */
    public static boolean ensureNotificationEnabled() {
        if(AppConfig.instance.getBoolean(AppResources.StringIds.prefNotificationEnabled, AppResources.BoolResources.defNotificationEnabled)) {
        }
        else {
            AppConfig.setBlockingNotifyEnabled(false);
            AppConfig.setPersistNotifyEnabled(false);
            AppConfig.setOfferNotifyEnabled(false);
            AppConfig.instance.putBoolean(AppResources.StringIds.prefNotificationEnabled, true);
        }

        return true;
    }

    public static boolean isBlockingNotifyEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefBlockingNotifyEnabled, AppResources.BoolResources.defBlockingNotifyEnabled);
    }

    public static void setBlockingNotifyEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefBlockingNotifyEnabled, enabled);
    }

    public static boolean isOfferNotifyEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefOfferNotifyEnabled, AppResources.BoolResources.defOfferNotifyEnabled);
    }

    public static void setOfferNotifyEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefOfferNotifyEnabled, enabled);
    }

    public static int getNotifIconColorIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefNotifIconsColorIndex, AppResources.IntResources.defNotifIconColorIndex);
    }

    public static void setNotifIconColorIndex(int index) {
        AppConfig.instance.putInt(AppResources.StringIds.prefNotifIconsColorIndex, index);
        // Hands the change to the service built by PhoneManager.createIntent with the
        // notification-update action. The same step follows each setter below that changes
        // persistent-notification settings, the daemon flag or the active list.
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    /**
     * Reports the launcher activity that SecureLauncherActivity says is enabled now. This can
     * differ from the stored index read by getStoredSecureActivityIndex.
     */
    public static int getSecureActivityMode() {
        return SecureLauncherActivity.getEnabledActivityIndex();
    }

    public static void setSecureActivityIndex(int index) {
        // The index is stored even when the enabled activity already matches, so applyConfigChange
        // can later re-apply it from the store.
        AppConfig.instance.putInt(AppResources.StringIds.prefSecureActivityIndex, index);
        // When the requested activity is already enabled, there is no component switch and no
        // launcher force-stop.
        if(SecureLauncherActivity.getEnabledActivityIndex() == index) {
            return;
        }

        SecureLauncherActivity.selectActivity(index);
        // The force-stop runs on a background thread and only in root mode. An empty launcher name
        // skips it, and any failure is logged and ignored.
        if(AppConfig.isRootMode()) {
            // let the home launcher pick up the changed launcher activity
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    String packageName = AppConfig.getLauncherPackageName();
                    if(StringUtils.isNotEmpty((CharSequence) packageName)) {
                        try {
                            ProcessManager.Holder.instance.forceStopPackage(packageName);
                        }
                        catch(Exception e) {
                            Logger.exception("Config", "run()", e, new Object[0]);
                        }
                    }
                }
            });
        }
    }

    /**
     * Index saved by setSecureActivityIndex, or 0 when none was stored. setAppIconHidden and
     * applyConfigChange use it.
     */
    private static int getStoredSecureActivityIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefSecureActivityIndex, 0);
    }

    /**
     * Resolves the current HOME activity. Any failure,
     * including no activity resolving, yields null, so callers check for an empty result.
     */
    public static String getLauncherPackageName() {
        String packageName;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            packageName = AppContext.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        }
        catch(Exception e) {
            Logger.exception("Config", "getLauncherPackageName()", e, new Object[0]);
            packageName = null;
        }

        return packageName;
    }

    public static boolean isNotifyLedEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefNotifyLedEnabled, AppResources.BoolResources.defNotifyLedEnabled);
    }

    public static void setNotifyLedEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefNotifyLedEnabled, enabled);
    }

    public static int getNotifyLedColor() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefNotifyLedColor, AppResources.ColorResources.defNotifyLedColor);
    }

    public static void setNotifyLedColor(int color) {
        AppConfig.instance.putInt(AppResources.StringIds.prefNotifyLedColor, color);
    }

    public static int getNotifyLedBlinkLen() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefNotifyLedBlinkLen, AppResources.IntResources.defNotifyLedBlinkLen);
    }

    public static void setNotifyLedBlinkLen(int length) {
        AppConfig.instance.putInt(AppResources.StringIds.prefNotifyLedBlinkLen, length);
    }

    public static int getNotifyLedPauseLen() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefNotifyLedPauseLen, AppResources.IntResources.defNotifyLedPauseLen);
    }

    public static void setNotifyLedPauseLen(int length) {
        AppConfig.instance.putInt(AppResources.StringIds.prefNotifyLedPauseLen, length);
    }

    public static boolean isNotifyVibrationEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefNotifyVibrationEnabled, AppResources.BoolResources.defNotifyVibrationEnabled);
    }

    public static void setNotifyVibrationEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefNotifyVibrationEnabled, enabled);
    }

    /**
     * An empty stored pattern is replaced by a built one: enabled, 2 repeats, pause 200, vibrate
     * 250, turned into its pattern string. That default is not written back, so it is rebuilt on
     * each call until a pattern is saved.
     */
    public static String getNotifyVibrationPattern() {
        AppConfig config = AppConfig.instance;
        String pattern = config.getStringForKey(config.getKey(AppResources.StringIds.prefNotifyVibrationPattern), "");
        if(pattern.isEmpty()) {
            VibrationPattern vibrationPattern = new VibrationPattern();
            vibrationPattern.enabled = true;
            vibrationPattern.repeatCount = 2;
            vibrationPattern.pauseLength = 200;
            vibrationPattern.vibrateLength = 250;
            pattern = vibrationPattern.toPatternString();
        }

        return pattern;
    }

    public static void setNotifyVibrationPattern(String pattern) {
        AppConfig.instance.putString(AppResources.StringIds.prefNotifyVibrationPattern, pattern);
    }

    public static boolean isNotifySoundEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefNotifySoundEnabled, AppResources.BoolResources.defNotifySoundEnabled);
    }

    public static void setNotifySoundEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefNotifySoundEnabled, enabled);
    }

    public static String getNotifySoundRingtone() {
        String ringtone = AppConfig.instance.getString(AppResources.StringIds.prefNotifySoundRingtone, AppResources.StringIds.defNotifySoundRingtone);
        // A stored value equal to the resource default is treated as unset. It is replaced by the
        // system default notification URI, which is also saved, so later calls return the saved
        // URI directly.
        if(ringtone.equals(AppConfig.instance.getDefaultString(AppResources.StringIds.defNotifySoundRingtone))) {
            ringtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            AppConfig.setNotifySoundRingtone(ringtone);
        }

        return ringtone;
    }

    public static void setNotifySoundRingtone(String ringtone) {
        AppConfig.instance.putString(AppResources.StringIds.prefNotifySoundRingtone, ringtone);
    }

    public static boolean isPersistNotifyEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefPersistNotifyEnabled, AppResources.BoolResources.defPersistNotifyEnabled);
    }

    public static void setPersistNotifyEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefPersistNotifyEnabled, enabled);
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    public static boolean shouldRestorePersistent() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefShouldRestorePersistent, AppResources.BoolResources.defFalse);
    }

    public static void setShouldRestorePersistent(boolean restore) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefShouldRestorePersistent, restore);
    }

    public static boolean isPersistOnServiceEnabled() {
        // Falls back to the same default resource as isPersistNotifyEnabled.
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefPersistOnServiceEnabled, AppResources.BoolResources.defPersistNotifyEnabled);
    }

    public static void setPersistOnServiceEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefPersistOnServiceEnabled, enabled);
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    public static int getPersistIconStyle() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefPersistIconStyle, AppResources.IntResources.defPersistIconStyle);
    }

    public static void setPersistIconStyle(int style) {
        AppConfig.instance.putInt(AppResources.StringIds.prefPersistIconStyle, style);
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    public static int getPersistPriorityIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefPersistPriorityIndex, AppResources.IntResources.defPersistPriorityIndex);
    }

    public static void setPersistPriorityIndex(int index) {
        AppConfig.instance.putInt(AppResources.StringIds.prefPersistPriorityIndex, index);
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    // maps the stored index to a notification priority, from 2 down to -2
    public static int getPersistPriorityLevel() {
        // Worked values: stored index 0 gives 2, index 3 gives -1, and any index outside 0 to 4
        // also gives 2.
        switch(AppConfig.instance.getInt(AppResources.StringIds.prefPersistPriorityIndex, AppResources.IntResources.defPersistPriorityIndex)) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 0;
            case 3:
                return -1;
            case 4:
                return -2;
            default:
                return 2;
        }
    }

    public static int getEventNotifyIconStyle() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefEventNotifyIconStyle, AppResources.IntResources.defEventNotifyIconStyle);
    }

    public static void setEventNotifyIconStyle(int style) {
        AppConfig.instance.putInt(AppResources.StringIds.prefEventNotifyIconStyle, style);
    }

    public static int getOfferNotifyIconStyle() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefOfferNotifyIconStyle, AppResources.IntResources.defOfferNotifyIconStyle);
    }

    public static void setOfferNotifyIconStyle(int style) {
        AppConfig.instance.putInt(AppResources.StringIds.prefOfferNotifyIconStyle, style);
    }

    public static boolean isDaemonServiceEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefDaemonServiceEnabled, AppResources.BoolResources.defDaemonServiceEnabled);
    }

    public static void setDaemonServiceEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefDaemonServiceEnabled, enabled);
        // The widgets and the notification both get refreshed after the daemon flag is written.
        WidgetHelper.updateWidgets();
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    public static boolean isSchedulesEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefSchedulesEnabled, AppResources.BoolResources.defSchedulesEnabled);
    }

    public static void setSchedulesEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefSchedulesEnabled, enabled);
        // Only enabling starts the schedule service; disabling just stores the flag.
        if(enabled) {
            SchedulesFragment.startScheduleService();
        }
    }

    /**
     * With storeAsDefault true, the current active list becomes the default and nothing else
     * changes. With false, the active list is reset to getDefaultActiveListId, and applyActiveList
     * then refreshes widgets and the notification. In schedule end mode 1 that default is the
     * custom schedule list.
     */
    public static void applyActiveListMode(boolean storeAsDefault) {
        if(storeAsDefault) {
            AppConfig.setDefaultActiveListId(AppConfig.getActiveListId());
        }
        else {
            AppConfig.applyActiveList(AppConfig.getDefaultActiveListId(), false);
        }
    }

    public static int getActiveListId() {
        // A stored value equal to the default resource value marks the active list as not chosen
        // yet.
        int listId = AppConfig.instance.getInt(AppResources.StringIds.prefActiveListId, AppResources.IntResources.defActiveListId);
        if(listId == AppConfig.instance.getDefaultInt(AppResources.IntResources.defActiveListId)) {
            // first list that is not of type 2
            EntryList list = DataFactory.Holder.instance.entryLists.findFirst(new Predicate() {
                @Override
                public final boolean test(Object item) {
                    return ((EntryList) item).listType != 2;
                }
            });
            // When no list with a type other than 2 exists, one is created from the
            // predefined_list_name string with type 0, and its id is used.
            if(list == null) {
                DataFactory factory = DataFactory.Holder.instance;
                int nameId = AppResources.StringIds.predefined_list_name;
                listId = EntryListTable.createListOfType(AppContext.context.getString(nameId), 0)._id;
            }
            else {
                listId = list._id;
            }
        }

        // The fallback id is not written to the active-list key, so the lookup runs again on each
        // call until applyActiveList stores an id. A list created above has type 0, so findFirst
        // finds it next time and no second list is made.
        return listId;
    }

    public static void setActiveListId(int listId) {
        AppConfig.applyActiveList(listId, false);
    }

    public static void setActiveListIdAsDefault(int listId) {
        AppConfig.applyActiveList(listId, true);
    }

    /**
     * Writes the active id, and the default id too when asked, then refreshes the active-list
     * widgets and starts the notification-update action.
     */
    public static void applyActiveList(int listId, boolean asDefault) {
        AppConfig.instance.putInt(AppResources.StringIds.prefActiveListId, listId);
        if(asDefault) {
            AppConfig.setDefaultActiveListId(listId);
        }

        WidgetHelper.updateActiveListWidgets();
        Intent intent = PhoneManager.createIntent("ACTION_NOTIFICATION_UPDATE");
        AppContext.context.startService(intent);
    }

    public static int getDefaultActiveListId() {
        // In schedule end mode 1 the custom schedule list id wins and the stored default is never
        // read. That id is 0 when none was set.
        if(AppConfig.getScheduleEndMode() == 1) {
            return AppConfig.getCustomScheduleListId();
        }

        int listId = AppConfig.instance.getInt(AppResources.StringIds.prefDefaultActiveListId, AppResources.IntResources.defActiveListId);
        // Uses the same sentinel test as getActiveListId.
        if(listId == AppConfig.instance.getDefaultInt(AppResources.IntResources.defActiveListId)) {
            // first list that is not of type 2
            EntryList list = DataFactory.Holder.instance.entryLists.findFirst(new Predicate() {
                @Override
                public final boolean test(Object item) {
                    return ((EntryList) item).listType != 2;
                }
            });
            // Unlike getActiveListId, the found id is saved as the new default. When every list
            // has type 2, or there are none, the sentinel value itself is returned.
            if(list != null) {
                AppConfig.setDefaultActiveListId(list._id);
                listId = list._id;
            }
        }

        return listId;
    }

    public static void setDefaultActiveListId(int listId) {
        AppConfig.instance.putInt(AppResources.StringIds.prefDefaultActiveListId, listId);
    }

    /**
     * Type 0 uses the notif_call keys and type 1 the notif_msg keys. Any other type is ignored
     * here, gives -1 from getNotifCount, an empty string from the name getters and 0 from
     * getNotifWhen.
     */
    public static void setNotifCount(int type, int count) {
        if(type == 0) {
            AppConfig.instance.putInt(AppResources.StringIds.notif_call_count, count);
        }
        else if(type == 1) {
            AppConfig.instance.putInt(AppResources.StringIds.notif_msg_count, count);
        }
    }

    public static int getNotifCount(int type) {
        if(type == 0) {
            return AppConfig.instance.getInt(AppResources.StringIds.notif_call_count, 0);
        }

        if(type == 1) {
            return AppConfig.instance.getInt(AppResources.StringIds.notif_msg_count, 0);
        }

        return -1;
    }

    /**
     * For type 1, the entry name and number are stored under the notif_sms keys, while the name
     * and time use the notif_msg keys. The matching getters read the same keys.
     */
    public static void setNotifDetails(int type, String name, long when, String entryName, String entryNumber) {
        if(type == 0) {
            AppConfig.instance.putString(AppResources.StringIds.notif_call_name, name);
            AppConfig.instance.putLong(AppResources.StringIds.notif_call_when, when);
            AppConfig.instance.putString(AppResources.StringIds.notif_call_entry_name, entryName);
            AppConfig.instance.putString(AppResources.StringIds.notif_call_entry_number, entryNumber);
        }
        else if(type == 1) {
            AppConfig.instance.putString(AppResources.StringIds.notif_msg_name, name);
            AppConfig.instance.putLong(AppResources.StringIds.notif_msg_when, when);
            AppConfig.instance.putString(AppResources.StringIds.notif_sms_entry_name, entryName);
            AppConfig.instance.putString(AppResources.StringIds.notif_sms_entry_number, entryNumber);
        }
    }

    public static String getNotifName(int type) {
        if(type == 0) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_call_name), "");
        }

        if(type == 1) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_msg_name), "");
        }

        return "";
    }

    public static String getNotifEntryName(int type) {
        if(type == 0) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_call_entry_name), "");
        }

        if(type == 1) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_sms_entry_name), "");
        }

        return "";
    }

    public static String getNotifEntryNumber(int type) {
        if(type == 0) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_call_entry_number), "");
        }

        if(type == 1) {
            AppConfig config = AppConfig.instance;
            return config.getStringForKey(config.getKey(AppResources.StringIds.notif_sms_entry_number), "");
        }

        return "";
    }

    /**
     * A stored time of 0, which includes a time never set, is reported as the current time, so
     * types 0 and 1 always yield a usable timestamp.
     */
    public static long getNotifWhen(int type) {
        if(type == 0) {
            long when = AppConfig.instance.getLong(AppResources.StringIds.notif_call_when, 0);
            if(when == 0L) {
                return System.currentTimeMillis();
            }

            return when;
        }

        if(type == 1) {
            long when = AppConfig.instance.getLong(AppResources.StringIds.notif_msg_when, 0);
            if(when == 0L) {
                return System.currentTimeMillis();
            }

            return when;
        }

        return 0L;
    }

    /**
     * Passes the stream and the keys of the root-requested and root-mode prefs to
     * BaseConfig.exportPrefs and returns its result. importSettings passes the same two keys to
     * importPrefs, so both directions name the same keys.
     */
    public static boolean exportSettings(OutputStream stream) {
        AppConfig config = AppConfig.instance;
        String[] keys = new String[2];
        keys[0] = AppContext.context.getString(AppResources.StringIds.prefRootRequested);
        keys[1] = AppContext.context.getString(AppResources.StringIds.prefRootMode);
        return config.exportPrefs(stream, keys);
    }

    public static boolean importSettings(ZipInputStream stream) {
        AppConfig config = AppConfig.instance;
        String[] keys = new String[2];
        keys[0] = AppContext.context.getString(AppResources.StringIds.prefRootRequested);
        keys[1] = AppContext.context.getString(AppResources.StringIds.prefRootMode);
        return config.importPrefs(stream, keys);
    }

    /**
     * Lazy setup is double-checked under the class lock. The list order is settings, database,
     * MmsSmsBackup, then parts.
     */
    public static List<BackupEntity> getRemoteBackupTypes() {
        if(AppConfig.backupTypes == null) {
            synchronized(AppConfig.class) {
                // Another thread may have built the list between the first test and taking the
                // lock, so it is tested again inside.
                if(AppConfig.backupTypes == null) {
                    ArrayList<BackupEntity> types = new ArrayList<>();
                    types.add(new SettingsBackup());
                    types.add(new DatabaseEntity());
                    types.add(new MmsSmsBackup());
                    types.add(new PartsBackup());
                    AppConfig.backupTypes = types;
                }
            }
        }

        return AppConfig.backupTypes;
    }

    public static BackupDeployer createExternalBackupStore() {
        // The backup file is rcb2.bck in an rcb2 folder at the root of external storage, wrapped
        // in a NullDeployer.
        return new NullDeployer(new FileBackupAgent(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "rcb2", "rcb2.bck"));
    }

    public static BackupDeployer createRemotesBackupStore() {
        // Both remote stores use the same rcb2.bck file in the app's private remotes directory
        // (mode 0 is MODE_PRIVATE); they differ only in the wrapper class.
        return new DropboxDeployer(new FileBackupAgent(AppContext.context.getDir("remotes", 0).getAbsolutePath(), "rcb2.bck"));
    }

    public static BackupDeployer createRemotesBackupStoreWrapped() {
        return new DriveBackupAgent(new FileBackupAgent(AppContext.context.getDir("remotes", 0).getAbsolutePath(), "rcb2.bck"));
    }

    /**
     * Re-reads the stored prefs, so this process sees values another process wrote since they were
     * loaded: MODE_MULTI_PROCESS makes the framework reload the store when its file changed. The
     * SIM count is asked again on the next hasMultipleSims call.
     */
    public static void reload() {
        AppContext.context.getSharedPreferences(AppConfig.instance.getPrefsName(), Context.MODE_MULTI_PROCESS);
        AppConfig.multiSim = null;
    }

    public static boolean hasMultipleSims() {
        // The answer is cached only after the daemon was actually asked. Without root mode, with
        // the daemon unavailable, or on any exception, the result is false and the cache stays
        // null, so the next call asks again. Example: a daemon reporting a count of 2 caches true
        // until reload.
        if(AppConfig.multiSim == null) {
            try {
                if(!AppConfig.isRootMode() || !DaemonServiceHelper.Holder.instance.isAvailable()) {
                    return false;
                }

                AppConfig.multiSim = DaemonServiceHelper.Holder.instance.getSimCount() > 1;
            }
            catch(Exception e) {
                return false;
            }
        }

        return AppConfig.multiSim;
    }

    public static int getSimSlotIcon(int slot) {
        // Slots 0 to 3 map to their own icons; any other slot, negative ones included, gets the
        // slot 1 icon.
        switch(slot) {
            case 0:
                return AppResources.DrawableRes.ic_sim_slot_1;
            case 1:
                return AppResources.DrawableRes.ic_sim_slot_2;
            case 2:
                return AppResources.DrawableRes.ic_sim_slot_3;
            case 3:
                return AppResources.DrawableRes.ic_sim_slot_4;
            default:
                return AppResources.DrawableRes.ic_sim_slot_1;
        }
    }

    public static boolean isCloseOnScreenOff() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.pref_close_on_screen_off, AppResources.BoolResources.defFalse);
    }

    public static void setCloseOnScreenOff(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.pref_close_on_screen_off, enabled);
    }

    /**
     * Hashes the given plain password with StringUtils.hash and compares it with getPasswordHash,
     * which for type 1 is the pattern hash. A null password is hashed as an empty string, and a
     * null stored hash never matches.
     */
    public static boolean checkPassword(String password) {
        String storedHash = AppConfig.getPasswordHash();
        if(storedHash != null) {
            if(password == null) {
                password = "";
            }

            if(storedHash.equals(StringUtils.hash(password))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares an already hashed value with the stored hash for the current type. Types 0 and 2
     * use the password hash, type 1 uses the pattern hash, and any other type always matches. For
     * types 0 to 2, a null hash never matches.
     */
    public static boolean isPasswordMatch(String hash) {
        int type = AppConfig.getPasswordType();
        if(type == 0 || type == 2) {
            if(hash == null || !hash.equals(AppConfig.getPasswordHash())) {
                return false;
            }
        }
        else if(type == 1) {
            if(hash == null || !hash.equals(AppConfig.getPatternHash())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Types 0 and 2 read the password key by its resolved string, and type 1 returns the pattern
     * hash. Any other type gives an empty string, which isPasswordEmpty then reports as empty.
     */
    public static String getPasswordHash() {
        String hash;
        int type = AppConfig.getPasswordType();
        if(type == 0 || type == 2) {
            AppConfig config = AppConfig.instance;
            int keyId = AppResources.StringIds.prefPasswordHash;
            hash = config.getStringForKey(AppContext.context.getString(keyId), "");
        }
        else if(type == 1) {
            hash = AppConfig.getPatternHash();
        }
        else {
            hash = "";
        }

        return hash;
    }

    public static void setPasswordHash(String password) {
        // Null or empty input stores an empty string, not a hash. applyConfigChange and
        // ensureNoDialerPassword rely on this when they pass null.
        if(StringUtils.isEmpty((CharSequence) password)) {
            AppConfig.instance.putString(AppResources.StringIds.prefPasswordHash, "");
        }
        else {
            AppConfig.instance.putString(AppResources.StringIds.prefPasswordHash, StringUtils.hash(password));
        }
    }

    /**
     * Uses two tests. First, the tracked activities: any own activity that is neither paused nor
     * destroyed means the app is in the foreground. If none qualify, the top running task counts
     * when its base activity is in this package and its class name does not contain
     * SecureLauncherActivity's simple name.
     */
    public static boolean isAppRunningInForeground() {
        for(ActivityTracker.ActivityRecord record : ActivityTracker.getActivities()) {
            if(record.own) {
                LibActivity activity;
                if(!record.own) {
                    activity = null;
                }
                else {
                    activity = (LibActivity) record.getActivity();
                }

                Logger.debugFormat("Config", "Walking  %s", new Object[]{record});
                // An own record that is paused, destroyed, or yields no activity does not count,
                // and the loop moves to the next record; records that are not own are only logged.
                if(activity != null && !activity.isPaused() && !activity.isDestroyed()) {
                    Logger.debug("Config", "We are running!");
                    return true;
                }

                Logger.debug("Config", "Paused");
                continue;
            }

            Logger.warn("Config", "Not our activity: %s", new Object[]{record.reference});
        }

        Logger.debug("Config", "We are NOT running!");
        // Only the single top task is requested.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if(runningTasks != null && runningTasks.size() > 0 && runningTasks.get(0).baseActivity.getPackageName().equals(AppContext.context.getPackageName()) && !runningTasks.get(0).baseActivity.getClassName().contains(SecureLauncherActivity.class.getSimpleName())) {
            return true;
        }

        return false;
    }

    /**
     * True whenever the hash for the current type is empty, which includes any type other than 0,
     * 1 or 2.
     */
    public static boolean isPasswordEmpty() {
        return StringUtils.isEmpty((CharSequence) AppConfig.getPasswordHash());
    }

    public static boolean isPasswordEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefPasswordEnabled, AppResources.BoolResources.defFalse);
    }

    public static void setPasswordEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefPasswordEnabled, enabled);
    }

    public static int getPasswordType() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefPasswordType, AppResources.IntResources.defPasswordType);
    }

    public static void setPasswordType(int type) {
        AppConfig.instance.putInt(AppResources.StringIds.prefPasswordType, type);
    }

    public static String getPatternHash() {
        AppConfig config = AppConfig.instance;
        int keyId = AppResources.StringIds.prefPasswordPatternHash;
        return config.getStringForKey(AppContext.context.getString(keyId), "");
    }

    public static void setPatternHash(String pattern) {
        // Unlike setPasswordHash, the value is hashed with no empty check first.
        AppConfig.instance.putString(AppResources.StringIds.prefPasswordPatternHash, StringUtils.hash(pattern));
    }

    public static boolean isAppIconHidden() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefAppIconHidden, AppResources.BoolResources.defFalse);
    }

    public static void setAppIconHidden(boolean hidden) {
        // Steps run in order. The stored secure launcher activity is enabled or disabled first,
        // then the three widget providers, then the flag is saved. Only when hiding does a
        // background task force-stop the current home launcher.
        SecureLauncherActivity.setActivityEnabled(AppConfig.getStoredSecureActivityIndex(), !hidden);

        // The widgets follow the icon: a hidden icon disables every widget provider.
        boolean widgetsEnabled = !hidden;
        boolean extWidgetEnabled = true;
        Logger.debugFormat("WidgetHelper", "setAllEnabled(%s)", new Object[]{Boolean.valueOf(widgetsEnabled)});
        RCBWidgetProvider.setEnabled(widgetsEnabled);
        CompactWidgetProvider.setEnabled(widgetsEnabled);
        // the extended widget is only enabled where the on_ics resource says so
        if(widgetsEnabled) {
            int onIcsId = AppResources.BoolResources.on_ics;
            if(!AppContext.context.getResources().getBoolean(onIcsId)) {
                extWidgetEnabled = false;
            }
        }
        else {
            extWidgetEnabled = false;
        }

        ExtWidgetProvider.setEnabled(extWidgetEnabled);
        AppConfig.instance.putBoolean(AppResources.StringIds.prefAppIconHidden, hidden);
        if(hidden) {
            // let the home launcher drop the hidden icon
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    String packageName = AppConfig.getLauncherPackageName();
                    if(StringUtils.isNotEmpty((CharSequence) packageName)) {
                        try {
                            ProcessManager.Holder.instance.forceStopPackage(packageName);
                        }
                        catch(Exception e) {
                            Logger.exception("Config", "run()", e, new Object[0]);
                        }
                    }
                }
            });
        }
    }

    public static boolean isRootRequested() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefRootRequested, AppResources.BoolResources.defFalse);
    }

    public static void setRootRequested(boolean requested) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefRootRequested, requested);
    }

    public static boolean isSessionsEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefSessionsEnabled, AppResources.BoolResources.defFalse);
    }

    public static void setSessionsEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefSessionsEnabled, enabled);
    }

    public static long getSessionLength() {
        // The session length is a long read with an IntResources default. getDefaultSessionLength
        // returns that resource value whatever is stored.
        return AppConfig.instance.getLong(AppResources.StringIds.prefSessionLength, AppResources.IntResources.defSessionLength);
    }

    public static void setSessionLength(long length) {
        AppConfig.instance.putLong(AppResources.StringIds.prefSessionLength, length);
    }

    public static long getDefaultSessionLength() {
        return AppConfig.instance.getDefaultLong(AppResources.IntResources.defSessionLength);
    }

    public static boolean isLicensed2() {
        // License state comes from the LicenseChecker service found through Strings.getService.
        // Any exception, including a failed lookup, counts as unlicensed.
        try {
            return Strings.getService(LicenseChecker.class).isLicensed();
        }
        catch(Exception e) {
            Logger.debugException("Config", "isPurchased()", e);
            return false;
        }
    }

    public static void requestPurchase2() {
        try {
            // Failures are only logged at debug level, and the caller is not told of them.
            Strings.getService(LicenseChecker.class).requestPurchase();
        }
        catch(Exception e) {
            Logger.debugException("Config", "requestPurchase()", e);
        }
    }

    /**
     * Whether the store's billing service can take a purchase; any failure counts as not supported.
     */
    public static boolean isBillingSupported() {
        try {
            return Strings.getService(LicenseChecker.class).isBillingSupported();
        }
        catch(Exception e) {
            Logger.debugException("Config", "isBillingSupported()", e);
            return false;
        }
    }

    public static boolean hasConflictingApps() {
        // True only when both the beta package and the pro package are installed at the same time.
        return isPackageInstalled("fennevio.apps.rootcallblocker.beta") && (isPackageInstalled("fennevio.apps.rootcallblocker.pro")) ? true : false;
    }

    public static boolean isNotPro() {
        // Unlike isLicensed2, nothing is caught here, nor in isPro2 or onLicenseCheckFailed, so a
        // failed service lookup reaches the caller.
        boolean notPro = !Strings.getService(LicenseChecker.class).isPro() ? true : false;
        return notPro;
    }

    private static boolean isPackageInstalled(String packageName) {
        boolean installed = false;
        PackageInfo info = null;
        try {
            // getPackageInfo throws for a package that is not installed. The exception is
            // swallowed and info stays null, so the result is false.
            info = AppContext.context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch(Exception e) {
        }

        if(info != null) {
            installed = true;
        }

        return installed;
    }

    public static boolean isPro2() {
        return Strings.getService(LicenseChecker.class).isPro();
    }

    public static void showConflictDialog() {
        Dialogs.create(AppResources.StringIds.rcb_app_name, AppResources.StringIds.msgConflictApps, false, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The values are the DialogInterface button constants. -3 (neutral) uninstalls the
                // beta package, -2 (negative) finishes every tracked activity, and -1 (positive)
                // uninstalls the pro package.
                switch(which) {
                    case -3:
                        IntentUtils.uninstallPackage("fennevio.apps.rootcallblocker.beta");
                        return;
                    case -2:
                        ActivityTracker.finishAll(ActivityTracker.getActivities());
                        break;
                    case -1:
                        IntentUtils.uninstallPackage("fennevio.apps.rootcallblocker.pro");
                        return;
                    default:
                        break;
                }
            }
        }, new int[]{AppResources.StringIds.uninstallPro, AppResources.StringIds.exit, AppResources.StringIds.uninstallLite}).show();
    }

    public static void onLicenseCheckFailed() {
        Strings.getService(LicenseChecker.class).interactOnCheckFailed();
    }

    public static boolean requireLicense(String message) {
        // Returns true when licensed. Otherwise it posts a task that shows the restriction message
        // through LicenseChecker and returns false without waiting for that task.
        if(!AppConfig.isLicensed2()) {
            Strings.post(new BackgroundTask() {
                @Override
                public final void run() {
                    Strings.getService(LicenseChecker.class).showRestrictions(message, null);
                }
            });
            return false;
        }

        return true;
    }

    public static int getInCallLeftY() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefInCallLeftY, AppResources.IntResources.defInCallWidgetY);
    }

    public static void setInCallLeftY(int y) {
        AppConfig.instance.putInt(AppResources.StringIds.prefInCallLeftY, y);
    }

    public static int getInCallRightY() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefInCallRightY, AppResources.IntResources.defInCallWidgetY);
    }

    public static void setInCallRightY(int y) {
        AppConfig.instance.putInt(AppResources.StringIds.prefInCallRightY, y);
    }

    public static int getDefaultInCallWidgetY() {
        return AppConfig.instance.getDefaultInt(AppResources.IntResources.defInCallWidgetY);
    }

    public static boolean isInCallMoveTogether() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefInCallMoveTogether, AppResources.BoolResources.defInCallMoveTogether);
    }

    public static boolean isInCallWidgetEnabled() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefInCallWidgetEnabled, AppResources.BoolResources.defInCallWidgetEnabled);
    }

    public static void setInCallWidgetEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefInCallWidgetEnabled, enabled);
    }

    public static int getCompactWidgetStyle() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefCompactWidgetStyle, AppResources.IntResources.defCompactWidgetStyle);
    }

    public static void setCompactWidgetStyle(int style) {
        AppConfig.instance.putInt(AppResources.StringIds.prefCompactWidgetStyle, style);
        CompactWidgetProvider.updateWidgets();
    }

    public static int getThemeResId() {
        // Theme index 1 selects the dark variant, and 0 or any other value selects the light one.
        // The same rule holds for the widget dialog theme, the widget background color, the dialog
        // theme and the secure theme below.
        switch(AppConfig.getThemeIndex()) {
            case 0:
                return AppResources.StyleResources.Theme_RCB;
            case 1:
                return AppResources.StyleResources.Theme_RCB_Dark;
            default:
                return AppResources.StyleResources.Theme_RCB;
        }
    }

    public static int getThemeIndex() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefAppTheme, AppResources.IntResources.defAppTheme);
    }

    public static void setThemeIndex(int index) {
        AppConfig.instance.putInt(AppResources.StringIds.prefAppTheme, index);
        // Widgets are redrawn because their background color is chosen from the theme index.
        WidgetHelper.updateWidgets();
    }

    public static int getWidgetDialogThemeResId() {
        switch(AppConfig.getThemeIndex()) {
            case 0:
                return AppResources.StyleResources.Theme_RCB_WidgetDialog_Light;
            case 1:
                return AppResources.StyleResources.Theme_RCB_WidgetDialog_Dark;
            default:
                return AppResources.StyleResources.Theme_RCB_WidgetDialog_Light;
        }
    }

    public static int getWidgetBackgroundColor() {
        switch(AppConfig.getThemeIndex()) {
            case 0:
                return AppContext.context.getResources().getColor(AppResources.ColorResources.widget_bg);
            case 1:
                return AppContext.context.getResources().getColor(AppResources.ColorResources.widget_bg_dark);
            default:
                return AppContext.context.getResources().getColor(AppResources.ColorResources.widget_bg);
        }
    }

    public static int getDialogThemeResId() {
        switch(AppConfig.getThemeIndex()) {
            case 0:
                return AppResources.StyleResources.Tiny_Ui_Theme_Dialog_Light;
            case 1:
                return AppResources.StyleResources.Tiny_Ui_Theme_Dialog_Black;
            default:
                return AppResources.StyleResources.Tiny_Ui_Theme_Dialog_Light;
        }
    }

    public static int getSecureThemeResId() {
        switch(AppConfig.getThemeIndex()) {
            case 0:
                return AppResources.StyleResources.Theme_RCB_Secure;
            case 1:
                return AppResources.StyleResources.Theme_RCB_Secure_Dark;
            default:
                return AppResources.StyleResources.Theme_RCB_Secure;
        }
    }

    // without a license an exception list holds one entry and any other list five
    public static boolean checkEntryRestrictions(int listId, Entry entry) {
        EntryList list = DataFactory.Holder.instance.entryLists.getById(listId);
        // A missing list or a null entry refuses the change without asking for a license.
        if(list == null) {
            Logger.error("Config", "checkRestrictions(): list = null");
            return false;
        }

        if(entry == null) {
            Logger.error("Config", "checkRestrictions(): subject = null");
            return false;
        }

        int entryCount = list.getEntryCount();
        boolean exceptionList = list.isExceptionList();
        int limit = 5;
        // The first check applies to new entries only. A plain list already holding 5 entries, or
        // an exception list holding 1, needs a license. Example: adding a new number to a plain
        // list of 5 asks for one, while editing one of those 5 passes here.
        if(entryCount >= (exceptionList ? 1 : 5) && entry.isNew()) {
            int messageId = AppResources.StringIds.msgLiteRestrictionLists;
            return AppConfig.requireLicense(AppContext.context.getString(messageId));
        }

        // The second check applies to any entry. A list already over its limit, for example 6
        // plain entries, needs a license even for an edit.
        if(list.getEntryCount() > (list.isExceptionList() ? 1 : limit)) {
            int messageId = AppResources.StringIds.msgLiteRestrictionLists;
            return AppConfig.requireLicense(AppContext.context.getString(messageId));
        }

        return true;
    }

    /**
     * Checks a batch against the same limits, counting every entry in the collection as added.
     * Example: an exception list with 1 entry plus 1 new entry gives 2 > 1 and shows the
     * exception-list message. Unlike checkEntryRestrictions, a missing list or a null collection
     * lets the change through.
     */
    public static boolean checkEntriesRestrictions(int listId, Collection<Entry> entries) {
        EntryList list = DataFactory.Holder.instance.entryLists.getById(listId);
        if(list == null) {
            Logger.error("Config", "checkRestrictions(): list = null");
            return true;
        }

        if(entries == null) {
            Logger.error("Config", "checkRestrictions(): entries = null");
            return true;
        }

        if(entries.size() + list.getEntryCount() > (list.isExceptionList() ? 1 : 5)) {
            int messageId;
            if(list.isExceptionList()) {
                messageId = AppResources.StringIds.msgLiteRestrictionExceptionsList;
            }
            else {
                messageId = AppResources.StringIds.msgLiteRestrictionLists;
            }

            return AppConfig.requireLicense(AppContext.context.getString(messageId));
        }

        return true;
    }

    public static void applyConfigChange() {
        // Password type 2 is reset to type 0 with an empty hash and protection off. After that,
        // widgets, the service's config-changed action, scheduling and the stored launcher
        // activity index are all applied again.
        if(AppConfig.getPasswordType() == 2) {
            AppConfig.setPasswordEnabled(false);
            AppConfig.setPasswordHash(null);
            AppConfig.setPasswordType(0);
        }

        WidgetHelper.updateWidgets();
        Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
        AppContext.context.startService(intent);
        SchedulingService.launch();
        // Passing the stored index back in changes nothing in the store. It makes
        // setSecureActivityIndex enable that activity, and force-stop the launcher in root mode,
        // when a different one is enabled now.
        AppConfig.setSecureActivityIndex(AppConfig.getStoredSecureActivityIndex());
    }

    public static boolean isShowTooltips() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.cfg_show_tooltips, AppResources.BoolResources.def_show_tooltips);
    }

    public static void setShowTooltips(boolean show) {
        AppConfig.instance.putBoolean(AppResources.StringIds.cfg_show_tooltips, show);
        // Posts the new value under TooltipView.VISIBILITY_CHANGED to any listeners.
        EventBus.postValue("TooltipView.VISIBILITY_CHANGED", Boolean.valueOf(show));
    }

    /**
     * Mode 1 makes getDefaultActiveListId return the custom schedule list instead of the stored
     * default.
     */
    public static int getScheduleEndMode() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefScheduleEndMode, AppResources.IntResources.defScheduleEndMode);
    }

    public static void setScheduleEndMode(int mode) {
        AppConfig.instance.putInt(AppResources.StringIds.prefScheduleEndMode, mode);
    }

    /**
     * 0 when no custom schedule list was stored.
     */
    private static int getCustomScheduleListId() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefSchCustomListId, 0);
    }

    public static void setCustomScheduleListId(int listId) {
        AppConfig.instance.putInt(AppResources.StringIds.prefSchCustomListId, listId);
    }

    public static boolean isMmsAutoDownloadRoaming() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefMmsAutoDownloadRoaming, AppResources.BoolResources.defFalse);
    }

    public static void setMmsAutoDownloadRoaming(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefMmsAutoDownloadRoaming, enabled);
    }

    public static boolean isMmsAutoDownload() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefMmsAutoDownload, AppResources.BoolResources.defTrue);
    }

    public static void setMmsAutoDownload(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefMmsAutoDownload, enabled);
    }

    public static int getContactsSortOrder() {
        return AppConfig.instance.getInt(AppResources.StringIds.contactsSortOrder, AppResources.IntResources.defContactsSortOrder);
    }

    public static String getContactsSortQuery() {
        // Order 1 sorts by _id newest first and order 2 by sortKey. Order 0 or any other value
        // gives null, which leaves the query at its default order.
        switch(AppConfig.getContactsSortOrder()) {
            case 1:
                return "_id DESC";
            case 2:
                return "sortKey";
            default:
                return null;
        }
    }

    private static void setContactsSortOrder(int order) {
        AppConfig.instance.putInt(AppResources.StringIds.contactsSortOrder, order);
    }

    /**
     * Cycles 0 to 1, 1 to 2, and 2 back to 0. A stored value outside 0 to 2 is left as it is.
     */
    public static void cycleContactsSortOrder() {
        switch(AppConfig.getContactsSortOrder()) {
            case 0:
                AppConfig.setContactsSortOrder(1);
                return;
            case 1:
                AppConfig.setContactsSortOrder(2);
                return;
            case 2:
                AppConfig.setContactsSortOrder(0);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the stored code up in the lang_codes array. An empty code, or one not in the array,
     * gives index 0.
     */
    public static int getLanguageIndex() {
        String code = AppConfig.instance.getString(AppResources.StringIds.prefLanguage, 0);
        if(StringUtils.isEmpty((CharSequence) code)) {
            return 0;
        }

        int index = Arrays.asList(AppContext.context.getResources().getStringArray(AppResources.ArrayResources.lang_codes)).indexOf(code);
        if(index >= 0) {
            return index;
        }

        return 0;
    }

    public static void setLanguageIndex(int index) {
        // index must be a valid position in lang_codes, or the array access throws.
        String[] codes = AppContext.context.getResources().getStringArray(AppResources.ArrayResources.lang_codes);
        AppConfig.instance.putString(AppResources.StringIds.prefLanguage, codes[index]);
    }

    /**
     * An empty stored code, or "0", counts as no choice and gives the device's default locale. Any
     * other code is turned into a Locale as a language.
     */
    public static Locale getLocale() {
        String code = AppConfig.instance.getString(AppResources.StringIds.prefLanguage, 0);
        if(!StringUtils.isEmpty((CharSequence) code) && !code.equals("0")) {
            return new Locale(code);
        }

        return Locale.getDefault();
    }

    public static boolean isShowcaseInLogsShown() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefShowcaseInLogsShowed, AppResources.BoolResources.defFalse);
    }

    public static void markShowcaseInLogsShown() {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefShowcaseInLogsShowed, true);
    }

    public static boolean isShowDaemonToast() {
        return AppConfig.instance.getBoolean(AppResources.StringIds.prefShowDaemonToast, AppResources.BoolResources.defTrue);
    }

    public static void setShowDaemonToast(boolean show) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefShowDaemonToast, show);
    }

    public static int getInCallQuickAddMethod() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefInCallWidgetQuickAddMethod, AppResources.IntResources.defZero);
    }

    public static void setInCallQuickAddMethod(int method) {
        AppConfig.instance.putInt(AppResources.StringIds.prefInCallWidgetQuickAddMethod, method);
    }

    /**
     * Name of the preferences store; reload reopens the store under this same name.
     */
    @Override
    public final String getPrefsName() {
        return "rcb2";
    }

    public static void setRootMode(boolean enabled) {
        AppConfig.instance.putBoolean(AppResources.StringIds.prefRootMode, enabled);
    }

    /**
     * Resets password type 2 as applyConfigChange does, but first shows the app icon again before
     * dropping the password.
     */
    public static void ensureNoDialerPassword() {
        Logger.debug("Config", "ensureNoDialerPassword...");
        if(AppConfig.getPasswordType() == 2) {
            AppConfig.setAppIconHidden(false);
            AppConfig.setPasswordEnabled(false);
            AppConfig.setPasswordHash(null);
            AppConfig.setPasswordType(0);
        }
    }

    public static int getInCallWidgetDelay() {
        return AppConfig.instance.getInt(AppResources.StringIds.prefInCallWidgetDelay, AppResources.IntResources.defInCallWidgetDelay);
    }

    public static void setInCallWidgetDelay(int delay) {
        AppConfig.instance.putInt(AppResources.StringIds.prefInCallWidgetDelay, delay);
    }
}
