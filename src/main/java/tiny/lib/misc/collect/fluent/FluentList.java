/*
 * Joins the List contract with FluentCollection's operations in one type.
 */
package tiny.lib.misc.collect.fluent;

import java.util.List;

public interface FluentList<E> extends List<E>, FluentCollection<E> {
}
