/*
 * Static factory that returns a new LibHandler on each call and keeps no state.
 */
package tiny.lib.misc.utils;

public final class Handlers {

    private Handlers() {
    }

    public static LibHandler newHandler() {
        return new LibHandler();
    }
}
