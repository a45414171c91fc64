/*
 * Live collection over one entity table. Its queries select only the _id column, and each row
 * becomes an object through getById, which serves the shared ObjectCache and loads the full row on
 * a miss. Cursors behind the collections from query and rawQuery are wrapped so that content
 * observers register with the table itself. notifyChanged, and the insert, update and delete
 * callbacks the table receives as a listener of the entity class, dispatch a change to those
 * observers, which makes observing collections requery. Scans such as getAll, forEach, count2 and
 * findFirst open the _id cursor and close it in a finally block.
 */
package tiny.lib.sorm.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.StableIdList;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.AbstractFluentCollection;
import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;
import tiny.lib.misc.collect.fluent.FluentFunctions.Mapper;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;
import tiny.lib.misc.collect.fluent.FluentList;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.Queries;
import tiny.lib.sorm.Query;

public class DbTable<E extends PersistentDbObject> extends AbstractFluentCollection<E>
	implements DbObjectListener, PersistentCollection<E> {    
    private final Class<E> entityClass;
    /**
     * Projects only _id; query copies it, scans open its cursor, and clear deletes through it.
     */
    final Query<E> allQuery;
    /**
     * Also projects only _id; used only by size.
     */
    private Query<E> countQuery;
    /**
     * Selects all columns; newQuery wraps it in a NotifyingQuery.
     */
    private Query<E> iterQuery;
    /**
     * One stateless iterator shared by every scan that gets no cursor.
     */
    private final EmptyIterator<E> emptyIterator = new EmptyIterator<E>();
    /**
     * Observers registered through ObserverCursor wrappers; table changes are dispatched to them.
     */
    private final ObserverList<ContentObserver> observers;
    
    private String selection, selectionArgs[];
    private final boolean usesView;

    /**
     * Turns each row of an _id-only cursor into the cached object for that id; the cursor needs an
     * _id column, since getColumnIndex gives -1 otherwise.
     */
    final class CursorIterator extends CursorIteratorBase<E> {
        
        private final int columnIndex;

        public CursorIterator(Cursor cursor) {
            super(cursor);
            this.columnIndex = cursor.getColumnIndex("_id");
        }
        
        @Override
        protected E read(Cursor cursor) {
            return getById(cursor.getInt(columnIndex));
        }
        
    }

    /**
     * Used when allQuery yields no cursor: hasNext is false from the start, so scan loops add
     * nothing, and close has nothing to release.
     */
    static final class EmptyIterator<E> extends CursorIteratorBase<E> {

        public EmptyIterator() {
            super(null);
        }
        
        @Override
        protected E read(Cursor cursor) {
            return null;
        }

        @Override
        public void close() {}
        
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public E next() {
            return null;
        }

        @Override
        public void remove() {
        }
        
    }
    
    /**
     * Wraps a table cursor so observers registering on it join the table's observer list instead
     * of the wrapped cursor, and so hear only changes this table dispatches.
     */
    final class ObserverCursor extends CursorWrapper {
        
        public ObserverCursor(Cursor cursor) {
            super(cursor);
        }
        
        @Override
        public void registerContentObserver(ContentObserver observer) {
            DbTable.this.observers.register(observer);
        }
        
        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            DbTable.this.observers.unregister(observer);
        }
        
    }

    /**
     * Observing collection returned by query; it keeps its filtered query so clear deletes only
     * the rows matching that query.
     */
    protected final class CursorCollection extends ObservingCursorCollection<E> implements
            StableIdList<E> {

        private final Query<E> query;

        public CursorCollection(CursorBinding<E> binding, Query<E> query) {
            super(binding);
            this.query = query;
        }

        private E getByLocation(int location) {
            try {
                return getById(cursor.getInt(0));
            } catch (Exception e) {
                Logger.error("ExDbTable", "DbTableCursorCollection.getByLocation(%s)", e, location);
                return null;
            }
        }

        @Override
        protected Object getAt(int location) {
            return getByLocation(location);
        }

        @Override
        public int getItemId(E item) {
            // Null maps to 0; any other item maps to its row id.
            return item != null ? item._id :  0;
        }

        @Override
        public E getItemById(int id) {
            return getById(id);
        }

        /**
         * Метод очистки коллекции
         */
        @Override
        public void clear() {
            // notifyChanged clears the entity cache and makes every observing collection of the
            // table requery, so deleted rows leave all views.
            query.delete();
            DbTable.this.notifyChanged();
        }

    }

    /**
     * Live collection over the rows matching selection, in sort order. The binding reopens the
     * filtered query, wrapped for table notifications, whenever a cursor is needed, and each row's
     * column 0, which is _id in allQuery's projection, resolves through getById.
     */
    public ObservableCollection<E> query(final String sort, String selection, String... selectionArgs) {
        final Query<E> filtered = applyFilter(allQuery, sort, selection, selectionArgs);
        return new CursorCollection(new CursorBinding<E>() {
            @Override
            public Cursor newCursor() {
                return new ObserverCursor(filtered.cursor());
            }

            @Override
            public E newInstance(Cursor cursor) {
                return getById(cursor.getInt(0));
            }

            @Override
            public String getIdColumn() {
                return "_id";
            }

        }, filtered);
    }
    
    
    /**
     * Returns a filtered copy of base; base itself keeps its selection and order.
     */
    private Query<E> applyFilter(Query<E> base, String sort, String selection2, String[] selectionArgs2) {
        Query<E> filteredQuery = base.copy();
        if (usesView) {
            if (!StringUtils.isEmpty(selection2)) {
                String newSelection;
                String[] newSelectionArgs;
                if (StringUtils.isEmpty(selection))
                    filteredQuery.where(selection2, selectionArgs2);
                else {        
                    newSelection = "(" + selection2 + ")";
                    if (StringUtils.isEmpty(filteredQuery.selection))
                        filteredQuery.selection = newSelection;
                    else                    
                        filteredQuery.selection = String.format(Locale.getDefault(), "%s%s%s", filteredQuery.selection,
                                " AND ", newSelection);
                    if(filteredQuery.selectionArgs == null || filteredQuery.selectionArgs.length == 0)
                        filteredQuery.selectionArgs = selectionArgs2; else {
                            newSelectionArgs = new String[selectionArgs2.length + filteredQuery.selectionArgs.length];
                            System.arraycopy(filteredQuery.selectionArgs, 0, newSelectionArgs, 0, filteredQuery.selectionArgs.length);
                            System.arraycopy(selectionArgs2, 0, newSelectionArgs, filteredQuery.selectionArgs.length, selectionArgs2.length);
                            filteredQuery.selectionArgs = newSelectionArgs;
                        }
                }
            }
        } else 
           filteredQuery.where(selection2, selectionArgs2);
        // A null or empty sort leaves the copied order unchanged.
        if (!StringUtils.isEmpty(sort))
            filteredQuery.orderBy = sort;
        return filteredQuery;
    }

    /**
     * Reads one full row with an _id = ? selection, the id passed as a string argument.
     */
    private E loadById(int id) {
        if (usesView)
            return applyFilter(allQuery, null, "_id = ?",
                    new String[]{Integer.toString(id)}).first();
        else
            return Queries.selectOne(entityClass, null, 0, null, "_id = ?",
                new String[]{Integer.toString(id)});
    }

    /**
     * Returns the cached object with the given id, loading and caching it when absent.
     */
    public final E getById(int id) {
        // On a miss the row is loaded and put in the cache, and the value put returns is used, so
        // a later call for the same id can be served from the cache.
        E entity = ObjectCache.get(entityClass, id);        
        if(entity == null)
            entity = ObjectCache.put(id, loadById(id));
        return entity;
    }

    /**
     * get and findById below only forward to getById.
     */
    public final E get(int id) {
        return getById(id);
    }

    public final E findById(int id) {
        return getById(id);
    }

    /**
     * Every stored entity, read at once; nothing stays open.
     */
    public final List<E> getAll() {
        final ArrayList<E> result = new ArrayList<E>();
        CursorIteratorBase<E> iterator = openIterator();
        try {
            while (iterator.hasNext())
                result.add(iterator.next());
        } finally {
            iterator.close();
        }
        return result;
    }

    /**
     * Creates the table when missing and adds missing columns and indexes.
     */
    public final void prepare() {
        PersistentDbObject.getDbFields(entityClass).createTable(Database.get());
    }

    /**
     * Live collection over the rows of a raw SELECT on this table. Rows are read as new objects
     * (not through the cache), so extra columns such as @Computed ones are filled.
     */
    public final ObservableCollection<E> rawQuery(final String sql, final String... args) {
        // Each requery reruns the same sql and args; the cursor is wrapped so this table's change
        // notifications reach the collection.
        return new ObservingCursorCollection<E>(new CursorBinding<E>() {
            @Override
            public Cursor newCursor() {
                return new ObserverCursor(Database.get().rawQuery(sql, args));
            }

            @Override
            public E newInstance(Cursor cursor) {
                return (E) PersistentDbObject.create(entityClass).fromCursor(cursor);
            }
        });
    }

    /**
     * Bulk delete: delete().where(selection, args).execute(). Clears the cache and notifies
     * cursors like newQuery().delete().
     */
    public final Deleter delete() {
        return new Deleter();
    }

    public final Deleter deleter() {
        return delete();
    }

    /**
     * Each Deleter holds its own NotifyingQuery from newQuery, so execute deletes the matching
     * rows, then calls notifyChanged, and returns the count from delete.
     */
    public final class Deleter {

        private final Query<E> query = newQuery();

        public Deleter where(String selection, Object... args) {
            query.where(selection, args);
            return this;
        }

        public int execute() {
            return query.delete();
        }
    }

    @Override
    public final void mapInto(Collection result, Mapper mapper) {
        // Maps every row's object into result in cursor order; the cursor closes even if the
        // mapper throws.
        CursorIteratorBase<E> iterator = openIterator();
        try {
            while (iterator.hasNext())
                result.add(mapper.map(iterator.next()));
        } finally {
            iterator.close();
        }
    }

    @Override
    public final FluentList map(Mapper mapper) {
        return super.map(mapper);
    }

    @Override
    public final E find(Predicate predicate) {
        // Delegates to findFirst, so null means no row matched.
        return findFirst((Predicate<E>) predicate);
    }

    /**
     * One stateless callback used for every dispatch; it reports each change as not self-caused.
     */
    private final static Broadcast.Callback<ContentObserver> NOTIFIER = new Broadcast.Callback<ContentObserver>() {
        @Override
        public void invoke(ContentObserver observer) {
            // dispatchChange(boolean, Uri) is only available from API 16
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                observer.dispatchChange(false, null);
            else
                observer.dispatchChange(false);
        }
    };

    public final void notifyChanged() {
        // The cache is cleared before observers hear of the change, so any requery they start
        // reloads rows through getById instead of finding stale objects.
        ObjectCache.clear(entityClass);
        observers.dispatch(NOTIFIER);
    }

    @Override
    public final int count2(Predicate<E> predicate) {
        // Full scan: every row becomes an object through getById before the predicate sees it, so
        // the cost grows with table size.
        int count = 0;
        CursorIteratorBase<E> iterator = openIterator();
        try {
            while (iterator.hasNext()) {
                E o = iterator.next();
                if (predicate.test(o))
                    count++;
            }
        } finally {
            iterator.close();
        }
        return count;
    }

    public final E findFirst(Predicate<E> predicate) {
        // Stops at the first match; null for an empty table or when nothing matches.
        E result = null;
        CursorIteratorBase<E> iterator = openIterator();
        try {
            while (iterator.hasNext()) {
                E entity = iterator.next();
                if (predicate.test(entity)) {
                    result = entity;
                    break;
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }

    @Override
    public final void forEach(Consumer<E> consumer) {
        CursorIteratorBase<E> iterator = openIterator();
        try {
            while (iterator.hasNext()) {
                E entity = iterator.next();
                consumer.accept(entity);
            }
        } finally {
            iterator.close();
        }
    }

    private CursorIteratorBase<E> openIterator() {
        // allQuery projects only _id, which CursorIterator reads.
        Cursor cursor = allQuery.cursor();

        // A null cursor yields the shared empty iterator, so callers loop and close without a null
        // check.
        if (cursor != null) 
            return new CursorIterator(cursor);
        else
            return emptyIterator;
    }

    /**
     * Конструктор коллекции.
     */
    public DbTable(Class<E> entityClass) {
        // Registers this table with ObjectCache and as listener of the entity class, then builds
        // the count, scan and all-column base queries.
        this.usesView = false;
        this.entityClass = entityClass;
        ObjectCache.register(entityClass, this);
        Query countBuilder = Queries.from(entityClass);
        countBuilder.projection = new String[]{"_id"};
        countQuery = countBuilder.where(selection, selectionArgs);
        Query allBuilder = Queries.from(entityClass);
        allBuilder.projection = new String[]{"_id"};
        allQuery = allBuilder.where(selection, selectionArgs);
        iterQuery = Queries.from(entityClass).where(selection, selectionArgs);
        PersistentDbObject.addListener(entityClass, this);
        observers = new ObserverList<ContentObserver>();
    }

    @Override
    public int size() {
        // Runs a count query on each call; the result is not kept.
        return countQuery.count();
    }

    @Override
    public void clear() {
        allQuery.delete();
        // Clears the cache and makes observing collections requery after the bulk delete.
        notifyChanged();
    }

    @Override
    public boolean add(E object) {
        PersistentDbObject dbObject = (PersistentDbObject) object;
        // Only a non-null object that is still new is inserted; true when insert returns nonzero.
        // An already stored object gives false without touching the database.
        return dbObject != null && dbObject.isNew() &&
                dbObject.insert(Database.get(), PersistentDbObject.getMetadata(dbObject.getClass()))
                    != 0;
    }

    @Override
    public boolean remove(Object object) {
        // Accepts instances of the entity class or its subclasses and defers to the object's own
        // delete; anything else, including null, gives false.
        if (object != null && entityClass.isAssignableFrom(object.getClass()))
            return ((PersistentDbObject) object).delete();
        else
            return false;
    }

    @Override
    public boolean contains(Object object) {
        if (object != null && entityClass.isAssignableFrom(object.getClass())) {
            E mappedIndex = (E) object;
            // True only for a stored object equal to the instance getById returns for its id; with
            // Object's default equals that means the cached instance itself.
            return !mappedIndex.isNew() && mappedIndex.equals(getById(mappedIndex._id));
        } else
            return false;
    }

    @Override
    public void onDelete(PersistentDbObject dbObject) {
        // Only this id leaves the cache; other cached objects stay.
        ObjectCache.remove(entityClass, dbObject._id);
        observers.dispatch(NOTIFIER);
    }

    @Override
    public void onUpdate(PersistentDbObject dbObject) {
        // The cache is left as is; observers are only told to requery.
        observers.dispatch(NOTIFIER);
    }

    @Override
    public void onInsert(PersistentDbObject dbObject) {
        // The inserted instance is cached under its id, so getById then returns that same object.
        ObjectCache.put(dbObject._id, dbObject);
        observers.dispatch(NOTIFIER);
    }

    public final Query<E> newQuery() {
        // Each call wraps iterQuery in a new all-column query whose delete notifies the table.
        return new NotifyingQuery(iterQuery);
    }

    /**
     * Класс запроса с автоматическим оповещением об изменении данных.
     */
    public final class NotifyingQuery extends Query<E> {

        protected NotifyingQuery(Query<E> query) {
            super(query);
        }

        @Override
        public final int delete() {
            // Notifies after deleting, so observers requery once the rows are gone; the deleted
            // count passes through.
            int result = super.delete();
            notifyChanged();
            return result;
        }

    }

    @Override
    public Iterator<E> iterator() {
        Logger.warn("ExDbTable", "Iterating through ExDBTable is VERY SLOW!"
                + " use special methods from IExCollection, or try to create view first!");
        Iterator<E> iterator = new Iterator<E>() {

            int index = 0;

            @Override
            public boolean hasNext() {
                // Calls size each time, a count query: a full pass over 3 rows costs 4 counts plus
                // 3 single-row queries in next.
                return DbTable.this.size() > index;
            }

            @Override
            public E next() {
                int position = index++;
                // Copied so allQuery keeps no limit or offset. Limit 1 at offset position selects
                // the row at that position. The row holds only _id, so the entity comes from getById.
                Query<E> query = DbTable.this.allQuery.copy();
                query.limit = 1;
                query.offset = position;
                E row = query.first();
                return row != null ? getById(row._id) : null;
            }

            @Override
            public void remove() {
            }
        };
        return iterator;
    }

    @Override
    public String toString() {
        // Calls size, so printing the table runs a count query.
        return String.format("%s[%s] :(size = %s)", getClass().getName(), entityClass.getSimpleName(), size());
    }

}
