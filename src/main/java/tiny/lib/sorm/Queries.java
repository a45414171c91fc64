package tiny.lib.sorm;

import java.util.List;

/**
 * Static entry points for building and running queries.
 */
public final class Queries {

    private Queries() {
    }

    public static <E extends PersistentDbObject> Query<E> from(Class<E> type) {
        return new Query<E>(type);
    }

    /**
     * The row at offset among the matches in orderBy order, as a new object; null when there is none.
     */
    public static <E extends PersistentDbObject> E selectOne(Class<E> type, String[] projection, int offset,
                                                             String orderBy, String selection, String[] selectionArgs) {
        Query<E> query = new Query<E>(type);
        query.projection = projection;
        query.offset = offset;
        query.orderBy = orderBy;
        return query.where(selection, selectionArgs).first();
    }

    public static <E extends PersistentDbObject> List<E> findAll(Class<E> type, Database db, String selection,
                                                                 String[] selectionArgs) {
        return new Query<E>(type).where(selection, selectionArgs).list(db);
    }
}
