/*
 * Stores backup entities in a single file at a fixed directory and file name, and reads them back.
 * The actual writing and reading go through BackupZipper's backupEntities and restoreEntities.
 * Each of these is given a fresh VerifierEntity alongside the caller's entities. This class only
 * creates, opens and closes the file, and turns failures into false or error codes.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;
import fennevio.apps.rootcallblocker.utils.backup2.VerifierEntity;
import tiny.lib.log.Logger;

public final class FileBackupAgent extends BackupZipper {

    private final String directory;
    private final String fileName;

    public FileBackupAgent(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    /**
     * Builds the path without touching the disk; restore checks that the file exists, and backup
     * creates the directory first.
     */
    final File getBackupFile() {
        return new File(new File(this.directory), this.fileName);
    }

    public final boolean backup(List<BackupEntity> entities) {
        FileOutputStream out = null;
        try {
            File backupFile = null;
            File dir = new File(this.directory);
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets that case continue. backupFile stays null only when the path cannot be made
            // into a directory.
            if (dir.mkdirs() || dir.isDirectory())
                backupFile = new File(dir, this.fileName);
            if (null == backupFile)
                return false;
            out = new FileOutputStream(backupFile);
            return backupEntities(out, entities, new VerifierEntity());
        } catch (Exception e) {
            Logger.d("FileBackupAgent", e);
        } finally {
            // Flush and close run on success and failure alike and their errors are dropped, so
            // the value returned above comes only from backupEntities.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Accepts any InputStream, so content that was not read from this agent's file can be restored
     * with the same verifier setup.
     */
    public static int readEntries(InputStream fin, List<BackupEntity> entities) {
        return restoreEntities(fin, entities, new VerifierEntity());
    }

    /**
     * Returns -4 when the backup file is absent and -3 when opening or reading throws. Any other
     * value comes from restoreEntities.
     */
    public final int restore(List<BackupEntity> entities) {
        FileInputStream fin = null;
        try {
            File backupFile = getBackupFile();
            if (!backupFile.exists())
                return -4;
            fin = new FileInputStream(backupFile);
            return readEntries(fin, entities);
        } catch (Exception e) {
            Logger.log("FileBackupAgent", e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ignored) {
                }
            }
        }
        return -3;
    }
}
