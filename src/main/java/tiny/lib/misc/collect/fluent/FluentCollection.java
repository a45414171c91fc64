/*
 * Extends Collection with four functional operations: run an action on each element, map into a
 * new FluentList, count predicate matches, and find a match, which may be null.
 */
package tiny.lib.misc.collect.fluent;

import android.support.annotation.Nullable;

import java.util.Collection;

import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;
import tiny.lib.misc.collect.fluent.FluentFunctions.Mapper;
import tiny.lib.misc.collect.fluent.FluentFunctions.Predicate;

public interface FluentCollection<E> extends Collection<E> {

    void forEach(Consumer<E> action);

    <S> FluentList<S> map(Mapper<E, S> mapper);

    int count2(Predicate<E> mapper);

    @Nullable
    E find(Predicate<E> mapper);

}
