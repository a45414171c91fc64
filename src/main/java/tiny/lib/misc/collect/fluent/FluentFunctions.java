package tiny.lib.misc.collect.fluent;

/**
 * The function types taken by the fluent collections.
 */
public final class FluentFunctions {

    private FluentFunctions() {
    }

    public interface Consumer<E> {
        void accept(E e);
    }

    public interface Predicate<E> {
        boolean test(E e);
    }

    public interface Mapper<E, S> {
        S map(E e);
    }
}
