/*
 * Implements android.view.Menu over an in-memory list of ActionMenuItem. Every add path goes
 * through addItem, which attaches the item to the Group for its group id, appends it and re-sorts
 * the list. addSubMenu also builds a Sub whose host is the new item and links the two both ways.
 * Lookup by id searches sub-menus recursively, while removal, the group setters and shortcuts act
 * only on this menu's own items.
 */
package tiny.lib.misc.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A plain Menu for the action bar, filled by MenuInflater. Items are kept in order of their
 * android:orderInCategory (then insertion); items with the same group id share one
 * ActionMenuItem.Group.
 */
public class ActionMenu implements Menu, Iterable<ActionMenuItem> {
    final Context context;
    /**
     * A sub-menu's list is the same object its host item gets as subItems, so items added to the
     * sub-menu show up there at once.
     */
    final List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
    /**
     * Every item passes through groupOf, so items with group id Menu.NONE (0) share one group too.
     */
    private final SparseArray<ActionMenuItem.Group> groups = new SparseArray<ActionMenuItem.Group>();
    /**
     * The item this menu is the sub-menu of; null for a top-level menu.
     */
    final ActionMenuItem host;
    /**
     * A Sub copies this value when it is created; later setQwertyMode calls on this menu do not
     * reach existing sub-menus.
     */
    private boolean qwerty;

    /**
     * qwerty chooses which shortcut (alphabetic or numeric) isShortcutKey compares.
     */
    public ActionMenu(Context context, boolean qwerty) {
        this(context, qwerty, null);
    }

    ActionMenu(Context context, boolean qwerty, ActionMenuItem host) {
        this.context = context;
        this.qwerty = qwerty;
        this.host = host;
    }

    @Override
    public Iterator<ActionMenuItem> iterator() {
        return items.iterator();
    }

    /**
     * A new group gets this menu's host item, null at top level, so groups in a sub-menu know the
     * item they sit under.
     */
    private ActionMenuItem.Group groupOf(int groupId) {
        ActionMenuItem.Group group = groups.get(groupId);
        if (group == null) {
            group = new ActionMenuItem.Group(host);
            groups.put(groupId, group);
        }
        return group;
    }

    private ActionMenuItem addItem(int groupId, int itemId, int order, CharSequence title) {
        final ActionMenuItem item = new ActionMenuItem(this, groupId, itemId, order, title);
        item.group = groupOf(groupId);
        item.group.add(item);
        items.add(item);
        // The whole list is re-sorted after each add, and Collections.sort is stable, so equal
        // orders keep insertion order. E.g. adding A with order 0, B with order 2 and C with order
        // 0 yields A, C, B.
        Collections.sort(items, new Comparator<ActionMenuItem>() {
            @Override
            public int compare(ActionMenuItem a, ActionMenuItem b) {
                // Compares with < and == rather than by subtraction, so large or negative orders
                // cannot overflow.
                return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
            }
        });
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Group, id and order are all NONE (0), so such items sort before any item with a positive
        // order.
        return addItem(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return addItem(NONE, NONE, NONE, context.getText(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addItem(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addItem(groupId, itemId, order, context.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, context.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        // The item is added and sorted like any other; the Sub is then tied to it, and its getItem
        // returns that item.
        final ActionMenuItem item = addItem(groupId, itemId, order, title);
        final Sub sub = new Sub(context, qwerty, item);
        item.menu = sub;
        item.subItems = sub.items;
        return sub;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, context.getText(titleRes));
    }

    /**
     * Reports that 0 items were added and leaves outSpecificItems untouched.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Intent-resolved items are not supported by this menu.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Walks backward so that removing index i does not shift entries not yet visited. Every
        // item with the id is removed, duplicates included, but only from this menu, not from
        // sub-menus.
        for (int i = items.size() - 1; i >= 0; i--) {
            final ActionMenuItem item = items.get(i);
            if (item.getItemId() == id) {
                item.group.remove(item);
                items.remove(i);
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
        // Once the group is forgotten, a later add with the same id starts a new Group.
        groups.remove(groupId);
    }

    @Override
    public void clear() {
        items.clear();
        // The groups go too, so items added after clear start with fresh groups.
        groups.clear();
    }

    @Override
    public void setGroupCheckable(int groupId, boolean checkable, boolean exclusive) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == groupId) {
                item.setCheckable(checkable);
                item.exclusive = exclusive;
            }
        }
    }

    @Override
    public void setGroupVisible(int groupId, boolean visible) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == groupId) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int groupId, boolean enabled) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == groupId) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // False for an empty menu or when every direct item is hidden; sub-menus are not
        // consulted.
        for (ActionMenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches this menu, then the sub-menus.
     */
    @Override
    public ActionMenuItem findItem(int id) {
        // The first match in sort order wins, and direct items are tried before any sub-menu, so
        // an id here hides the same id deeper down. Sub-menus are searched depth-first in item
        // order, with null when nothing matches.
        for (ActionMenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        for (ActionMenuItem item : items) {
            if (item.menu != null) {
                final ActionMenuItem found = item.menu.findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public ActionMenuItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Closes the popups of all items.
     */
    @Override
    public void close() {
        for (ActionMenuItem item : items) {
            item.collapse();
        }
    }

    private ActionMenuItem findShortcut(int keyCode, KeyEvent event) {
        // getUnicodeChar is 0 for keys with no character, and the shortcut != 0 test stops items
        // without a shortcut from matching such keys. Both sides are lowercased, so case is
        // ignored.
        final char c = Character.toLowerCase((char) event.getUnicodeChar());
        for (ActionMenuItem item : items) {
            final char shortcut = qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut();
            // Disabled items are skipped; the first enabled match in sort order wins.
            if (shortcut != 0 && Character.toLowerCase(shortcut) == c && item.isEnabled()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        final ActionMenuItem item = findShortcut(keyCode, event);
        // True only when an item matched and its invoke() returned true.
        return item != null && item.invoke();
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findShortcut(keyCode, event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // Goes through findItem, so items in sub-menus can be invoked by id as well.
        final ActionMenuItem item = findItem(id);
        return item != null && item.invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        qwerty = isQwerty;
    }

    /**
     * The sub-menu of an item; its items show in the item's popup, which has no header, so the
     * header setters do nothing.
     */
    static final class Sub extends ActionMenu implements SubMenu {

        Sub(Context context, boolean qwerty, ActionMenuItem host) {
            super(context, qwerty, host);
        }

        @Override
        public SubMenu setHeaderTitle(int titleRes) {
            return this;
        }

        @Override
        public SubMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        @Override
        public SubMenu setHeaderIcon(int iconRes) {
            return this;
        }

        @Override
        public SubMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        @Override
        public SubMenu setHeaderView(View view) {
            return this;
        }

        @Override
        public void clearHeader() {
        }

        @Override
        public SubMenu setIcon(int iconRes) {
            // The icon is set on the host item, through which the sub-menu is shown.
            host.setIcon(iconRes);
            return this;
        }

        @Override
        public SubMenu setIcon(Drawable icon) {
            host.setIcon(icon);
            return this;
        }

        @Override
        public MenuItem getItem() {
            return host;
        }
    }
}
