/*
 * Saves each file a subclass lists as its own zip entry prefixed with getEntryName, and restores
 * any entry carrying that prefix into getDirectory.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class DirectoryEntity extends FileEntity {

    @Override
    public final boolean matches(String entryName) {
        return entryName.startsWith(getEntryName());
    }

    @Override
    public boolean restore(ZipInputStream zipIn, ZipEntry entry) {
        File directory = getDirectory();
        directory.mkdirs();
        // Removing the prefix gives the file name; for example, entry name files/ and entry
        // files/a.txt give a.txt inside the directory.
        File currentFile = new File(directory, entry.getName().replace(getEntryName(), ""));
        // reject entries that would be written outside the target directory
        try {
            // The separator is appended so that a sibling such as dir2 does not pass as being
            // inside dir. A name that resolves to the directory itself is refused too.
            if (!currentFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
                return false;
        } catch (IOException e) {
            return false;
        }
        return restoreFile(zipIn, currentFile);
    }

    @Override
    public final boolean backup(ZipOutputStream zipOut) {
        File[] files = listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                backupFile(zipOut, file);
            }
        }
        // Returns true even when some files fail to copy or none exist, because backupFile's
        // result is ignored.
        return true;
    }

    protected abstract File[] listFiles();

    protected abstract File getDirectory();
}
