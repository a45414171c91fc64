/*
 * Saves the listed message database tables as one JSON document in the "mmssms.ent" entry and
 * rebuilds them from it. Backup reads each table through the helper's readable database into
 * objects with "name", "meta_data" and "data" under "tables", plus "version" 1. Restore parses
 * that document, wipes the helper's data and reinserts every row through the writable database.
 * Every cell travels as a string, and NULL cells travel as the "%null%" marker.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.phone.mms.providers.MmsSmsDatabaseHelper;

public final class MmsSmsBackup extends AbstractBackupEntity {

	/**
	 * Tables are read in this order on backup, and restore inserts them in the order they appear
	 * in the document.
	 */
	private static final String[] TABLE_NAMES = { "addr", "attachments", "canonical_addresses", "drm", "part", "pdu",
			"rate", "raw", "sms", "sr_pending", "threads" };

	/**
	 * Each column gets the type Cursor.FIELD_TYPE_STRING because readTableToJson stores every cell
	 * with getString; restoreTable uses only the names, matched by position.
	 */
	private static JSONArray buildColumnMetaData(Cursor cursor) {
		JSONArray result = new JSONArray();
		String[] names = cursor.getColumnNames();
		for (String name : names) {
			try {
				JSONObject item = new JSONObject();
				item.put("name", name);
				item.put("type", Cursor.FIELD_TYPE_STRING);

				result.put(item);
			} catch (Exception e) {
				Logger.error("MmsDatabaseBackupEntity", "extractMetaData()", e);
			}
		}
		return result;
	}

	@Override
	public boolean backup(ZipOutputStream zos) {
		// The whole document is built in memory before anything is written, then sent as UTF-8
		// bytes to the stream's current entry.
		JSONObject obj = buildBackupJson();
		try {
			zos.write(obj.toString().getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			Logger.error("MmsDatabaseBackupEntity", "writeData()", e);
			return false;
		}
	}

	@Override
	public String getEntryName() {
		return "mmssms.ent";
	}

	@Override
	public boolean restore(ZipInputStream zis, ZipEntry entry) {
		BufferedReader br = new BufferedReader(new InputStreamReader(zis), 8192);
		try {
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			// Parsing happens before wipeData, so a document that fails to parse leaves the
			// current messages untouched and returns false.
			JSONObject buf = new JSONObject(builder.toString());
			// noinspection ConstantConditions
			MmsSmsDatabaseHelper.getInstance(AppContext.application).wipeData();
			// The result of restoreTables is not checked, so this returns true once the wipe has
			// run, even if some tables or rows were not reinserted.
			restoreTables(buf);
			return true;
		} catch (Exception e) {
			Logger.error("MmsDatabaseBackupEntity", "restoreData()", e);
			return false;
		}
	}

	private static boolean restoreTables(JSONObject obj) {
		try {
			JSONArray tables = obj.getJSONArray("tables");
			// restoreTable catches its own errors, so one bad table does not stop the rest; a
			// missing "tables" array ends the restore here with false.
			for (int i = 0; i < tables.length(); i++) {
				restoreTable(tables.getJSONObject(i));
			}
			return true;
		} catch (Exception e) {
			Logger.error("Error", e);
			return false;
		}
	}

	private static boolean restoreTable(JSONObject tableData) {
		try {
			String tableName = tableData.getString("name");

			// Columns are matched by position: cell j of every row belongs to meta_data item j.
			JSONArray metaData = tableData.getJSONArray("meta_data");
			ArrayList<String> columns = new ArrayList<String>();
			for (int i = 0; i < metaData.length(); i++) {
				columns.add(metaData.getJSONObject(i).getString("name"));
			}

			JSONArray data = tableData.getJSONArray("data");
			// One ContentValues is reused for all rows and cleared after each insert, so no value
			// carries over into the next row.
			ContentValues values = new ContentValues();
			for (int i = 0; i < data.length(); i++) {
				JSONArray line = data.getJSONArray(i);
				for (int j = 0; j < line.length(); j++) {
					String value = line.getString(j);
					// "%null%" marks a column that was NULL in the backed up table
					if (!"%null%".equals(value)) {
						// Marked cells are left out, so the inserted row gets the column default;
						// for example, the row ["5", "%null%"] over columns [_id, body] inserts
						// only _id = 5.
						values.put(columns.get(j), value);
					}
				}
				// noinspection ConstantConditions
				MmsSmsDatabaseHelper.getInstance(AppContext.application).getWritableDatabase()
						.insert(tableName, null, values);
				values.clear();
			}

			return true;
		} catch (Exception e) {
			Logger.error("Error", e);
			return false;
		}
	}

	private static JSONObject buildBackupJson() {
		JSONObject result = new JSONObject();
		JSONArray tables = new JSONArray();
		for (String name : MmsSmsBackup.TABLE_NAMES) {
			// noinspection ConstantConditions
			JSONObject dt = readTableToJson(name, MmsSmsDatabaseHelper.getInstance(AppContext.application)
					.getReadableDatabase());
			// A table with no rows, or whose read fails, comes back null and is left out of the
			// document, so restore inserts only tables that had data.
			if (dt != null) {
				tables.put(dt);
			}
		}
		try {
			result.put("tables", tables);
			// If either put fails, the error is only logged and the partly filled object is still
			// returned and written.
			result.put("version", 1);
		} catch (JSONException e) {
			Logger.error("MmsDatabaseBackupEntity", "Error", e);
		}
		return result;
	}

	private static JSONObject readTableToJson(String tableName, SQLiteDatabase db) {
		Cursor cursor = null;
		JSONObject result = null;
		try {
			cursor = db.query(tableName, null, null, null, null, null, null);
			JSONArray data = new JSONArray();
			// Returning null here skips an empty table entirely, and the finally block still
			// closes the cursor.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}

			result = new JSONObject();
			result.put("name", tableName);
			JSONArray meta = MmsSmsBackup.buildColumnMetaData(cursor);
			result.put("meta_data", meta);

			// Each row becomes an array of strings in column order. A row that throws is logged
			// and left out, because it is added to data only after all of its cells.
			do {
				try {
					JSONArray line = new JSONArray();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						Logger.debug("MmsDatabaseBackupEntity", "tableToJSON(), table: %s, column: %s, value: %s",
								tableName,
								cursor.getColumnName(i), cursor.getString(i));
						String val = cursor.getString(i);
						if (val != null) {
							line.put(val);
						} else {
							// A marker string keeps one slot per column, so positions stay aligned
							// with meta_data.
							line.put("%null%");
							Logger.debug("MmsDatabaseBackupEntity", "tableToJSON(): NULL value detected");
						}
					}
					data.put(line);
				} catch (Exception e) {
					Logger.error("MmsDatabaseBackupEntity", "tableToJSON()", e);
				}

			} while (cursor.moveToNext());
			result.put("data", data);
		} catch (Exception e) {
			Logger.error("MmsDatabaseBackupEntity", "tableToJSON()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
