/*
 * Supplies a skeletal Collection whose subclasses need only size() and iterator(), with every
 * other query and bulk operation built from those two. The fluent operations (forEach, map,
 * count2, find) check at run time whether the instance is also a RandomAccess List. If so they
 * walk it by index with size() read once, otherwise they use the iterator. The removal methods
 * (clear, remove, removeAll, retainAll) need an iterator that supports remove(). add is rejected
 * unless a subclass overrides it, so addAll fails the same way on its first element.
 */
package tiny.lib.misc.collect.fluent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;
import tiny.lib.misc.collect.fluent.FluentFunctions.Mapper;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;

abstract public class AbstractFluentCollection<E> implements FluentCollection<E> {

    @Override
    public void forEach(@NonNull Consumer<E> action) {
        // check the fastest way
        if (this instanceof RandomAccess && this instanceof List) {
            // The cast cannot fail because the instance passed the List check, and indexed get on
            // a RandomAccess list avoids creating an iterator.
            List<E> list = (List<E>) this;
            for (int i = 0, size = size(); i < size; ++i) {
                action.accept(list.get(i));
            }
        } else {
            for (E e : this) {
                action.accept(e);
            }
        }
    }

    @NonNull
    @Override
    public <S> FluentList<S> map(@NonNull Mapper<E, S> mapper) {
        // Results always go into a new FluentArrayList in iteration order, so map returns a list
        // even when this collection is a set or another unordered type.
        final FluentArrayList<S> result = new FluentArrayList<>();
        mapInto(result, mapper);
        return result;
    }

    /**
     * Appends one mapped value per element to target in iteration order; anything target already
     * held is kept, and target's own add rules (for example a Set dropping duplicates) decide what
     * is stored.
     */
    public <S> void mapInto(@NonNull Collection<S> target, @NonNull Mapper<E, S> mapper) {
        // check the fastest way
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> list = (List<E>) this;
            for (int i = 0, size = size(); i < size; ++i) {
                target.add(mapper.map(list.get(i)));
            }
        } else {
            for (E e : this) {
                target.add(mapper.map(e));
            }
        }
    }

    @Override
    public int count2(@NonNull Predicate<E> predicate) {
        // The predicate is called exactly once per element, and an empty collection yields 0.
        int result = 0;
        // check the fastest way
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> list = (List<E>) this;
            for (int i = 0, size = size(); i < size; ++i) {
                if (predicate.test(list.get(i))) {
                    ++result;
                }
            }
        } else {
            for (E e : this) {
                if (predicate.test(e)) {
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * Stops at the first element the predicate accepts; null comes back both when nothing matches
     * and when the matching element is itself null.
     */
    @Nullable
    @Override
    public E find(@NonNull Predicate<E> predicate) {
        // check the fastest way
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> list = (List<E>) this;
            for (int i = 0, size = size(); i < size; ++i) {
                final E e = list.get(i);
                if (predicate.test(e)) {
                    return e;
                }
            }
        } else {
            for (E e : this) {
                if (predicate.test(e)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    public boolean add(E object) {
        // Adding is unsupported by default; a subclass that accepts elements must override this,
        // and addAll depends on it.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> collection) {
        boolean result = false;
        for (E object : collection) {
            // add is evaluated before ||, so every element is offered even after an earlier one
            // changed the collection; the result is true if any add returned true.
            result = add(object) || result;
        }
        return result;
    }

    @Override
    abstract public int size();

    @NonNull
    @Override
    abstract public Iterator<E> iterator();

    @Override
    public void clear() {
        // Each element is visited and then removed through the iterator, so this works for any
        // subclass whose iterator supports remove().
        Iterator<E> i = iterator();
        while (i.hasNext()) {
            i.next();
            i.remove();
        }
    }

    @Override
    public boolean contains(@Nullable Object object) {
        Iterator<E> it = iterator();
        // Null is matched by identity and non-null arguments by their own equals(), so equals is
        // never called on a null argument.
        if (object != null) {
            while (it.hasNext()) {
                if (object.equals(it.next())) {
                    return true;
                }
            }
        } else {
            while (it.hasNext()) {
                if (it.next() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        for (Object object : collection) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean remove(@Nullable Object object) {
        Iterator<E> it = iterator();
        // Only the first match is removed, found with the same null handling as contains, and true
        // is returned at that point.
        if (object != null) {
            while (it.hasNext()) {
                if (object.equals(it.next())) {
                    it.remove();
                    return true;
                }
            }
        } else {
            while (it.hasNext()) {
                if (it.next() == null) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        Iterator<E> it = iterator();
        boolean result = false;
        while (it.hasNext()) {
            // Membership is decided by the argument collection's contains, so its cost and its
            // equality rules apply to each element here.
            if (collection.contains(it.next())) {
                it.remove();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        Iterator<E> it = iterator();
        boolean result = false;
        while (it.hasNext()) {
            // Keeps only the elements the argument contains; for example, retaining {b} from [a,
            // b, a] removes both a's and returns true.
            if (!collection.contains(it.next())) {
                it.remove();
                result = true;
            }
        }
        return result;
    }

    @NonNull
    @Override
    public Object[] toArray() {
        // The array length comes from size(), and exactly that many elements are pulled from the
        // iterator.
        int size = size();
        Iterator<E> it = iterator();
        Object result[] = new Object[size];
        for (int i = 0; i < size; i++) {
            result[i] = it.next();
        }
        return result;
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] contents) {
        int size = size();
        // An array that is too small is replaced by a new one of the same component type and exact
        // size; for example, a String[0] passed for 3 elements yields a new String[3].
        if (size > contents.length) {
            Class<?> ct = contents.getClass().getComponentType();
            //noinspection unchecked
            contents = (T[]) Array.newInstance(ct, size);
        }
        Iterator<E> it = iterator();
        int index = 0;
        while (it.hasNext()) {
            //noinspection unchecked
            contents[index++] = (T) it.next();
        }
        // When the given array is longer than the contents, the slot right after the last element
        // is set to null to mark the end, and later slots keep their old values.
        if (index < contents.length) {
            contents[index] = null;
        }
        return contents;
    }

    @Override
    public int hashCode() {
        // Uses Object's identity hash, so two instances holding equal elements normally hash
        // differently.
        return super.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Reports only the class name and the size, not the elements.
        return String.format("%s[]:(size = %s)", this.getClass().getName(), size());
    }


}
