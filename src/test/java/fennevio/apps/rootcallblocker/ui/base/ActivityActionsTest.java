/*
 * Tests that password protection set up in settings is enforced when the launcher activity starts.
 * The cases are a text password, a pattern, a session length during which no prompt appears, and a
 * dialer-code type that is turned off at start. launch builds the launcher activity and lays it
 * out at 480 by 800 so the SecureView prompt and the pattern grid have a size. submit types into
 * the prompt, and draw turns dot numbers into touch events. The settings steps reuse helpers from
 * SettingsFragmentTest.
 */
package fennevio.apps.rootcallblocker.ui.base;

import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.enter;
import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.find;
import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.openSettings;
import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.widgets.SecureView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.ui.preference.meta.MetaSwitchPreference;
import tiny.lib.ui.widget.LockPatternView;

@RunWith(RobolectricTestRunner.class)
public class ActivityActionsTest {

	@Before
	public void installedWithRootAsked() {
		// This is set before each test, ahead of any screen being built.
		AppConfig.setRootRequested(true);
	}

	@Test
	public void textPasswordSetInSettingsIsAskedOnStart() throws Exception {
		MetaSwitchPreference password = openSettings().getView().findViewById(R.id.prefSecurityPassword);
		// The switch's inner CompoundButton is clicked; this opens a dialog to choose the password
		// type, where negative means text and positive means pattern.
		find(password, CompoundButton.class).performClick();
		press(DialogInterface.BUTTON_NEGATIVE); // textual
		// The password is entered twice, once to set it and once to confirm it.
		enter("s3cret");
		enter("s3cret");
		assertTrue(password.isChecked());

		Activity start = launch();
		SecureView prompt = find(start.getWindow().getDecorView(), SecureView.class);
		assertNotNull(prompt);
		submit(prompt, "wrong");
		// A wrong password starts nothing.
		assertNull(shadowOf(start).getNextStartedActivity());
		submit(prompt, "s3cret");
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(RcbMainActivity.class.getName(), main.getComponent().getClassName());

		// the hash handed on opens the main screen; a wrong one leaves it behind the prompt
		Activity opened = Robolectric.buildActivity(RcbMainActivity.class, main).setup().get();
		assertNull(find(opened.getWindow().getDecorView(), SecureView.class));
		Activity guessed = Robolectric.buildActivity(RcbMainActivity.class, new Intent(main).putExtra("password", "x")).setup().get();
		assertNotNull(find(guessed.getWindow().getDecorView(), SecureView.class));
	}

	@Test
	public void patternSetInSettingsIsAskedOnStart() throws Exception {
		MetaSwitchPreference password = openSettings().getView().findViewById(R.id.prefSecurityPassword);
		find(password, CompoundButton.class).performClick();
		press(DialogInterface.BUTTON_POSITIVE); // pattern
		// The pattern dialog's window is used as the surface to draw on.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Dots 0, 1, 2, 5 are the top row left to right, then the middle-right dot; the pattern is
		// drawn twice to set and confirm it.
		draw(dialog, 0, 1, 2, 5);
		draw(dialog, 0, 1, 2, 5);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(password.isChecked());
		// Type 1 is the pattern; the other test uses 0 for text and 2 for a dialer code.
		assertEquals(1, AppConfig.getPasswordType());

		Activity start = launch();
		View screen = start.getWindow().getDecorView();
		// Dots 0, 3, 6 form the left column, a different pattern, so nothing is started.
		draw(screen, 0, 3, 6);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(start).getNextStartedActivity());
		draw(screen, 0, 1, 2, 5);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(RcbMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sessionLastsItsLengthAndDialerCodeIsUndoneOnStart() throws Exception {
		// A text password with sessions of 60000 ms, which is 60 s.
		AppConfig.setPasswordHash("pw");
		AppConfig.setPasswordType(0);
		AppConfig.setPasswordEnabled(true);
		AppConfig.setSessionsEnabled(true);
		AppConfig.setSessionLength(60000);

		// a prompt left unanswered starts no session: the icon again 5 s later prompts again
		assertNotNull(find(launch().getWindow().getDecorView(), SecureView.class));
		// Under Robolectric, SystemClock.sleep advances the simulated clock rather than blocking.
		SystemClock.sleep(5000);
		Activity first = launch();
		submit(find(first.getWindow().getDecorView(), SecureView.class), "pw");
		assertNotNull(shadowOf(first).getNextStartedActivity());
		// This launch is 59 s after the unlock, within the 60 s session, so there is no prompt and
		// the main screen starts directly.
		SystemClock.sleep(59000);
		Activity within = launch();
		assertNull(find(within.getWindow().getDecorView(), SecureView.class));
		assertNotNull(shadowOf(within).getNextStartedActivity());
		// This launch is 61 s after the previous one and 120 s after the unlock, both past 60 s,
		// so the prompt is back.
		SystemClock.sleep(61000);
		Activity after = launch();
		assertNotNull(find(after.getWindow().getDecorView(), SecureView.class));
		assertNull(shadowOf(after).getNextStartedActivity());

		// a dialer code (type 2) is not kept: the start turns protection off and opens the app
		AppConfig.setPasswordType(2);
		Activity dialer = launch();
		// The start resets the type to 0 and disables the password.
		assertEquals(0, AppConfig.getPasswordType());
		assertFalse(AppConfig.isPasswordEnabled());
		assertEquals(RcbMainActivity.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity launch() throws Exception {
		// The launcher intent and activity class come from SecureLauncherActivityTest.
		Intent intent = SecureLauncherActivityTest.launcherIntent();
		Activity activity = Robolectric.buildActivity(SecureLauncherActivityTest.activityClass(intent), intent).setup().get();
		View decor = activity.getWindow().getDecorView();
		// Measuring and laying out gives the prompt and the grid real sizes, which draw needs to
		// compute dot positions.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return activity;
	}

	private static void submit(SecureView prompt, String password) {
		((android.widget.EditText) prompt.findViewById(R.id.editPassword)).setText(password);
		prompt.findViewById(R.id.buttonOk).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Drags a finger over the grid's dots, numbered 0 to 8 row by row.
	 */
	private static void draw(View window, int... dots) {
		LockPatternView grid = find(window, LockPatternView.class);
		// A dialog window may not be laid out yet. It is measured with an AT_MOST height so it can
		// wrap its content, then laid out at its measured size.
		if (grid.getWidth() == 0) {
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		}
		// The grid is a square: its side is the smaller of the inner width and height, and it is
		// centred in the padded area, so left and top add half the leftover space.
		float side = Math.min(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(),
				grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom());
		float left = grid.getPaddingLeft() + (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() - side) / 2;
		float top = grid.getPaddingTop() + (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() - side) / 2;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			// Dot d is in column d % 3 and row d / 3, with its centre at (index + 0.5) × side / 3.
			// For example, dot 5 with side 300 gives x = left + 250 and y = top + 150.
			float x = left + side / 3 * (dots[i] % 3 + 0.5f);
			float y = top + side / 3 * (dots[i] / 3 + 0.5f);
			// The first point is DOWN and the rest are MOVE, all with the same timestamp, and UP
			// follows at the last point. One dot gives DOWN then UP, and no dots sends nothing.
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == dots.length - 1) {
				grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}
}
