package fennevio.apps.rootcallblocker.comps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.db.objects.ScheduleTable;
import fennevio.apps.rootcallblocker.ui.fragments.SchedulesFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;

/**
 * Switches the active list by the schedules. On each start it applies the list of the schedule
 * running now, or the default list when none runs, and sets an alarm that starts it again at the
 * next schedule start or end. It stops itself once the intents are handled.
 */
public class SchedulingService extends IntentService {

    private static final String TAG = "SchedulingService";

    private static final String ACTION_ALARM = "CHANGING_ACTION_ALARM";

    private static final String ACTION_CONFIG_CHANGED = "ACTION_CONFIG_CHANGED";

    /**
     * The alarm may fire up to this many milliseconds after the event.
     */
    private static final long ALARM_WINDOW = 60000;

    public SchedulingService() {
        super(TAG);
    }

    public static Intent createIntent(String action) {
        return IntentUtils.createIntent(SchedulingService.class).setAction(action);
    }

    public static void launch() {
        AppContext.context.startService(createIntent(ACTION_CONFIG_CHANGED));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_ALARM.equals(intent.getAction()) || ACTION_CONFIG_CHANGED.equals(intent.getAction())) {
            applySchedules();
        } else {
            Logger.error(TAG, "onHandleIntent(): unknown action %s", intent.getAction());
        }
    }

    private void applySchedules() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // One alarm for the app: the same request code and intent replace the one set before.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, createIntent(ACTION_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (!AppConfig.isSchedulesEnabled()) {
            Logger.debug(TAG, "applySchedules(): schedules disabled");
            alarmManager.cancel(alarmIntent);
            SchedulesFragment.setActiveSchedule(false);
            return;
        }

        Schedule schedule = ScheduleTable.getCurrentSchedule(System.currentTimeMillis());
        if (schedule != null) {
            Logger.debug(TAG, "applySchedules(): schedule %s runs, list %s", schedule._id, schedule.listId);
            AppConfig.applyActiveList(schedule.listId, false);
        } else {
            // The default list, or the chosen list in schedule end mode 1.
            Logger.debug(TAG, "applySchedules(): no schedule runs, end mode %s", AppConfig.getScheduleEndMode());
            AppConfig.applyActiveListMode(false);
        }
        SchedulesFragment.setActiveSchedule(true);

        long nextEventTime = DataFactory.Holder.instance.schedules.getNextEventTime();
        if (nextEventTime == Long.MAX_VALUE) {
            alarmManager.cancel(alarmIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextEventTime, ALARM_WINDOW, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextEventTime, alarmIntent);
        }
    }
}
