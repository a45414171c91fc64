package tiny.lib.sorm;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

/**
 * A SELECT or DELETE on one entity table. The public fields may be changed between runs; each
 * run reads them afresh. Rows are turned into new objects through PersistentDbObject.fromCursor.
 */
public class Query<E extends PersistentDbObject> {

    final Class<E> type;
    public String selection;
    public String[] selectionArgs;
    public String orderBy;
    public String[] projection;
    public int limit;
    public int offset;

    Query(Class<E> type) {
        this.type = type;
    }

    protected Query(Query<E> query) {
        this.type = query.type;
        this.selection = query.selection;
        this.selectionArgs = query.selectionArgs;
        this.orderBy = query.orderBy;
        this.projection = query.projection;
        this.limit = query.limit;
        this.offset = query.offset;
    }

    /**
     * Replaces the selection and its arguments.
     */
    public Query<E> where(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * Same, with each argument turned into its string form (a Uri becomes its text).
     */
    public Query<E> where(String selection, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; ++i)
            strings[i] = args[i] != null ? args[i].toString() : null;
        return where(selection, strings);
    }

    public Query<E> copy() {
        return new Query<E>(this);
    }

    public Cursor cursor() {
        return cursor(Database.get());
    }

    Cursor cursor(Database db) {
        String limitClause = limit > 0 ? (offset > 0 ? offset + "," + limit : Integer.toString(limit))
                : (offset > 0 ? offset + "," + Long.MAX_VALUE : null);
        return db.database.query(PersistentDbObject.getTableName(type), projection, selection, selectionArgs,
                null, null, orderBy, limitClause);
    }

    /**
     * The first matching row as a new object, or null.
     */
    public E first() {
        Query<E> query = copy();
        query.limit = 1;
        ArrayList<E> rows = query.list(Database.get());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(Database.get().database, PersistentDbObject.getTableName(type),
                selection, selectionArgs);
    }

    /**
     * Deletes every matching row (limit and order are ignored) and returns how many went.
     */
    public int delete() {
        return Database.get().database.delete(PersistentDbObject.getTableName(type), selection, selectionArgs);
    }

    ArrayList<E> list(Database db) {
        ArrayList<E> result = new ArrayList<E>();
        Cursor cursor = cursor(db);
        try {
            while (cursor.moveToNext())
                result.add((E) PersistentDbObject.create(type).fromCursor(cursor));
        } finally {
            cursor.close();
        }
        return result;
    }

    public static <T extends PersistentDbObject> ArrayList<T> select(Class<T> type, String[] projection, String orderBy,
                                                                     String selection, String[] selectionArgs) {
        Query<T> query = new Query<T>(type);
        query.projection = projection;
        query.orderBy = orderBy;
        return query.where(selection, selectionArgs).list(Database.get());
    }
}
