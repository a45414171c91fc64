/*
 * Typed access to one SharedPreferences file whose name a subclass supplies, plus a JSON backup of
 * that file. Every getter turns a key string resource into the preference key and a default
 * resource id into a default value, reading the defaults on each call. Setters write through
 * apply(), while import goes through one editor and commit() so its result can be reported.
 * exportPrefs and importPrefs form a round trip: import understands exactly the type tags that
 * export writes, and both skip the same excluded keys.
 */
package tiny.lib.misc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * SharedPreferences store named by getPrefsName(). Keys are string resources; defaults are bool,
 * integer or string resources, where a default id of 0 means false, 0 or null.
 */
public abstract class BaseConfig {

    /**
     * JSON field names shared by export and import; both sides must use the same names or a backup
     * cannot be read back.
     */
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    private final Context context;
    /**
     * Opened on the first getPrefs call rather than in the constructor, so getPrefsName runs only
     * after the subclass is fully constructed.
     */
    private SharedPreferences prefs;

    protected BaseConfig(Context context) {
        this.context = context;
    }

    public abstract String getPrefsName();

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * An id with no string resource makes getString throw Resources.NotFoundException, so every
     * keyed getter and setter throws too.
     */
    public String getKey(int keyId) {
        return context.getString(keyId);
    }

    // region defaults

    private boolean getDefaultBoolean(int defId) {
        // The short-circuit keeps id 0 from ever reaching Resources, where it would not resolve.
        return defId != 0 && getResources().getBoolean(defId);
    }

    public int getDefaultInt(int defId) {
        return defId == 0 ? 0 : getResources().getInteger(defId);
    }

    public long getDefaultLong(int defId) {
        // The default comes from an integer resource widened to long, so it is limited to the int
        // range.
        return defId == 0 ? 0L : getResources().getInteger(defId);
    }

    public String getDefaultString(int defId) {
        return defId == 0 ? null : getResources().getString(defId);
    }

    // endregion

    // region getters and setters

    public boolean getBoolean(int keyId, int defId) {
        return getPrefs().getBoolean(getKey(keyId), getDefaultBoolean(defId));
    }

    public int getInt(int keyId, int defId) {
        return getPrefs().getInt(getKey(keyId), getDefaultInt(defId));
    }

    public long getLong(int keyId, int defId) {
        return getPrefs().getLong(getKey(keyId), getDefaultLong(defId));
    }

    public String getString(int keyId, int defId) {
        return getPrefs().getString(getKey(keyId), getDefaultString(defId));
    }

    public String getStringForKey(String key, String defValue) {
        // For keys built at run time that have no string resource.
        return getPrefs().getString(key, defValue);
    }

    public void putBoolean(int keyId, boolean value) {
        // apply() updates memory at once and writes to disk later, so no success result is
        // available here.
        getPrefs().edit().putBoolean(getKey(keyId), value).apply();
    }

    public void putInt(int keyId, int value) {
        getPrefs().edit().putInt(getKey(keyId), value).apply();
    }

    public void putLong(int keyId, long value) {
        getPrefs().edit().putLong(getKey(keyId), value).apply();
    }

    public void putString(int keyId, String value) {
        getPrefs().edit().putString(getKey(keyId), value).apply();
    }

    // endregion

    // region backup

    /**
     * Writes every preference except excludedKeys to stream as one UTF-8 JSON object, each key
     * mapped to {"type": boolean|int|long|float|string|set, "value": ...}. The stream is left
     * open (it is usually the current entry of a zip).
     */
    public boolean exportPrefs(OutputStream stream, String... excludedKeys) {
        try {
            List<String> excluded = Arrays.asList(excludedKeys);
            JSONObject json = new JSONObject();
            for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
                if (excluded.contains(entry.getKey())) {
                    continue;
                }
                Object value = entry.getValue();
                JSONObject item = new JSONObject();
                if (value instanceof Boolean) {
                    item.put(TYPE, "boolean");
                } else if (value instanceof Integer) {
                    item.put(TYPE, "int");
                } else if (value instanceof Long) {
                    item.put(TYPE, "long");
                } else if (value instanceof Float) {
                    item.put(TYPE, "float");
                    // Floats are stored as text so the JSON number is not widened to a double;
                    // import reads it back with Float.parseFloat, so 0.1f round-trips as "0.1".
                    value = value.toString();
                } else if (value instanceof Set) {
                    item.put(TYPE, "set");
                    // Set elements become a JSON array, and import reads each element back as a
                    // string.
                    value = new JSONArray((Set<?>) value);
                } else {
                    // Anything else, in practice String values, is tagged as a string.
                    item.put(TYPE, "string");
                }
                item.put(VALUE, value);
                json.put(entry.getKey(), item);
            }
            // The whole object is built before this write, so a JSON error leaves the stream
            // untouched.
            stream.write(json.toString().getBytes("UTF-8"));
            stream.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads what exportPrefs wrote from the current zip entry and makes it the content of the
     * store; excludedKeys keep their present values. The zip stream is left open.
     */
    public boolean importPrefs(ZipInputStream stream, String... excludedKeys) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // For a ZipInputStream, -1 marks the end of the current entry, not of the archive.
            while ((n = stream.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            // The whole entry is held in memory and decoded as UTF-8, matching what export writes.
            JSONObject json = new JSONObject(data.toString("UTF-8"));

            List<String> excluded = Arrays.asList(excludedKeys);
            SharedPreferences.Editor editor = getPrefs().edit();
            // Existing keys are removed first so preferences missing from the backup do not
            // survive the import; removals and puts share one editor and take effect in the single
            // commit.
            for (String key : getPrefs().getAll().keySet()) {
                if (!excluded.contains(key)) {
                    editor.remove(key);
                }
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Excluded keys found in the backup are skipped, so their present values stay.
                if (excluded.contains(key)) {
                    continue;
                }
                JSONObject item = json.getJSONObject(key);
                // A missing type field throws and fails the import; an unknown type falls through
                // to the string branch.
                String type = item.getString(TYPE);
                if ("boolean".equals(type)) {
                    editor.putBoolean(key, item.getBoolean(VALUE));
                } else if ("int".equals(type)) {
                    editor.putInt(key, item.getInt(VALUE));
                } else if ("long".equals(type)) {
                    editor.putLong(key, item.getLong(VALUE));
                } else if ("float".equals(type)) {
                    editor.putFloat(key, Float.parseFloat(item.getString(VALUE)));
                } else if ("set".equals(type)) {
                    JSONArray array = item.getJSONArray(VALUE);
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < array.length(); i++) {
                        set.add(array.getString(i));
                    }
                    editor.putStringSet(key, set);
                } else {
                    editor.putString(key, item.getString(VALUE));
                }
            }
            // commit() is synchronous, and its result becomes the method's result.
            return editor.commit();
        } catch (Exception e) {
            // A parse or read error returns before commit, so the store stays as it was.
            return false;
        }
    }

    // endregion
}
