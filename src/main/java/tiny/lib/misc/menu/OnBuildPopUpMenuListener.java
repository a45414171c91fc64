package tiny.lib.misc.menu;

/**
 * Marks the owner of the views that build sub-menu popups (the action bar and its item views).
 */
public interface OnBuildPopUpMenuListener {
}
