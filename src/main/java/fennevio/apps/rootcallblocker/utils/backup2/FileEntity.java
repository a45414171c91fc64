/*
 * Copies single files into and out of zip streams in 8192-byte chunks. backupFile adds one entry
 * per file, named getEntryName plus the file name, which is the prefix DirectoryEntity matches on.
 * restoreFile writes the current entry of a ZipInputStream to a file. Both methods catch and log
 * every failure and report it as false.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import tiny.lib.log.Logger;

public abstract class FileEntity extends AbstractBackupEntity {

    private static final String TAG = "FileBackupEntity";

    protected final boolean backupFile(ZipOutputStream zipOut, File file) {
        BufferedInputStream origin = null;
        boolean result = false;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            origin = new BufferedInputStream(fi);
            byte data[] = new byte[8192];
            // For example, entry name logs/ and file a.txt give the entry logs/a.txt.
            ZipEntry entry = new ZipEntry(getEntryName() + file.getName());
            zipOut.putNextEntry(entry);
            int count = 0;
            // The loop ends at end of file, when read returns -1; result becomes true only after
            // the whole file has been copied.
            while ((count = origin.read(data)) > 0) {
                zipOut.write(data, 0, count);
            }
            result = true;
        } catch (Exception e) {
            Logger.d(TAG, "Error", e);
        } finally {
            try {
                // closeEntry runs even after a failure, so a partly written entry is still closed.
                zipOut.closeEntry();
            } catch (Exception e) {
                Logger.d(TAG, "Error", e);
            }

            if (origin != null) {
                try {
                    origin.close();
                } catch (Exception e) {
                    Logger.d(TAG, "Error", e);
                }
            }

            if (fi != null) {
                try {
                    fi.close();
                } catch (Exception e) {
                    Logger.d(TAG, "Error", e);
                }
            }

        }
        return result;
    }

    /**
     * Uses no instance state; any existing file at the path is truncated and overwritten.
     */
    protected static boolean restoreFile(ZipInputStream zipIn, File file) {
        boolean result = false;
        BufferedOutputStream out = null;
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            out = new BufferedOutputStream(fo);
            byte data[] = new byte[8192];
            int count = 0;
            // ZipInputStream.read returns -1 at the end of the current entry, so only that entry's
            // bytes are copied.
            while ((count = zipIn.read(data)) > 0) {
                out.write(data, 0, count);
            }
            result = true;
        } catch (Exception e) {
            Logger.d(TAG, "Error", e);
        } finally {
            try {
                // Closing the entry skips any unread data, leaving zipIn ready for getNextEntry
                // even when the copy failed.
                zipIn.closeEntry();
            } catch (Exception e) {
                Logger.d(TAG, "Error", e);
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.d(TAG, "Error", e);
                }
            }

            if (fo != null) {
                try {
                    fo.close();
                } catch (Exception e) {
                    Logger.d(TAG, "Error", e);
                }
            }
        }
        return result;
    }
}
