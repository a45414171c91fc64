/*
 * Creates and clears a private SQLite database whose tables mirror the platform message store.
 * getInstance builds one shared helper from the application context. SQLiteOpenHelper calls
 * onCreate once, the first time the database is opened, to build the eleven tables. wipeData
 * deletes every row of the tables named in TABLES in one transaction, then deletes the files in
 * the private parts folder through wipePartsFiles.
 */
package tiny.lib.phone.mms.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import tiny.lib.log.Logger;

/**
 * The app's own SMS/MMS store ("mmssms.db"), laid out like the phone's message store: MMS
 * headers in pdu, their parts in part (part files in the private "parts" folder, app_parts) and
 * addresses in addr, SMS in sms, conversations in threads.
 */
public final class MmsSmsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mmssms.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file. onUpgrade
     * does nothing, so raising the number alone leaves an existing database with its old tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * wipeData empties exactly these tables. The list names the same eleven tables onCreate
     * builds, so a table added there has to be added here too, or it keeps its rows.
     */
    private static final String[] TABLES = {"addr", "attachments", "canonical_addresses", "drm", "part", "pdu",
            "rate", "raw", "sms", "sr_pending", "threads"};

    /**
     * The shared helper, created on first use under the class lock in getInstance.
     */
    private static MmsSmsDatabaseHelper instance;

    /**
     * Used only to find the parts folder in wipePartsFiles. It is the application context whenever
     * one is available, so holding it does not keep a short-lived context alive.
     */
    private final Context context;

    private MmsSmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so two first callers can't build two helpers. Calls after the first ignore
     * their context argument and return the helper already built.
     */
    public static synchronized MmsSmsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Falls back to the given context when getApplicationContext returns null.
            instance = new MmsSmsDatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted pdu row, so an old id never
        // names a new message.
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER,"
                + " ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                + " type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE rate (sent_time INTEGER)");
        db.execSQL("CREATE TABLE drm (_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, date INTEGER, reference_number INTEGER, count INTEGER,"
                + " sequence INTEGER, destination_port INTEGER, address TEXT, sub_id INTEGER DEFAULT -1, pdu TEXT)");
        db.execSQL("CREATE TABLE attachments (sms_id INTEGER PRIMARY KEY, content_url TEXT, offset INTEGER)");
        db.execSQL("CREATE TABLE sr_pending (reference_number INTEGER, action TEXT, data TEXT)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties every table and deletes the part files.
     */
    public void wipeData() {
        final SQLiteDatabase db = getWritableDatabase();
        // One transaction, so all tables are emptied together. If a delete throws, endTransaction
        // runs without setTransactionSuccessful, and the deletes already made are rolled back.
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                // A null where clause deletes every row of the table.
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the commit. The files live outside the database, so the transaction does not
        // cover them.
        wipePartsFiles();
    }

    /**
     * Deletes the files of the parts folder; a file that can't be deleted is logged and skipped.
     */
    public void wipePartsFiles() {
        // getDir creates the folder when it is missing. listFiles returns null when the folder
        // can't be listed, and then there is nothing to delete.
        final File[] files = context.getDir("parts", Context.MODE_PRIVATE).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // File.delete removes only files and empty folders, so a subfolder with content is
            // logged and left in place.
            if (!file.delete()) {
                Logger.warn("MmsSmsDatabaseHelper", "wipePartsFiles(): can't delete %s", file);
            }
        }
    }
}
