package tiny.lib.sorm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import tiny.lib.misc.Strings;
import tiny.lib.misc.context.AppContext;

/**
 * The one handle on the application database. The file is named by the registered DbSchema and
 * opened on first use; readable and writable access share the same connection.
 */
public final class Database {

    private static Database instance;

    public final SQLiteDatabase database;

    private Database(SQLiteDatabase database) {
        this.database = database;
    }

    public static synchronized Database get() {
        if (instance == null) {
            File file = getFile();
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Rollback journal instead of WAL: committed data is then always in the main file,
            // which DatabaseManager copies for backups.
            db.disableWriteAheadLogging();
            instance = new Database(db);
        }
        return instance;
    }

    public static Database getInstance() {
        return get();
    }

    public static Database getReadable() {
        return get();
    }

    public static Database getWritable() {
        return get();
    }

    static File getFile() {
        return AppContext.context.getDatabasePath(Strings.getService(DbSchema.class).getDatabaseName());
    }

    /**
     * Closes the connection; the next get() opens the file again.
     */
    static synchronized void close() {
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
    }

    public Cursor rawQuery(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }

    public void execute(String sql) {
        database.execSQL(sql);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }
}
