/*
 * Drives the main screen's backup page through its six buttons and checks what each store gives
 * back. roundTrip seeds a setting, a list entry, an SMS row and two part files, then backs up. It
 * then flips the settings, deletes the entry and wipes the SMS store, restores, and checks that
 * the seeded values return while the root-requested flag keeps its later value. A second test
 * hands a truncated message entry straight to MmsSmsBackup and checks that an existing SMS row
 * survives the failed restore.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.backup2.MmsSmsBackup;
import tiny.lib.phone.mms.providers.MmsSmsDatabaseHelper;
import tiny.lib.sorm.Queries;
import tiny.lib.sync.host.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {

	/**
	 * Set by each test. Only the first test sets page and buttons, which click and assertShows
	 * read.
	 */
	private Application app;
	private View page;
	private List<Button> buttons;

	/**
	 * Settings, list entries, the in-app SMS store and the part files come back from each store;
	 * the root keys keep their present values and the verifier leads the file. Before any backup
	 * exists, each restore shows its failure.
	 */
	@Test
	public void backsUpAndRestoresThroughEachStore() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Page index 4 is the backup page. Idling the looper lets its fragments attach before they
		// are searched.
		RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(4)).setup().get();
		ShadowLooper.idleMainLooper();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BackupFragment) {
				page = fragment.getView();
			}
		}
		assertNotNull("page 4 is the backup page", page);
		buttons = new ArrayList<Button>();
		// Buttons are gathered in view order. Even indices back up and odd ones restore: 0/1 for
		// the memory card, and 2/3 and 4/5 for the two remote stores.
		collectButtons(page, buttons);
		// back up and restore for the memory card, Dropbox and Drive
		assertEquals(6, buttons.size());

		// These restores run before any round trip, so no backup exists yet and each shows its own
		// not-found message.
		click(1);
		assertShows(R.string.restore_not_found);
		click(3);
		assertShows(R.string.errDropboxNotFound);
		click(5);
		assertShows(R.string.errDeployUnknown);

		roundTrip(0, 1);
		// The memory-card backup is written to rcb2/rcb2.bck under external storage.
		File backup = new File(Environment.getExternalStorageDirectory(), "rcb2/rcb2.bck");
		try (ZipFile zip = new ZipFile(backup)) {
			// The verifier must be the zip's first entry and must hold only the purchase key, set
			// to false.
			assertEquals("verifier.ent", zip.entries().nextElement().getName());
			String verifier = new String(zip.getInputStream(zip.getEntry("verifier.ent")).readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("{\"key_purchased\":false}", verifier);
		}

		// Dropbox up, Drive down; then Drive up (an update in place), Dropbox down
		roundTrip(2, 5);
		File stored = new File(CloudStandIn.getFolder(), "rcb2.bck");
		assertFalse("the local copy of a remote backup is deleted", new File(app.getDir("remotes", 0), "rcb2.bck").exists());
		// Setting the time to 0 makes the next upload visible. Afterwards there must still be one
		// file, with a later time, so the backup replaced it rather than adding a second file.
		assertTrue(stored.setLastModified(0));
		roundTrip(4, 3);
		assertEquals(1, CloudStandIn.listFiles().size());
		assertTrue(stored.lastModified() > 0);
	}

	/**
	 * The restore must fail on a cut-off message entry without emptying the table first.
	 */
	@Test
	public void aBrokenMessageEntryKeepsTheMessages() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("body", "kept");
		MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase().insert("sms", null, values);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("mmssms.ent"));
			// The JSON stops after the first table's name, so it cannot be parsed.
			zip.write("{\"tables\":[{\"name\":\"sms\"".getBytes(StandardCharsets.UTF_8));
		}
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// getNextEntry positions the stream at the entry before restore reads it; false reports
		// the failure.
		assertFalse(new MmsSmsBackup().restore(in, in.getNextEntry()));
		SQLiteDatabase sms = MmsSmsDatabaseHelper.getInstance(app).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(sms, "sms", "body=?", new String[] {"kept"}));
	}

	/**
	 * Backs up with one button and restores with another, checking each kind of data on the way
	 * back.
	 */
	private void roundTrip(int backupButton, int restoreButton) throws Exception {
		// Values before the backup. Afterwards full screen goes false and root-requested goes
		// true. The restore must bring full screen back to true, but must leave root-requested at
		// true, because root keys are not restored.
		AppConfig.setFullScreen(true);
		AppConfig.setRootRequested(false);
		Entry entry = new Entry();
		entry.entryType = Entry.TYPE_NUMBER;
		entry.entryName = "Bob";
		entry.entryNumber = "5551234";
		entry.listId = AppConfig.getActiveListId();
		// Saved into the active list so that the backup includes it.
		entry.save();
		SQLiteDatabase sms = MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("address", "5551234");
		values.put("body", "hello");
		sms.insert("sms", null, values);
		File parts = app.getDir("parts", Context.MODE_PRIVATE);
		write(new File(parts, "PART_1"), "one");
		write(new File(parts, "PART_2"), "two");

		click(backupButton);
		assertShows(R.string.backup_done);

		AppConfig.setFullScreen(false);
		AppConfig.setRootRequested(true);
		entry.delete();
		// The entry is deleted and the SMS store wiped, so the rows found after the restore can
		// only come from the backup.
		MmsSmsDatabaseHelper.getInstance(app).wipeData();

		click(restoreButton);
		assertShows(R.string.restore_done);

		assertTrue(AppConfig.isFullScreen());
		assertTrue("root keys are kept", AppConfig.isRootRequested());
		// The restored entry is looked up by its old _id, so the restore must keep ids.
		Entry restored = Queries.from(Entry.class).where("_id=?", entry._id).first();
		assertEquals("5551234", restored.entryNumber);
		sms = MmsSmsDatabaseHelper.getInstance(app).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(sms, "sms", "body=?", new String[] {"hello"}));
		assertEquals("one", new String(Files.readAllBytes(new File(parts, "PART_1").toPath()), StandardCharsets.UTF_8));
		assertEquals("two", new String(Files.readAllBytes(new File(parts, "PART_2").toPath()), StandardCharsets.UTF_8));

		// Both stores are emptied again, so the next round trip starts with exactly one entry and
		// one "hello" row.
		restored.delete();
		MmsSmsDatabaseHelper.getInstance(app).wipeData();
	}

	private void click(int button) {
		// performClick returns true only when a click listener is attached, so a button without a
		// handler fails here.
		assertTrue(buttons.get(button).performClick());
		// the memory card asks for the storage permission first
		ShadowLooper.idleMainLooper();
	}

	private void assertShows(int messageId) {
		String message = app.getString(messageId);
		// Polls for up to 60 seconds, idling the main looper and sleeping 10 ms per pass, because
		// the message can appear only after work posted to the main thread has run.
		for (long end = System.currentTimeMillis() + 60000; !shows(page, message) && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checked once more after the loop, so a timeout fails with the awaited text.
		assertTrue("shows " + message, shows(page, message));
	}

	private static boolean shows(View view, String text) {
		// contentEquals compares against any CharSequence, so styled text still matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void collectButtons(View view, List<Button> buttons) {
		// Depth-first, in child order; a Button is added without looking inside it.
		if (view instanceof Button) {
			buttons.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
