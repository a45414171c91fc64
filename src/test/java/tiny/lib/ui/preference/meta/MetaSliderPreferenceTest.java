/*
 * Opens the settings page and drives the LED blink-length slider through its dialog. It checks the
 * value shown and stored after OK, and that Cancel leaves the value alone. open clicks the
 * preference and finds the SeekBar in the latest dialog, and press clicks a dialog button. Both
 * idle the main looper so the click takes effect before the next check.
 */
package tiny.lib.ui.preference.meta;

import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.find;
import static fennevio.apps.rootcallblocker.ui.fragments.SettingsFragmentTest.openSettings;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MetaSliderPreferenceTest {

	@Before
	public void freshInstall() {
		// Turns LED notification on before each test, the state the slider is checked in.
		AppConfig.setNotifyLedEnabled(true);
	}

	/**
	 * The LED-on slider of the settings page opens on its stored value within the layout's range,
	 * reports a move to the page (which stores it) and keeps and shows the new value; Cancel
	 * changes nothing.
	 */
	@Test
	public void sliderReportsChangeToItsListenerAndKeepsItsValue() {
		MetaSliderPreference blink = openSettings().getView().findViewById(R.id.prefNotifyCallsLedBlinkLen);
		assertEquals(500, blink.getPosition());

		SeekBar seek = open(blink);
		assertEquals(500, seek.getProgress());
		seek.setProgress(1500);
		// Moving the SeekBar alone stores nothing; the positive button commits 1500.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1500, AppConfig.getNotifyLedBlinkLen());
		assertEquals(1500, blink.getPosition());
		// The preference's widget frame shows the value formatted by formatValue.
		assertEquals(blink.formatValue(1500), find(blink.widgetFrame, TextView.class).getText().toString());

		open(blink).setProgress(3000);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1500, AppConfig.getNotifyLedBlinkLen());
		// A newly opened settings page reads the stored value, which is still 1500 after Cancel.
		assertEquals(1500, ((MetaSliderPreference) openSettings().getView().findViewById(R.id.prefNotifyCallsLedBlinkLen)).getPosition());
	}

	private static SeekBar open(MetaPreference<?> preference) {
		((ViewGroup) preference).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return find(dialog.getWindow().getDecorView(), SeekBar.class);
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
