/*
 * Static helpers for the call blocker's UI and call handling. They cover bolding text, filling MMS
 * APN carrier settings when the carrier's own are not sane, and formatting times and special
 * numbers. They also convert between list positions and CallAction codes. A restart is a chain:
 * startMainActivity builds the launch intent, showRestartDialog asks for confirmation, and
 * scheduleRestart finishes tracked activities, sets a one-second alarm and kills the process.
 * toAction and actionToIndex are inverses over positions 0 to 7, and getCallHandlingName relies on
 * that to index the call_handling string array.
 */
package fennevio.apps.rootcallblocker.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ActivityTracker;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.mms.worker.ApnSettings;
import tiny.lib.phone.utils.apn.ApnHelper;

public abstract class AppUtils {

	/**
	 * CallAction codes are cached as ints so toAction and actionToIndex can compare plain ints;
	 * positions 0 to 7 in those methods index the call_handling string array.
	 */
	private final static int ALLOW = CallAction.Allow.code;
	private final static int HANGUP = CallAction.Hangup.code;
	private final static int IGNORE = CallAction.Ignore.code;
	private final static int ANSWER_AND_HANGUP_SHORT = CallAction.AnswerAndHangupShort.code;
	private final static int ANSWER_AND_HANGUP_MEDIUM = CallAction.AnswerAndHangupMedium.code;
	private final static int ANSWER_AND_HANGUP_LONG = CallAction.AnswerAndHangupLong.code;
	private final static int ANSWER_AND_HOLD = CallAction.AnswerAndHold.code;
	private final static int OFFLINE = CallAction.Offline.code;

	public static void setTextBold(TextView textView, boolean bold) {
		if (bold)
			textView.setTypeface(null, Typeface.BOLD);
		else
			textView.setTypeface(null, Typeface.NORMAL);
	}

	/**
	 * Overrides only when ApnSettings.isCarrierSane() is false, copying type, mmsc, mmsproxy and
	 * mmsport from the MMS APN bundle. A null bundle leaves the settings unchanged, and any
	 * exception is logged and swallowed, so callers never see a failure.
	 */
	public static void fillApnSettings() {
		try {
			// just return in case carrier settings are good
			if (ApnSettings.isCarrierSane())
				return;

			Bundle apnBundle = ApnHelper.Holder.INSTANCE.getMmsApnSettings();
			if (null != apnBundle) {
				String mmsc = apnBundle.getString("mmsc");
				String mmsproxy = apnBundle.getString("mmsproxy");
				String mmsport = apnBundle.getString("mmsport");

				ApnSettings.setCarrier(apnBundle.getString("type"), mmsc, mmsproxy, mmsport);
			}
		} catch (Exception e) {
			Logger.debug("Utils", "fillApnSettings()", e);
		}
	}

	/**
	 * The launch intent carries the password hash under "password". Nothing starts unless the user
	 * presses the restart button in the dialog.
	 */
	public static void startMainActivity(final Context context) {
		final int confirmMsgResId = AppResources.StringIds.rcb_app_name;
		final int msgResId = AppResources.StringIds.msgAppRestartRequired;

		final Intent startRootMmsActivitiesIntent = IntentUtils.newIntent(RcbMainActivity.class);
		startRootMmsActivitiesIntent.putExtra("password", AppConfig.getPasswordHash());
		startRootMmsActivitiesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppUtils.showRestartDialog(context, startRootMmsActivitiesIntent, confirmMsgResId, msgResId);
	}

	/**
	 * Order matters: tracked activities are finished first, then an alarm fires the launch intent
	 * 1000 ms later, and only then is the current process killed, so the relaunch runs in a fresh
	 * process. The kill happens even if scheduling threw.
	 */
	public static void scheduleRestart(Context context, Intent launchIntent) {
		try {
			ActivityTracker.finishAll(ActivityTracker.getActivities());

			// FLAG_IMMUTABLE is the mutability flag newer Android versions require on a
			// PendingIntent; request code 0 is used.
			PendingIntent intent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
			final AlarmManager mgr = (AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, intent);
		} catch (Exception e) {

		}

		// Kill the old process
		Process.killProcess(Process.myPid());
	}

	/**
	 * Only the positive button triggers scheduleRestart, and its label comes from the restart
	 * string. If the dialog cannot be built or shown, the error is logged and all tracked
	 * activities are finished without a restart.
	 */
	public static void showRestartDialog(final Context context, final Intent intent, int title, int msg) {
		try {
			Dialogs.create(title, msg, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						scheduleRestart(context, intent);
				}
			}, new int[] { AppResources.StringIds.restart }).show();
		} catch (Exception e) {
			Logger.debug("Utils", "showRestartDialog", e);

			try {
				ActivityTracker.finishAll(ActivityTracker.getActivities());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Gives a relative span at minute resolution with year and numeric date, followed by the clock
	 * time. For example, a time two hours ago reads like "2 hours ago" plus the time. If that
	 * throws, it falls back to the absolute date and time.
	 */
	public static CharSequence formatRelativeTime(Context context, long when) {
		try {

			return DateUtils.getRelativeTimeSpanString(when, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_NUMERIC_DATE)
					+ " " + DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME);

		} catch (Exception e) {
		}

		return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * For example, 3 gives AnswerAndHangupShort's code; any position outside 0 to 7 returns -1.
	 */
	public static int toAction(int which) {
		switch (which) {
		case 0:
			return ALLOW;

		case 1:
			return HANGUP;

		case 2:
			return IGNORE;

		case 3:
			return ANSWER_AND_HANGUP_SHORT;

		case 4:
			return ANSWER_AND_HANGUP_MEDIUM;

		case 5:
			return ANSWER_AND_HANGUP_LONG;

		case 6:
			return ANSWER_AND_HOLD;

		case 7:
			return OFFLINE;

		default:
			return -1;
		}
	}

	/**
	 * The action must be one of the eight cached codes, because actionToIndex returns -1 for any
	 * other, which is not a valid array index.
	 */
	public static String getCallHandlingName(CallAction action) {
		return AppContext.context.getResources().getStringArray(AppResources.ArrayIds.call_handling)[actionToIndex(action.code)];
	}

	/**
	 * The checks run in a different order from the positions, but each code maps to the position
	 * toAction gives it: HANGUP gives 1 and toAction(1) gives HANGUP. Unknown codes give -1.
	 */
	public static int actionToIndex(int action) {
		if (action == ALLOW)
			return 0;
		if (action == IGNORE)
			return 2;
		if (action == ANSWER_AND_HANGUP_SHORT)
			return 3;
		if (action == HANGUP)
			return 1;
		if (action == ANSWER_AND_HOLD)
			return 6;
		if (action == ANSWER_AND_HANGUP_MEDIUM)
			return 4;
		if (action == ANSWER_AND_HANGUP_LONG)
			return 5;
		if (action == OFFLINE)
			return 7;

		return -1;
	}

	/**
	 * The sentinels "-1" and "-2" become the localized unknown and restricted labels; any other
	 * value, null included, is returned unchanged.
	 */
	public static String formatNumber(String number) {
		if ("-1".equals(number)) {
			return AppContext.context.getString(AppResources.StringIds.number_unknown);
		}
		if ("-2".equals(number)) {
			return AppContext.context.getString(AppResources.StringIds.number_restricted);
		}
		return number;
	}

	/**
	 * Two null-or-empty values count as equal; otherwise the values must be identical after
	 * trimming. " 555 " matches "555", but "+1555" does not match "1555".
	 */
	public static boolean isSameNumber(String a, String b) {
		return (StringUtils.isEmpty((CharSequence) a) && StringUtils.isEmpty((CharSequence) b))
				|| (org.apache.commons.lang3.StringUtils.trimToEmpty(a).equals(org.apache.commons.lang3.StringUtils.trimToEmpty(b)));
	}

}
