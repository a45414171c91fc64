/*
 * Wraps a list and forwards indexed access, insertion, removal by index, search, iteration,
 * sub-lists and equality straight to it, so the wrapper adds no state of its own. A change made
 * through the wrapper and one made through the list are the same change.
 */
package tiny.lib.misc.collect.fluent;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A fluent view over a list: reads and writes go to that list. The fluent operations walk it
 * with its iterator.
 */
public class LinkedFluentList<E> extends AbstractFluentCollection<E> implements FluentList<E> {

    /**
     * Held by reference, not copied; with a null list, every forwarded call throws
     * NullPointerException.
     */
    final List<E> list;

    public LinkedFluentList(List<E> list) {
        this.list = list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        return list.iterator();
    }

    @Override
    public E get(int location) {
        return list.get(location);
    }

    @Override
    public E set(int location, E object) {
        return list.set(location, object);
    }

    @Override
    public boolean add(E object) {
        return list.add(object);
    }

    @Override
    public void add(int location, E object) {
        list.add(location, object);
    }

    @Override
    public boolean addAll(int location, @NonNull Collection<? extends E> collection) {
        return list.addAll(location, collection);
    }

    @Override
    public E remove(int location) {
        return list.remove(location);
    }

    @Override
    public int indexOf(Object object) {
        return list.indexOf(object);
    }

    @Override
    public int lastIndexOf(Object object) {
        return list.lastIndexOf(object);
    }

    @NonNull
    @Override
    public ListIterator<E> listIterator() {
        return list.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<E> listIterator(int location) {
        return list.listIterator(location);
    }

    @NonNull
    @Override
    public List<E> subList(int start, int end) {
        // Returns the wrapped list's own sub-list, a plain List rather than a fluent one; writes
        // to it reach the wrapped list.
        return list.subList(start, end);
    }

    @Override
    public boolean equals(Object object) {
        // Delegated so the wrapper equals any List with the same elements in the same order, which
        // keeps equals and hashCode consistent.
        return list.equals(object);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
