package fennevio.apps.rootcallblocker.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;

/**
 * The old-database import is offered to pro installs only, so this test sits in the billing package,
 * where the billing stand-in can be set paid.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDatabaseImportReportTest {

	/**
	 * An old database that can't be read fails the import; the error offers a report, which goes
	 * out as text through the share chooser.
	 */
	@Test
	public void failedImportOffersToSendReport() throws Exception {
		PaidForTests.setPaid(true);
		Application app = RuntimeEnvironment.getApplication();
		// an old database without its tables
		SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("rcbdatabase"), null).close();

		Robolectric.buildActivity(RcbMainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msgImportOldDatabase), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog error = prompt;
		for (long end = System.currentTimeMillis() + 60000; error == prompt && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			error = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals(app.getString(R.string.errImportDatabase), shadowOf(error).getMessage().toString());
		assertTrue(app.getDatabasePath("rcbdatabase").exists());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Error importing database."));
		// the recent log lines go with it
		assertTrue(text.contains("import failed"));
	}
}
