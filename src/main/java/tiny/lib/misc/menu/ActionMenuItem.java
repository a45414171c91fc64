/*
 * A MenuItem that keeps all of its state in fields and, when a view is attached through
 * baseItemView, pushes title, icon, checked, visible and enabled changes to that view as they are
 * set. Resource-id overloads resolve text, drawables and layouts through the context of the parent
 * ActionMenu. invoke() tries the click listener first and falls back to clicking menuItemView.
 * setChecked uses the shared Group list to keep at most one checked item when exclusive is set.
 * Show-as-action flags and action-view expansion are accepted but have no effect.
 */
package tiny.lib.misc.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.ui.widget.BaseItemView;
import tiny.lib.ui.widget.MenuItemView;

/**
 * An item of an ActionMenu. The view showing it (if any) registers itself in menuItemView,
 * baseItemView and actionView, and the item passes its title, icon, visibility and checked state
 * on to that view.
 */
public class ActionMenuItem implements MenuItem {

    /**
     * The items of one menu that share a group id. host is the item whose sub-menu the group
     * belongs to, or null in a top-level menu.
     */
    public static final class Group extends ArrayList<ActionMenuItem> {
        public final ActionMenuItem host;

        Group(ActionMenuItem host) {
            this.host = host;
        }
    }

    private final ActionMenu parent;
    private final int groupId;
    private final int itemId;
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Set by ActionMenu.setGroupCheckable: checking this item unchecks the rest of its group.
     */
    boolean exclusive;
    private ActionProvider actionProvider;
    private MenuItem.OnMenuItemClickListener clickListener;

    /**
     * Shared list of the items with this item's group id; setChecked walks it only while exclusive
     * is set, and a null group leaves each item checked on its own.
     */
    public Group group;
    /**
     * The items of the sub-menu, or null without one.
     */
    public List<ActionMenuItem> subItems;
    /**
     * The sub-menu, or null without one.
     */
    public ActionMenu menu;
    /**
     * Target of invoke()'s fallback click; while it is null and no listener handles the click,
     * invoke returns false.
     */
    public MenuItemView menuItemView;
    /**
     * Receives each title, icon, checked, visible and enabled change, and closes the popup in
     * collapse(); while it is null those setters only update the fields, so changes made before a
     * view attaches are not pushed to it by these calls.
     */
    public BaseItemView baseItemView;
    public View actionView;

    /**
     * Package-private, so items are made by their parent menu, whose context the resource setters
     * use; checked starts false while visible and enabled start true.
     */
    ActionMenuItem(ActionMenu parent, int groupId, int itemId, int order, CharSequence title) {
        this.parent = parent;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    /**
     * Closes the sub-menu popup of the item's view.
     */
    public void collapse() {
        // Without an attached view there is no popup to close, so the call does nothing.
        if (baseItemView != null) {
            baseItemView.dismissPopup();
        }
    }

    /**
     * Runs the item's click listener, else clicks its view; false when neither exists.
     */
    boolean invoke() {
        // A listener that returns false does not stop the fallback, so in that case both the
        // listener and the view's click handler run.
        if (clickListener != null && clickListener.onMenuItemClick(this)) {
            return true;
        }
        if (menuItemView != null) {
            return menuItemView.callOnClick();
        }
        return false;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        if (baseItemView != null) {
            // The view gets a plain String, so styling spans are lost on screen while getTitle
            // still returns the original CharSequence; a null title reaches the view as null.
            baseItemView.setTitle(title == null ? null : title.toString());
        }
        return this;
    }

    @Override
    public MenuItem setTitle(int titleRes) {
        // getText keeps any styled text from the resource in the title field.
        return setTitle(parent.context.getText(titleRes));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        titleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title when no condensed title was set; the condensed title is
        // never pushed to the view.
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        if (baseItemView != null) {
            baseItemView.setIcon(icon);
        }
        return this;
    }

    /**
     * 0 removes the icon.
     */
    @Override
    public MenuItem setIcon(int iconRes) {
        return setIcon(iconRes != 0 ? parent.context.getResources().getDrawable(iconRes) : null);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        numericShortcut = numericChar;
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        numericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Other items are unchecked through setChecked(false), so their views update too, and that
        // inner call never loops again because its checked is false; with A, B, C in an exclusive
        // group and B checked, A.setChecked(true) unchecks B and leaves C alone.
        this.checked = checked;
        if (checked && exclusive && group != null) {
            for (ActionMenuItem other : group) {
                if (other != this && other.checked) {
                    other.setChecked(false);
                }
            }
        }
        if (baseItemView != null) {
            baseItemView.setChecked(checked);
        }
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        if (baseItemView != null) {
            baseItemView.setVisible(visible);
        }
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (baseItemView != null) {
            baseItemView.setEnabled(enabled);
        }
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        return menu != null;
    }

    @Override
    public SubMenu getSubMenu() {
        // With no sub-menu, menu is null and the cast passes null through.
        return (SubMenu) menu;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        // No context-menu info is kept, so this is always null.
        return null;
    }

    /**
     * Every item shows in the action bar, so the flags are not used.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    /**
     * Like setShowAsAction, the flags are dropped; the item is returned only for chaining.
     */
    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        // Only stored; attaching the view to the screen is left to whatever reads actionView.
        actionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        // Inflated with no parent, so layout parameters on the XML root are not applied.
        return setActionView(LayoutInflater.from(parent.context).inflate(resId, null));
    }

    @Override
    public View getActionView() {
        return actionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        // Only stored and returned; nothing shown here calls the provider.
        this.actionProvider = actionProvider;
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Action views are always shown in place, so there is nothing to expand or collapse.
     */
    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
        // The listener is discarded, since expansion never happens here.
        return this;
    }
}
