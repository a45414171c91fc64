package tiny.lib.misc.menu;

/**
 * Where the action bar's switch goes among its buttons.
 */
public enum SwitchPosition {
    First, Last, BeforeLast
}
