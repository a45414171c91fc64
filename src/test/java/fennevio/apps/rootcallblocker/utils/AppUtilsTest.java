/*
 * Tests the restart path that a language change in settings triggers. Picking a language opens a
 * dialog saying a restart is needed. Confirming it schedules an alarm that reopens the main screen
 * one second later, finishes the activity and kills the process. Calling the application's
 * onCreate again stands in for the new process, which then applies the chosen locale.
 */
package fennevio.apps.rootcallblocker.utils;

import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.choose;
import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Test
	public void restartDialogSchedulesMainScreenAndEndsProcess() {
		SettingsFragment settings = openSettings();
		// choose and openSettings come from SettingsFragmentTest. Index 1 of the language
		// preference is the choice the last asserts expect to give "en".
		choose(settings.getView().findViewById(R.id.prefLanguage), 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.msgAppRestartRequired), shadowOf(dialog).getMessage().toString());
		// Read just before the click. Robolectric's elapsed clock does not move on its own, so the
		// alarm's trigger time must be exactly this plus 1000 ms.
		long pressed = SystemClock.elapsedRealtime();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(pressed + 1000, alarm.getTriggerAtMs());
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RcbMainActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent carries the stored password hash under "password".
		assertEquals(AppConfig.getPasswordHash(), restart.getStringExtra("password"));
		assertTrue(shadowOf(alarm.operation).isActivity());
		assertTrue(settings.getActivity().isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// the new process's start applies the chosen language (en) in place of the phone's (en_US)
		assertEquals(Locale.US, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
		// Rerunning onCreate plays the part of the restarted process. Only then does the
		// configuration switch from the phone's en_US to the saved "en".
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(new Locale("en"), RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
	}
}
