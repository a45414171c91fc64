/*
 * Holds static factories. of() wraps a List as a FluentList, choosing the implementation by
 * whether the list is RandomAccess. The synchronized factories wrap a ListBase or IntListBase in a
 * class whose overridden operations each run while holding a lock on the wrapper itself.
 */
package tiny.lib.misc.collect.fluent;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import tiny.lib.misc.collect.IntListBase;
import tiny.lib.misc.collect.ListBase;

public final class FluentCollections {

    /**
     * Collections.emptyList() implements RandomAccess, so this shared empty wrapper takes the
     * RandomAccessFluentList branch of of().
     */
    final static FluentList EMPTY = of(Collections.emptyList());

    private FluentCollections() {
    }

    @NonNull
    public static <T> FluentList<T> of(List<T> list) {
        // The RandomAccess marker alone decides the choice; for example, an ArrayList gets
        // RandomAccessFluentList and a LinkedList gets LinkedFluentList.
        return (list instanceof RandomAccess) ? new RandomAccessFluentList<>(list) : new LinkedFluentList<>(list);
    }

    @NonNull
    public static <E> ListBase<E> synchronizedList(ListBase<E> list) {
        return new SynchronizedList<>(list);
    }

    @NonNull
    public static IntListBase synchronizedIntList(IntListBase list) {
        return new SynchronizedIntList(list);
    }

    public final static class SynchronizedIntList extends IntListBase {

        final Object mutex;
        final IntListBase delegate;

        public SynchronizedIntList(IntListBase delegate) {
            this.delegate = delegate;
            // The lock is the wrapper itself, so a caller can synchronize on the returned object
            // to make several calls atomic with respect to these methods.
            this.mutex = this;
        }


        @Override
        public final void clear() {
            synchronized (mutex) {
                delegate.clear();
            }
        }

        @Override
        public final int set(int position, int object) {
            synchronized (mutex) {
                return delegate.set(position, object);
            }
        }

        @Override
        public final void add(int position, int object) {
            synchronized (mutex) {
                delegate.add(position, object);
            }
        }

        @Override
        public final int size() {
            synchronized (mutex) {
                return delegate.size();
            }
        }

        @Override
        public final int removeAt(int i) {
            synchronized (mutex) {
                return delegate.removeAt(i);
            }
        }
    }

    public final static class SynchronizedList<E> extends ListBase<E> {

        final Object mutex;
        final ListBase<E> delegate;

        public SynchronizedList(ListBase<E> delegate) {
            this.delegate = delegate;
            // As in the int version, the wrapper is its own lock, and the methods overridden below
            // take it directly.
            this.mutex = this;
        }

        @Override
        public final void clear() {
            synchronized (mutex) {
                delegate.clear();
            }
        }

        @Override
        public final void removeAt(int i) {
            synchronized (mutex) {
                delegate.removeAt(i);
            }
        }

        @Override
        public final E set(int position, E object) {
            synchronized (mutex) {
                return delegate.set(position, object);
            }
        }

        @Override
        public final void add(int position, E object) {
            synchronized (mutex) {
                delegate.add(position, object);
            }
        }

        @Override
        public final int size() {
            synchronized (mutex) {
                return delegate.size();
            }
        }

        /**
         * Both removeAt and remove(int) are forwarded under the lock, so either removal form
         * reaches the delegate with the same locking.
         */
        @Override
        public final E remove(int i) {
            synchronized (mutex) {
                return delegate.remove(i);
            }
        }
    }

}
