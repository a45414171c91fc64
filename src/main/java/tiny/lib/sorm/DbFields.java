/*
 * Reads an entity class's annotations once, then converts between objects and rows in both
 * directions and keeps the table in step with the class. The constructor walks the class chain and
 * wraps each annotated field in a Field. toValues and the Field.put method turn an object into
 * ContentValues for writes. fromValues, fromCursor and the two Field.read methods copy values back
 * into an object. createTable makes the table, then adds any column or index the database lacks.
 */
package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Computed;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Masker;
import tiny.lib.sorm.annotations.Table;

/**
 * Table metadata of one entity class, read from its annotations: the table name, the stored
 * (@Column) fields, the @Computed fields and the indexes. Every table also has the implicit
 * "_id INTEGER PRIMARY KEY" column, which maps to PersistentDbObject._id.
 */
public final class DbFields {

    /**
     * Shared by all DbFields, keyed by masker class, so every column that names the same masker
     * class uses one instance.
     */
    private static final ConcurrentHashMap<Class<?>, Masker> maskers = new ConcurrentHashMap<Class<?>, Masker>();

    public final String tableName;
    private final List<Field> columns = new ArrayList<Field>();
    private final List<Field> computed = new ArrayList<Field>();
    private final Index[] indexes;

    /**
     * One stored or computed field. Masked values are kept in their stored form only in the
     * database; the object always holds the plain value.
     */
    public static final class Field {
        public final String name;
        final java.lang.reflect.Field field;
        /**
         * Null means the column is stored exactly as the object holds it.
         */
        final Masker masker;

        Field(java.lang.reflect.Field field, Masker masker) {
            this.name = field.getName();
            this.field = field;
            this.masker = masker;
        }

        public Object get(Object object) throws IllegalAccessException {
            return field.get(object);
        }

        /**
         * Maps the declared Java type to an SQLite column type. Anything other than String,
         * byte[], double or float becomes INTEGER, so int, long and boolean fields all get INTEGER
         * columns.
         */
        String sqlType() {
            Class<?> type = field.getType();
            if (type == String.class)
                return "TEXT";
            if (type == byte[].class)
                return "BLOB";
            if (type == double.class || type == float.class)
                return "REAL";
            return "INTEGER";
        }

        /**
         * Chooses by the runtime class of the value, not the declared type. Masking applies only
         * to String values, and only when stored is true. A value of any unlisted class is written
         * as its toString() text.
         */
        void put(Object object, ContentValues values, boolean stored) throws IllegalAccessException {
            Object value = field.get(object);
            if (value == null)
                values.putNull(name);
            else if (value instanceof String)
                values.put(name, stored && masker != null ? masker.mask((String) value) : (String) value);
            else if (value instanceof Integer)
                values.put(name, (Integer) value);
            else if (value instanceof Long)
                values.put(name, (Long) value);
            else if (value instanceof Boolean)
                values.put(name, (Boolean) value);
            else if (value instanceof byte[])
                values.put(name, (byte[]) value);
            else if (value instanceof Double)
                values.put(name, (Double) value);
            else if (value instanceof Float)
                values.put(name, (Float) value);
            else
                values.put(name, value.toString());
        }

        /**
         * Chooses by the declared field type. A field of any type not listed here is left
         * unchanged. A boolean comes back as integer != 0, so a stored 1 gives true.
         */
        void read(Object object, Cursor cursor, int index) throws IllegalAccessException {
            Class<?> type = field.getType();
            if (type == String.class) {
                String value = cursor.getString(index);
                // A NULL column stays null and is never passed to unmask.
                field.set(object, masker != null && value != null ? masker.unmask(value) : value);
            } else if (type == int.class)
                field.setInt(object, cursor.getInt(index));
            else if (type == long.class)
                field.setLong(object, cursor.getLong(index));
            else if (type == boolean.class)
                field.setBoolean(object, cursor.getInt(index) != 0);
            else if (type == byte[].class)
                field.set(object, cursor.getBlob(index));
            else if (type == double.class)
                field.setDouble(object, cursor.getDouble(index));
            else if (type == float.class)
                field.setFloat(object, cursor.getFloat(index));
        }

        /**
         * Expects the plain form that toValues(..., false, ...) produces, so no unmasking is done
         * here. Callers check containsKey first, because a missing key makes getAsInteger and the
         * other getters return null.
         */
        void read(Object object, ContentValues values) throws IllegalAccessException {
            Class<?> type = field.getType();
            if (type == String.class)
                field.set(object, values.getAsString(name));
            else if (type == int.class)
                field.setInt(object, values.getAsInteger(name));
            else if (type == long.class)
                field.setLong(object, values.getAsLong(name));
            else if (type == boolean.class)
                field.setBoolean(object, values.getAsBoolean(name));
            else if (type == byte[].class)
                field.set(object, values.getAsByteArray(name));
            else if (type == double.class)
                field.setDouble(object, values.getAsDouble(name));
            else if (type == float.class)
                field.setFloat(object, values.getAsFloat(name));
        }
    }

    DbFields(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // Without @Table the simple class name is the table name, e.g. a class Note gives table
        // "Note".
        tableName = table != null ? table.name() : type.getSimpleName();
        Indexes indexList = type.getAnnotation(Indexes.class);
        indexes = indexList != null ? indexList.indexes() : new Index[0];
        // Superclass fields come first, so inherited columns keep their place in the table.
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        // Stops before PersistentDbObject, so _id is never collected as a column. For Child
        // extends Base, hierarchy ends up as [Base, Child].
        for (Class<?> c = type; c != null && c != PersistentDbObject.class; c = c.getSuperclass())
            hierarchy.add(0, c);
        for (Class<?> c : hierarchy) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                // Static fields are never columns, even when annotated.
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    // getMasker returns null for the default Masker.class, so a column marked
                    // masked with no masker class given is stored as is.
                    columns.add(new Field(field, column.masked() ? getMasker(column.masker()) : null));
                } else if (field.isAnnotationPresent(Computed.class)) {
                    field.setAccessible(true);
                    // Computed fields are never written by toValues and are never masked. They are
                    // only filled by fromCursor.
                    computed.add(new Field(field, null));
                }
            }
        }
    }

    private static Masker getMasker(Class<? extends Masker> type) {
        // Masker.class itself serves as the "no masker chosen" value of the annotation.
        if (type == Masker.class)
            return null;
        Masker masker = maskers.get(type);
        if (masker == null) {
            try {
                // Needs an accessible no-arg constructor. Any failure becomes an
                // IllegalStateException while the DbFields is being built.
                masker = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create masker " + type.getName(), e);
            }
            maskers.put(type, masker);
        }
        return masker;
    }

    /**
     * The stored fields, without _id and without computed fields.
     */
    public Iterable<Field> getFields() {
        return columns;
    }

    /**
     * Column values of object. stored = true gives the database form (masked), false the plain
     * form; _id is included only when includeId is set.
     */
    ContentValues toValues(Object object, boolean stored, boolean includeId) {
        ContentValues values = new ContentValues();
        try {
            // The cast means includeId may only be set for PersistentDbObject instances.
            if (includeId)
                values.put("_id", ((PersistentDbObject) object)._id);
            for (Field field : columns)
                field.put(object, values, stored);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Sets the fields whose key is present in values (plain form).
     */
    void fromValues(PersistentDbObject object, ContentValues values) {
        try {
            // Fields whose keys are absent keep their current values, so partial ContentValues act
            // as a patch.
            if (values.containsKey("_id"))
                object._id = values.getAsInteger("_id");
            for (Field field : columns)
                if (values.containsKey(field.name))
                    field.read(object, values);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets _id and every stored or computed field that has a column in the cursor's current row.
     */
    void fromCursor(PersistentDbObject object, Cursor cursor) {
        try {
            int index = cursor.getColumnIndex("_id");
            // getColumnIndex gives -1 for a column the cursor lacks. With a narrow projection, _id
            // and any unselected fields therefore keep their current values.
            if (index >= 0)
                object._id = cursor.getInt(index);
            for (Field field : columns)
                if ((index = cursor.getColumnIndex(field.name)) >= 0)
                    field.read(object, cursor, index);
            // Filled only when the row has a column named exactly like the field, for example an
            // expression in the projection given that name.
            for (Field field : computed)
                if ((index = cursor.getColumnIndex(field.name)) >= 0)
                    field.read(object, cursor, index);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates the table when it is missing, adds the columns it lacks, and creates missing
     * indexes. Existing rows are kept.
     */
    public void createTable(Database db) {
        // AUTOINCREMENT makes SQLite never hand out an id again, even after the row with the
        // highest id is deleted.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns)
            sql.append(", ").append(field.name).append(' ').append(field.sqlType());
        // IF NOT EXISTS leaves an existing table as it is, so new columns must be added by the
        // steps below.
        db.execute(sql.append(")").toString());

        HashSet<String> existing = new HashSet<String>();
        // table_info returns one row per existing column, and its "name" column holds the column
        // name.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext())
                existing.add(cursor.getString(nameIndex));
        } finally {
            cursor.close();
        }
        // Only adds columns; columns dropped from the class stay in the table, and existing column
        // types are not changed. Rows that already exist get NULL in each added column.
        for (Field field : columns)
            if (!existing.contains(field.name))
                db.execute("ALTER TABLE " + tableName + " ADD COLUMN " + field.name + " " + field.sqlType());

        for (Index index : indexes) {
            // Indexes are matched only by name, so an existing index keeps its old columns even if
            // the annotation now lists others.
            StringBuilder indexSql = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append(index.name())
                    .append(" ON ").append(tableName).append(" (");
            IndexColumn[] indexColumns = index.columns();
            // Columns a and b produce "(a, b)".
            for (int i = 0; i < indexColumns.length; ++i)
                indexSql.append(i > 0 ? ", " : "").append(indexColumns[i].name());
            db.execute(indexSql.append(")").toString());
        }
    }
}
