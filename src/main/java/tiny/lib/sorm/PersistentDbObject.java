package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.sorm.cursor.Broadcast;
import tiny.lib.sorm.cursor.DbObjectListener;
import tiny.lib.sorm.cursor.ObserverList;

/**
 * Base of every stored entity. The class carries @Table (and optionally @Indexes); its @Column
 * fields are the stored columns. _id is the row id; a value of 0 or less marks an object that has
 * not been stored yet. Listeners registered for a class hear about every insert, update and
 * delete of its objects, after the write.
 */
public abstract class PersistentDbObject {

    private static final ConcurrentHashMap<Class<?>, DbFields> metadata = new ConcurrentHashMap<Class<?>, DbFields>();
    private static final ConcurrentHashMap<Class<?>, ObserverList<DbObjectListener>> listeners =
            new ConcurrentHashMap<Class<?>, ObserverList<DbObjectListener>>();

    public int _id;

    public boolean isNew() {
        return _id <= 0;
    }

    /**
     * Runs before every insert and update, so subclasses can derive stored columns.
     */
    protected void onBeforeSave() {
    }

    /**
     * Runs after the fields were filled from a cursor or from values.
     */
    protected void onLoaded() {
    }

    /**
     * Inserts a new object, updates a stored one. Returns the id, or 0 when nothing was written.
     */
    public int save() {
        return save(Database.get());
    }

    public int save(Database db) {
        return isNew() ? insert(db) : update(db);
    }

    public int insert(Database db) {
        return insert(db, getDbFields(getClass()));
    }

    /**
     * Always adds a new row; the current _id is ignored and replaced by the new row id.
     */
    public int insert(Database db, DbFields fields) {
        onBeforeSave();
        long id = db.database.insert(fields.tableName, null, fields.toValues(this, true, false));
        if (id <= 0)
            return 0;
        _id = (int) id;
        dispatch(INSERTED);
        return _id;
    }

    public int update() {
        return update(Database.get());
    }

    public int update(Database db) {
        DbFields fields = getDbFields(getClass());
        onBeforeSave();
        int rows = db.database.update(fields.tableName, fields.toValues(this, true, false), "_id = ?",
                new String[]{Integer.toString(_id)});
        if (rows <= 0)
            return 0;
        dispatch(UPDATED);
        return _id;
    }

    public boolean delete() {
        return delete(Database.get());
    }

    /**
     * Deletes the row with this _id. The object keeps its _id, so listeners can tell which row went.
     */
    public boolean delete(Database db) {
        int rows = db.database.delete(getTableName(getClass()), "_id = ?", new String[]{Integer.toString(_id)});
        if (rows <= 0)
            return false;
        dispatch(DELETED);
        return true;
    }

    /**
     * Returns a new object of the same class holding the same field values, _id included.
     */
    public PersistentDbObject copy(CloneContext context) {
        PersistentDbObject copy = create(getClass());
        copyTo(copy);
        return copy;
    }

    /**
     * Copies every instance field (stored or not) and _id into other. Fields of subclasses that
     * other does not have are skipped. The copy is shallow.
     */
    public void copyTo(PersistentDbObject other) {
        try {
            for (Class<?> c = getClass(); c != PersistentDbObject.class; c = c.getSuperclass()) {
                if (!c.isInstance(other))
                    continue;
                for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic())
                        continue;
                    field.setAccessible(true);
                    field.set(other, field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        other._id = _id;
    }

    /**
     * The stored columns and _id, in plain (unmasked) form.
     */
    public ContentValues getValues() {
        return getDbFields(getClass()).toValues(this, false, true);
    }

    /**
     * Sets the fields present in values (plain form, as getValues returns them), then onLoaded runs.
     */
    public void setValues(ContentValues values) {
        getDbFields(getClass()).fromValues(this, values);
        onLoaded();
    }

    public void writeToBundle(Bundle bundle, String key) {
        bundle.putParcelable(key, getValues());
    }

    /**
     * A null bundle or a missing key leaves the object unchanged.
     */
    public PersistentDbObject readFromBundle(Bundle bundle, String key) {
        ContentValues values = bundle != null ? (ContentValues) bundle.getParcelable(key) : null;
        if (values != null)
            setValues(values);
        return this;
    }

    /**
     * Fills _id and the fields whose columns the cursor's current row has, unmasking masked
     * columns; then onLoaded runs.
     */
    public PersistentDbObject fromCursor(Cursor cursor) {
        getDbFields(getClass()).fromCursor(this, cursor);
        onLoaded();
        return this;
    }

    private static final int INSERTED = 0, UPDATED = 1, DELETED = 2;

    private void dispatch(final int event) {
        ObserverList<DbObjectListener> list = listeners.get(getClass());
        if (list == null)
            return;
        list.dispatch(new Broadcast.Callback<DbObjectListener>() {
            @Override
            public void invoke(DbObjectListener listener) {
                if (event == INSERTED)
                    listener.onInsert(PersistentDbObject.this);
                else if (event == UPDATED)
                    listener.onUpdate(PersistentDbObject.this);
                else
                    listener.onDelete(PersistentDbObject.this);
            }
        });
    }

    public static void addListener(Class<?> type, DbObjectListener listener) {
        ObserverList<DbObjectListener> list = listeners.get(type);
        if (list == null) {
            listeners.putIfAbsent(type, new ObserverList<DbObjectListener>());
            list = listeners.get(type);
        }
        list.register(listener);
    }

    public static void removeListener(Class<?> type, DbObjectListener listener) {
        ObserverList<DbObjectListener> list = listeners.get(type);
        if (list != null)
            list.unregister(listener);
    }

    public static DbFields getDbFields(Class<?> type) {
        DbFields fields = metadata.get(type);
        if (fields == null) {
            fields = new DbFields(type);
            metadata.put(type, fields);
        }
        return fields;
    }

    public static DbFields getMetadata(Class<?> type) {
        return getDbFields(type);
    }

    public static String getTableName(Class<?> type) {
        return getDbFields(type).tableName;
    }

    public static String tableName(Class<?> type) {
        return getTableName(type);
    }

    /**
     * Creates an empty object of type through its no-arg constructor, which may be non-public.
     */
    public static <E extends PersistentDbObject> E create(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
