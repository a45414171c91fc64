/*
 * Binds one ActionMenuItem to a checkable button view and turns clicks into menu actions. The
 * constructor points the item's view fields at this view and copies its visibility, icon, checked
 * and enabled state. The title is shown either as text or only as a long-press tooltip. A click
 * collapses the group and toggles the check state, using radio-style rules for grouped items. It
 * then passes the item to the action listener and, if the item has a submenu, opens a SubMenuPopup
 * below this view.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.misc.menu.MenuItemViewCallbacks;
import tiny.lib.misc.menu.OnBuildPopUpMenuListener;
import tiny.lib.misc.menu.OnMenuItemClickListener;
import tiny.lib.misc.utils.StringUtils;

public final class MenuItemView extends BaseItemView implements View.OnClickListener, OnMenuItemClickListener, MenuItemViewCallbacks {

    ActionMenuItem menuItem;
    private MenuItemViewCallbacks actionClickListener;
    /**
     * Fixed in the constructor: true shows the title as button text; false leaves the text empty
     * and shows the title as a tooltip.
     */
    private final boolean titleAsText;
    private SubMenuPopup activePopup;
    private OnBuildPopUpMenuListener buildPopUpMenuListener;

    private Typeface boldTypeface;
    private Typeface plainTypeface;

    /**
     * Created on the first submenu click and reused after that; activePopup points at it once it
     * has been shown.
     */
    private SubMenuPopup popup;


    public MenuItemView(@NonNull Context context, @NonNull ActionMenuItem item, boolean titleAsText, int styleId) {
        super(context, styleId, item.isCheckable());
        this.titleAsText = titleAsText;
        setLayoutParams(StyleLayouts.createLayoutParamsFromStyle(getContext(), styleId));
        menuItem = item;
        menuItem.menuItemView = this;
        menuItem.actionView = this;
        boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
        plainTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        setVisibility(menuItem.isVisible() ? View.VISIBLE : View.GONE);
        setClickable(true);
        setButtonDrawable(menuItem.getIcon());
        menuItem.baseItemView = this;
        if (titleAsText) {
            setText(menuItem.getTitle());
        } else {
            setText(null);
        }
        setChecked(menuItem.isChecked());
        setEnabled(menuItem.isEnabled());
        super.setOnClickListener(this);
        if (!titleAsText) {
            TooltipHelper.attachTooltip(this, menuItem.getTitle());
        }
    }

    public void setOnActionClickListener(MenuItemViewCallbacks actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void setOnBuildPopUpMenuListener(OnBuildPopUpMenuListener listener) {
        buildPopUpMenuListener = listener;
    }

    /**
     * Left empty so outside code cannot replace the handler the constructor installs through
     * super. Listeners go through setOnActionClickListener instead.
     */
    @Override
    @Deprecated
    public void setOnClickListener(View.OnClickListener l) {
    }

    @Override
    public void setChecked(boolean isChecked) {
        // menuItem is still null while the super constructor runs, so only superclass state
        // changes then. For a grouped item (id above 0), checking it unchecks every other item in
        // the group; unchecking touches no other item.
        if (menuItem != null) {
            if (menuItem.getGroupId() > 0) {
                if (isChecked) {
                    for (MenuItem item : menuItem.group) {
                        if (!item.equals(menuItem)) {
                            item.setChecked(false);
                        }
                    }
                }
            }
        }
        super.setChecked(isChecked);
    }

    @Override
    public void setVisible(boolean isVisible) {
        setVisibility(isVisible ? VISIBLE : GONE);
    }

    public ActionMenuItem getMenuItem() {
        return menuItem;
    }

    @Override
    public void setTitle(String title) {
        if (!titleAsText) {
            TooltipHelper.attachTooltip(this, title);
        } else {
            setText(title);
            // Padding follows the item's current title: 12 px left and 10 px right when that title
            // is non-empty, and none otherwise.
            if (!StringUtils.isEmpty(menuItem.getTitle())) {
                setPadding(12, 0, 10, 0);
            } else {
                setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void setIcon(Drawable drawable) {
        setButtonDrawable(drawable);
    }

    @Override
    public void dismissPopup() {
        if (activePopup != null) {
            if (activePopup.isShowing()) {
                activePopup.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The group host is collapsed and an open popup dismissed before any check or listener
        // work, so clicking an item whose submenu is open just closes the submenu.
        if (menuItem.group != null) {
            if (menuItem.group.host != null) {
                menuItem.group.host.collapse();
            }
        }

        if (activePopup != null) {
            if (activePopup.isShowing()) {
                activePopup.dismiss();
                return;
            }
        }

        if (menuItem.group != null) {
            for (ActionMenuItem item : menuItem.group) {
                item.collapse();
            }
        }

        // A click only ever checks a grouped item. If the item was unchecked and one of its
        // sub-items is checked, that sub-item goes to the listener and no submenu opens. For
        // example, an unchecked item with checked sub-item B reports B. Ungrouped checkable items
        // simply toggle.
        if (menuItem.isCheckable()) {
            if (menuItem.getGroupId() > 0) {
                if (!menuItem.isChecked()) {
                    menuItem.setChecked(!menuItem.isChecked());
                    if (menuItem.subItems != null) {
                        for (ActionMenuItem subItem : menuItem.subItems) {
                            if (subItem.isChecked()) {
                                if (actionClickListener != null) {
                                    actionClickListener.onClick(subItem);
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                menuItem.setChecked(!menuItem.isChecked());
            }
        }

        if (actionClickListener != null) {
            actionClickListener.onClick(menuItem);
        }

        if (menuItem.hasSubMenu()) {
            if (popup == null) {
                popup = new SubMenuPopup(getContext());
            }
            // The items and anchor are reassigned on every show, so changes to subItems between
            // clicks are picked up.
            popup.items = menuItem.subItems;
            popup.popupWindow = popup.createPopupWindow();
            popup.anchor = this;
            activePopup = popup;
            // reschedule the popup's delayed message before showing it
            activePopup.handler.removeMessages(4096);
            activePopup.handler.sendMessageDelayed(activePopup.handler.obtainMessage(4096), 5000L);
            activePopup.popupWindow = activePopup.createPopupWindow();
            activePopup.popupWindow.showAsDropDown(this);
        }
    }

    /**
     * A checkable parent becomes checked. The given item is then checked if grouped, or toggled if
     * not, and passed on to the action listener.
     */
    @Override
    public void onClick(MenuItem item) {
        if (menuItem.isCheckable()) {
            if (!menuItem.isChecked()) {
                menuItem.setChecked(true);
            }
        }
        if (item.isCheckable()) {
            if (item.getGroupId() > 0) {
                if (!item.isChecked()) {
                    item.setChecked(!item.isChecked());
                }
            } else {
                item.setChecked(!item.isChecked());
            }
        }
        if (this.actionClickListener != null) {
            this.actionClickListener.onClick(item);
        }

    }

    /**
     * Runs the same path as a real click and always reports the click as handled.
     */
    @Override
    public boolean callOnClick() {
        onClick(this);
        return true;
    }

}
