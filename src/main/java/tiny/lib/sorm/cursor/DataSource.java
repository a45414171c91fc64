package tiny.lib.sorm.cursor;

import java.util.List;

import tiny.lib.misc.collect.fluent.FluentArrayList;
import tiny.lib.misc.collect.fluent.FluentCollection;
import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;
import tiny.lib.misc.collect.fluent.FluentFunctions.Mapper;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;
import tiny.lib.misc.collect.fluent.FluentList;

/**
 * A read-only list that usually reads its items lazily from an open cursor. The holder must
 * close it. The fluent operations walk it by index.
 */
public interface DataSource<E> extends List<E>, FluentCollection<E> {

    void close();

    boolean isClosed();

    /**
     * Ends the work on this source: releases it like close().
     */
    default void execute() {
        close();
    }

    default E findFirst(Predicate<E> predicate) {
        return find(predicate);
    }

    default int countWhere(Predicate<E> predicate) {
        return count2(predicate);
    }

    @Override
    default void forEach(Consumer<E> action) {
        for (int i = 0, size = size(); i < size; ++i)
            action.accept(get(i));
    }

    @Override
    default <S> FluentList<S> map(Mapper<E, S> mapper) {
        FluentArrayList<S> result = new FluentArrayList<S>();
        for (int i = 0, size = size(); i < size; ++i)
            result.add(mapper.map(get(i)));
        return result;
    }

    @Override
    default int count2(Predicate<E> predicate) {
        int count = 0;
        for (int i = 0, size = size(); i < size; ++i)
            if (predicate.test(get(i)))
                ++count;
        return count;
    }

    @Override
    default E find(Predicate<E> predicate) {
        for (int i = 0, size = size(); i < size; ++i) {
            E item = get(i);
            if (predicate.test(item))
                return item;
        }
        return null;
    }
}
