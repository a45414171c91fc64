/*
 * Tests the settings entry of the zip backup through SettingsBackup. It stores a boolean, an int,
 * a long and a string with quotes and spaces, and writes them into a zip entry. It then changes
 * them, sets a value that was not in the backup, and flips the root keys. Restoring that entry
 * must bring back each stored value with its type, reset the extra value to its default, and leave
 * the root keys at their new values.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.backup2.SettingsBackup;

@RunWith(RobolectricTestRunner.class)
public class BaseConfigTest {

	/**
	 * The settings entry of a backup brings back each kind of value with its type, drops settings
	 * made since, and leaves the root keys as they are now.
	 */
	@Test
	public void settingsEntryRestoresValuesByTypeAndKeepsRootKeys() throws Exception {
		AppConfig.setFullScreen(true);
		AppConfig.setNotifyLedBlinkLen(1500);
		AppConfig.setSessionLength(90000L);
		// Quotes and spaces in a string value must survive the backup format unchanged.
		AppConfig.setNotifySoundRingtone("content://media/1?title=\"a b\"");
		// Root keys saved as requested true and root mode false, the opposite of the values set
		// before restore.
		AppConfig.setRootRequested(true);
		AppConfig.setRootMode(false);
		SettingsBackup settings = new SettingsBackup();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entry takes its name from SettingsBackup, and matches must later accept that
			// same name on restore.
			zip.putNextEntry(new ZipEntry(settings.getEntryName()));
			assertTrue(settings.backup(zip));
			zip.closeEntry();
		}

		AppConfig.setFullScreen(false);
		AppConfig.setNotifyLedBlinkLen(100);
		AppConfig.setSessionLength(30000L);
		AppConfig.setNotifySoundRingtone("other");
		// Set only after the backup, so it is absent from it.
		AppConfig.setNotifyLedPauseLen(700);
		AppConfig.setRootRequested(false);
		AppConfig.setRootMode(true);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			ZipEntry entry = zip.getNextEntry();
			assertTrue(settings.matches(entry.getName()));
			assertTrue(settings.restore(zip, entry));
		}

		assertTrue(AppConfig.isFullScreen());
		assertEquals(1500, AppConfig.getNotifyLedBlinkLen());
		assertEquals(90000L, AppConfig.getSessionLength());
		assertEquals("content://media/1?title=\"a b\"", AppConfig.getNotifySoundRingtone());
		// not in the backup: back to its default
		assertEquals(2000, AppConfig.getNotifyLedPauseLen());
		// Restore leaves root keys alone, so these keep the values set after the backup, not the
		// saved ones.
		assertFalse(AppConfig.isRootRequested());
		assertTrue(AppConfig.isRootMode());
	}
}
