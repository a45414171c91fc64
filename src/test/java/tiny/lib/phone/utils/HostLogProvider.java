/*
 * Keeps both tables in one SQLite database held in memory and created in onCreate. table() routes
 * each URI by its authority: call-log URIs use calls, and every other authority uses sms. Only
 * query and insert touch the data; update and delete change nothing and report 0 rows.
 */
package tiny.lib.phone.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The phone's call-log and SMS providers as the tests register them: rows kept in a database in
 * memory, queried with the caller's selection and sort order.
 */
public class HostLogProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives a database that lives only in memory, so its rows go away with the
		// provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER, new INTEGER)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		// Any authority other than the call log's, such as "sms", maps to the sms table.
		return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "sms";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The rowid is appended to the caller's URI, so ContentUris.parseId yields the new row's
		// id. If the insert fails, SQLiteDatabase.insert returns -1 and that is appended instead.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
