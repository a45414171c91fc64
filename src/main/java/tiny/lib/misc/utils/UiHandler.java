package tiny.lib.misc.utils;

/**
 * A handler on the main looper, owned by one UI component, which may clear all its messages.
 */
public class UiHandler extends LibHandler {
}
