/*
 * Makes ArrayList a FluentList by handing each fluent operation to a wrapper that
 * FluentCollections.of builds over this same list.
 */
package tiny.lib.misc.collect.fluent;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;
import tiny.lib.misc.collect.fluent.FluentFunctions.Mapper;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;

public final class FluentArrayList<E> extends ArrayList<E> implements FluentList<E> {

    private final Object lock = new Object();

    /**
     * ArrayList is RandomAccess, so of() takes its RandomAccessFluentList branch for this wrapper.
     */
    private FluentCollection<E> delegate = FluentCollections.of(this);

    @Override
    public final int hashCode() {
        // Keeps ArrayList's element-based hash but makes it final.
        return super.hashCode();
    }

    @NonNull
    @Override
    public final String toString() {
        return String.format("%s[]:(size = %s)", this.getClass().getName(), size());
    }

    @Override
    public final void forEach(Consumer<E> action) {
        delegate.forEach(action);
    }

    @Override
    public final <S> FluentList<S> map(Mapper<E, S> mapper) {
        return delegate.map(mapper);
    }

    @Override
    public final int count2(Predicate<E> predicate) {
        return delegate.count2(predicate);
    }

    @Override
    public final E find(Predicate<E> predicate) {
        return delegate.find(predicate);
    }

}
