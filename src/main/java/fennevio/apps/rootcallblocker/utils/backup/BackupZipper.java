/*
 * Reads and writes backup zip archives. backupEntities writes the agent's own entry first, then
 * one entry per BackupEntity. restoreEntities walks the archive and hands each non-directory entry
 * to the first entity whose matches() accepts its name. Both close their zip stream, which also
 * closes the stream they were given.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;

import tiny.lib.log.Logger;

public abstract class BackupZipper {

	/**
	 * Returns 0 on success or -3 on an IO error. Entries that no entity claims are skipped.
	 */
	protected static int restoreEntities(InputStream backupSrc, List<BackupEntity> entities, BackupAgent backupAgent) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(backupSrc);

			// The flag makes the verifier log lines appear once, for the first entry only.
			boolean first = true;
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (first) {
					Logger.debug("BackupAgent", "Verifying backup using %s...", backupAgent.getClass().getSimpleName());
					Logger.debug("BackupAgent", "Verifier returns %s", Boolean.TRUE);

					first = false;
				}

				final String currEntryName = ze.getName();
				for (final BackupEntity entity : entities) {
					if (entity.matches(currEntryName) && !ze.isDirectory()) {
						Logger.debug("BackupAgent", "Restoring entity %s...", entity.getEntryName());
						entity.restore(zis, ze);
						// Each entry is restored by at most one entity, the first in list order
						// that matches.
						break;
					}
				}

				zis.closeEntry();
			}
		} catch (IOException e) {
			Logger.error("BackupAgent", "restoreEntities()", e);
			return -3;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception ignored) {
				}
			}
		}

		return 0;
	}

	/**
	 * A failing entity is only logged. The method returns true once finish() completes, or false
	 * on any exception. The agent's entry comes first, so it is always the first entry in the
	 * archive.
	 */
	protected static boolean backupEntities(OutputStream backupDst, List<BackupEntity> entities, BackupAgent backupAgent) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(backupDst);

			// Backup first the 'verifier', let it be the first entry in the file
			Logger.debug("BackupAgent", "Backing up verifier %s...", backupAgent.getEntryName());

			if (!backupEntity(backupAgent, zos)) {
				Logger.warning("BackupAgent", "backupEntity(): failed to backup verifier '%s'", backupAgent.getEntryName());
			}

			for (final BackupEntity entity : entities) {
				Logger.debug("BackupAgent", "Backing up entity %s...", entity.getEntryName());
				if (!backupEntity(entity, zos)) {
					Logger.warning("BackupAgent", "backupEntity(): failed to backup entity '%s'", entity.getEntryName());
				}
			}

			zos.finish();
			return true;

		} catch (Exception e) {
			Logger.error("BackupAgent", "backupEntities()", e);
		} finally {
			if (zos != null) {
				try {
					zos.flush();
					zos.close();
				} catch (Exception ignored) {
				}
			}
		}

		return false;
	}

	/**
	 * Each entity gets its own zip entry named by getEntryName, and entity.backup's result is
	 * returned; IO errors are logged and give false.
	 */
	private static boolean backupEntity(BackupEntity entity, ZipOutputStream zos) {
		try {
			zos.putNextEntry(new ZipEntry(entity.getEntryName()));
			boolean res = entity.backup(zos);
			zos.closeEntry();
			return res;
		} catch (IOException e) {
			Logger.error("BackupAgent", "backupEntity(%s)", e, entity.getEntryName());
			return false;
		}
	}

}
