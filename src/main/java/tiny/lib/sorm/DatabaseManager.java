package tiny.lib.sorm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import tiny.lib.log.Logger;

/**
 * Copies the database file into the current zip entry, and back. The caller opens and closes the
 * entries.
 */
public final class DatabaseManager {

    private static final String TAG = "DatabaseManager";
    private static final DatabaseManager instance = new DatabaseManager();

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * The copy runs inside an exclusive transaction, so no other write changes the file meanwhile.
     */
    public boolean backup(ZipOutputStream zipOut) {
        Database db = Database.get();
        db.beginTransaction();
        try {
            InputStream in = new FileInputStream(Database.getFile());
            try {
                copy(in, zipOut);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "backup()", e);
            return false;
        } finally {
            db.database.endTransaction();
        }
    }

    /**
     * Writes the entry to a temporary file, then closes the database and moves the file into
     * place. The next Database.get() opens the restored file; cursors still open keep reading the
     * old one until they are closed.
     */
    public boolean restore(ZipInputStream zipIn) {
        File file = Database.getFile();
        File restored = new File(file.getPath() + ".restore");
        try {
            OutputStream out = new FileOutputStream(restored);
            try {
                copy(zipIn, out);
            } finally {
                out.close();
            }
            synchronized (Database.class) {
                Database.close();
                new File(file.getPath() + "-journal").delete();
                if (!restored.renameTo(file)) {
                    Logger.error(TAG, "restore(): cannot replace %s", file);
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "restore()", e);
            restored.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
    }
}
