package tiny.lib.misc.app;

/**
 * Implemented by renderers whose items can be filtered.
 */
public interface ItemMatcher<T> {
    /**
     * constraint is already lower-cased.
     */
    boolean matches(T item, String constraint);
}
