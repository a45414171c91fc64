package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import tiny.lib.misc.menu.ActionBarApi;
import tiny.lib.misc.menu.ActionMenu;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.misc.menu.MenuItemViewCallbacks;
import tiny.lib.misc.menu.OnBuildPopUpMenuListener;
import tiny.lib.misc.menu.SwitchPosition;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.StyleApplier;
import tiny.lib.ui.widget.textswitch.Switch;

/**
 * ActionBar with icon, title, subtitle and list action items.
 */
public class ExActionBar extends FrameLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionBarApi, MenuItemViewCallbacks, OnBuildPopUpMenuListener {
    private ImageView backButton;

    private ImageView iconView;

    private TextCapsView iconText;

    private TextCapsView titleView;

    private TextView subTitleView;

    private MenuItemViewCallbacks actionClickListener;

    private OnBuildPopUpMenuListener buildPopUpMenuListener;

    private View.OnClickListener backClickListener;

    private View.OnClickListener titleClickListener;

    private View.OnClickListener iconClickListener;

    private AdapterView.OnItemSelectedListener titleSpinnerListener;

    private LinearLayout actionBarContainer;

    private LinearLayout titleBarContainer;

    private LinearLayout titleBarIconContainer;

    private LinearLayout titleContainer;

    private LinearLayout buttonBar;

    private LinearLayout tabBar;

    private int menuResId;

    public ActionMenu menu;

    private boolean switchVisible;

    private SwitchPosition switchPosition = SwitchPosition.First;

    private Switch switchView;

    public Spinner titleSpinner;

    /**
     * Read only once, while the constructor builds the icon container; changing it afterwards adds
     * no separator.
     */
    protected boolean showIconSeparator = false;

    /**
     * Creates a ActionBar.
     * 
     * @param context
     *            The context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will
     *            be applied (beyond what is included in the theme). This may
     *            either be an attribute resource, whose value will be retrieved
     *            from the current theme, or an explicit style resource.
     * 
     */
    public ExActionBar(Context context, @Nullable AttributeSet attrs, int defStyle) {
        // Children are appended to actionBarContainer in this order: ruler, icon container, title
        // bar, tab bar, button bar. That order sets their position on screen.
        super(context, attrs, defStyle);

        // The field is assigned inside the argument so that the same instance is styled here and
        // attached on the next line.
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarContainerStyle, actionBarContainer = new LinearLayout(getContext()));
        addView(actionBarContainer, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarContainerStyle));

        actionBarContainer.addView(new ImageView(getContext(), null, StyleApplier.Attrs.actionBarRulerStyle), StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarRulerStyle));

        // titlebar/icon container
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarIconContainerStyle, titleBarIconContainer = new LinearLayout(getContext()));
        actionBarContainer.addView(titleBarIconContainer, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarIconContainerStyle));

        // back button
        backButton = new ImageView(getContext(), null, StyleApplier.Attrs.actionBarBackButtonStyle);
        backButton.setLayoutParams(StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarBackButtonStyle));
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // These ids are not read in this class; onClick matches views by reference.
        backButton.setId(View.NO_ID);
        titleBarIconContainer.addView(backButton, backButton.getLayoutParams());

        // titlebar container
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarStyle, titleBarContainer = new LinearLayout(getContext()));
        actionBarContainer.addView(titleBarContainer, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarStyle));

        // titlebar icon
        iconView = new ImageView(getContext(), null, StyleApplier.Attrs.actionBarTitleBarIconStyle);
        iconView.setLayoutParams(StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarIconStyle));

        iconText = new TextCapsView(getContext(), null, StyleApplier.Attrs.actionBarIconTextStyle);
        // The icon and its text are neither clickable nor focusable, so touches fall through to
        // titleBarIconContainer, which carries the click listener.
        iconText.setFocusable(false);
        iconText.setClickable(false);
        iconText.setVisibility(View.GONE);

        iconView.setFocusable(false);
        iconView.setClickable(false);

        titleBarIconContainer.addView(iconView, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarIconStyle));
        titleBarIconContainer.addView(iconText, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarIconTextStyle));
        // Clicks on the icon area reach iconClickListener through onClick; setIconClickable
        // toggles only this container.
        titleBarIconContainer.setOnClickListener(ExActionBar.this);

        titleBarIconContainer.setId(-3);
        titleBarIconContainer.setFocusable(true);
        titleBarIconContainer.setClickable(true);

        // separator between icon and title
        if (showIconSeparator) {
            createSeparator(titleBarIconContainer);
        }

        // titlebar text
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarStyle, titleContainer = new LinearLayout(getContext()));
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        titleBarContainer.addView(titleContainer, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarStyle));

        titleView = new TextCapsView(getContext(), null, StyleApplier.Attrs.actionBarTitleBarTextStyle);
        titleView.setOnClickListener(this);
        titleView.setId(-2);
        titleContainer.addView(titleView, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarSubTextStyle));

        subTitleView = new TextView(getContext(), null, StyleApplier.Attrs.actionBarTitleBarSubTextStyle);
        titleContainer.addView(subTitleView, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarSubTextStyle));

        tabBar = new LinearLayout(getContext());
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarTabBarStyle, tabBar);
        // Stays hidden until addMenuItems meets an item with a positive group id.
        tabBar.setVisibility(GONE);
        actionBarContainer.addView(tabBar, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTabBarStyle));

        // button bar
        buttonBar = new LinearLayout(getContext());
        StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarButtonBarStyle, buttonBar);
        actionBarContainer.addView(buttonBar, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarButtonBarStyle));

        // spinner
        titleSpinner = new Spinner(getContext(), null, StyleApplier.Attrs.actionBarTitleBarSpinnerStyle);
        titleSpinner.setOnItemSelectedListener(this);
        titleSpinner.setVisibility(GONE);
        // The spinner is appended last, below the title and subtitle, and stays hidden until
        // setTitleSpinnerVisible(true).
        titleContainer.addView(titleSpinner, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTitleBarSpinnerStyle));
    }

    /**
     * Creates a ActionBar.
     * 
     * @param context
     *            The context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * 
     */
    public ExActionBar(Context context, AttributeSet attrs) {
        // defStyle is a theme attribute, so the look comes from the current theme.
        this(context, attrs, StyleApplier.Attrs.actionBarStyle);
    }

    /**
     * Creates a ActionBar.
     * 
     * @param context
     *            The context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public ExActionBar(Context context) {
        this(context, null, StyleApplier.Attrs.actionBarStyle);
    }

    @Override
    public void setIconClickable(boolean clickable) {
        if (titleBarIconContainer != null) {
            titleBarIconContainer.setClickable(clickable);
        }
    }

    @NonNull
    private View createSeparator(@NonNull ViewGroup parent) {
        View separator = new View(getContext(), null, StyleApplier.Attrs.actionBarSeparatorStyle);
        parent.addView(separator, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarSeparatorStyle));

        return separator;
    }

    @Override
    public void setIconText(String text) {
        // Null or empty hides the view but leaves the previous text in it.
        if (StringUtils.isEmpty(text)) {
            iconText.setVisibility(View.GONE);
        } else {
            iconText.setText(text);
            if (iconText.getVisibility() != View.VISIBLE) {
                iconText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setIconText(int resId) {
        // Resource id 0 means no text and hides the view instead of failing the lookup.
        setIconText(resId == 0 ? null : getContext().getString(resId));
    }

    public void setSwitchPosition(SwitchPosition position) {
        switchPosition = position;
        updateSwitch();
    }

    public void setSwitchVisible(boolean visible) {
        switchVisible = visible;
        updateSwitch();
    }

    /**
     * Needs switchView, which exists only after updateSwitch has run with the switch visible;
     * before that this throws NullPointerException. Once the switch is hidden again, this acts on
     * the detached view.
     */
    public void setSwitchChecked(boolean isChecked) {
        switchView.setChecked(isChecked);
    }

    public void setSwitchEnabled(boolean isEnabled) {
        switchView.setEnabled(isEnabled);
    }

    public void setSwitchCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    /**
     * Each call discards the current switch and inflates a fresh one. Checked state, enabled state
     * and listener set earlier do not carry over, so set them again after changing visibility,
     * position or menu.
     */
    private void updateSwitch() {
        if (switchView != null && buttonBar != null && buttonBar.indexOfChild(switchView) != -1) {
            buttonBar.removeView(switchView);
        }

        if (switchVisible) {
            // attachToRoot is false so the view gets buttonBar's layout params but is placed at
            // the index chosen below.
            switchView = (Switch) LayoutInflater.from(getContext()).inflate(StyleApplier.Layouts.action_bar_switch, buttonBar, false);
            switch (switchPosition) {
                case First:
                    buttonBar.addView(switchView, 0);
                    break;
                case Last:
                    buttonBar.addView(switchView);
                    break;
                case BeforeLast:
                    // With 4 children the switch goes to index 3, just ahead of the last one; an
                    // empty bar gives index 0.
                    buttonBar.addView(switchView, Math.max(0, buttonBar.getChildCount() - 1));
                    break;
            }
        }
    }

    /**
     * Items with a positive group id become tabs; all others become buttons, each preceded by a
     * separator. A null menu adds nothing but still re-adds the switch.
     */
    private void addMenuItems(@Nullable ActionMenu menu) {
        if (menu != null) {
            for (final ActionMenuItem menuItem : menu) {
                MenuItemView itemView;
                if (menuItem.getGroupId() > 0) {
                    itemView = new MenuItemView(getContext(), menuItem, true, StyleApplier.Attrs.actionBarTabButtonStyle);
                } else {
                    itemView = new MenuItemView(getContext(), menuItem, false, StyleApplier.Attrs.actionBarButtonStyle);
                }

                itemView.setOnActionClickListener(this);
                itemView.setOnBuildPopUpMenuListener(this);

                if (menuItem.getGroupId() > 0) {
                    // Any tab item hides the title bar, and nothing in this method shows it again.
                    if (titleBarContainer.getVisibility() == VISIBLE) {
                        titleBarContainer.setVisibility(GONE);
                    }
                    tabBar.setVisibility(VISIBLE);
                    tabBar.addView(itemView, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarTabButtonStyle));
                } else {
                    createSeparator(buttonBar);
                    buttonBar.addView(itemView, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarButtonStyle));
                }
            }
        }

        // Runs after the items are added so First, Last and BeforeLast are measured against the
        // new buttons.
        updateSwitch();
    }

    /**
     * Sets the visibility of the sub title, if it exists.
     * 
     * @param visible
     *            Set <code>true</code> if sub title should be show. Otherwise
     *            set <code>false</code>.
     */
    private void setSubTitleVisible(boolean visible) {
        if (subTitleView != null) {
            subTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the selected item of the title spinner.
     *
     * @param position
     *            The position of the spinner that should be shown if it's
     *            visible
     */
    public void setTitleSpinnerSelection(int position) {
        titleSpinner.setSelection(position, false);
    }

    /**
     * Register a callback to be invoked when title spinner is selected.
     *
     * @param listener The callback that will run
     *
     */
    public void setTitleSpinnerOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        titleSpinnerListener = listener;
    }

    /**
     * Sets the visibility of the title spinner.
     * 
     * @param visible
     *            Set <code>true</code> if title spinner should be show.
     *            Otherwise set <code>false</code>.
     */
    public void setTitleSpinnerVisible(boolean visible) {
        titleSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // -----------------------------------------------------------------------

    /**
     * Gets the menu.
     * 
     * @return The menu.
     */
    @Override
    @Nullable
    public ActionMenu getMenu() {
        return menu;
    }

    /**
     * Sets a menu.
     * 
     * @param resId
     *            The resource id of the menu
     */
    @Override
    public void setMenu(int resId) {
        // The same id is ignored, so calling again does not rebuild. menuResId starts at 0, so
        // setMenu(0) does nothing on a fresh bar.
        if (menuResId != resId) {
            menuResId = resId;

            // This also drops the switch and the progress item. addMenuItems re-adds the switch;
            // the progress item returns only with the next setProgressVisible(true).
            buttonBar.removeAllViews();
            tabBar.removeAllViews();
            menu = new ActionMenu(getContext(), true);
            new MenuInflater(getContext()).inflate(resId, menu);
            addMenuItems(menu);
        }
    }

    /**
     * Register a callback to be invoked when menu item is cliced.
     * 
     * @param listener
     *            The callback that will run
     * 
     */
    @Override
    public void setOnActionClickListener(MenuItemViewCallbacks listener) {
        actionClickListener = listener;
    }

    /**
     * Register a callback to build pop up menu.
     * 
     * @param listener
     *            The callback what build pop up menu
     * 
     */
    public void setOnBuildPopUpMenuListener(OnBuildPopUpMenuListener listener) {
        buildPopUpMenuListener = listener;
    }

    /**
     * Register a callback to be invoked when title is clicked.
     * 
     * @param listener
     *            The callback that will run
     * 
     */
    public void setOnTitleClickListener(@Nullable View.OnClickListener listener) {
        titleClickListener = listener;
    }

    /**
     * @deprecated Does nothing; use setOnTitleClickListener or
     *             setOnIconClickListener instead.
     * 
     * @param l
     *            Ignored
     */
    @Deprecated
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // not used, instead use setOnTitleClickListener()
    }

    /**
     * Register a callback to be invoked when icon is clicked.
     * 
     * @param listener
     *            The callback that will run
     * 
     */
    @Override
    public void setOnIconClickListener(@Nullable View.OnClickListener listener) {
        iconClickListener = listener;
    }

    /**
     * Register a callback to be invoked when back button is clicked.
     * 
     * @param listener
     *            The callback that will run
     * 
     */
    @Override
    public void setOnBackClickListener(@Nullable View.OnClickListener listener) {
        backClickListener = listener;
        // Without a back listener a tap on the back button goes on to the icon container.
        if (listener != null)
            backButton.setOnClickListener(this);
    }

    // -----------------------------------------------------------------------

    /**
     * Gets the sub title or <code>null</code> if it is not exist.
     * 
     * @return The sub title.
     */
    @Nullable
    public String getSubTitle() {
        if (subTitleView != null) {
            // Returns the last text set even when an empty value has hidden the subtitle.
            return subTitleView.getText().toString();
        }

        return null;
    }

    /**
     * Sets the sub title.
     * 
     * @param subTitle
     *            The subTitle
     */
    public void setSubTitle(int subTitle) {
        // Unlike setIconText(int), id 0 is not treated as empty, and the lookup throws
        // Resources.NotFoundException.
        setSubTitle(getContext().getString(subTitle));
    }

    /**
     * Sets the sub title; an empty one hides it.
     * 
     * @param subTitle
     *            The subTitle
     */
    @Override
    public void setSubTitle(@Nullable CharSequence subTitle) {
        if (subTitleView != null) {
            if (StringUtils.isEmpty(subTitle)) {
                setSubTitleVisible(false);
            } else {
                setSubTitleVisible(true);
                subTitleView.setText(subTitle);
            }
        }
    }

    /**
     * Gets the title.
     * 
     * @return The title.
     */
    @Nullable
    @Override
    public String getTitle() {
        if (titleView != null) {
            // Also returns the previous text after an empty title hid the view.
            return titleView.getText().toString();
        }

        return null;
    }

    /**
     * Sets the title.
     * 
     * @param title
     *            The title
     */
    @Override
    public void setTitle(int title) {
        // As with setSubTitle(int), id 0 throws instead of hiding the title.
        setTitle(getContext().getString(title));
    }

    /**
     * Sets the title; an empty one hides it.
     * 
     * @param title
     *            The title
     */
    @Override
    public void setTitle(@Nullable CharSequence title) {
        if (titleView != null) {
            if (StringUtils.isEmpty(title)) {
                setTitleVisible(false);
            } else {
                setTitleVisible(true);
                titleView.setText(title);
            }
        }
    }

    /**
     * Gets the icon.
     * 
     * @return The icon
     */
    public Drawable getIcon() {
        return iconView.getDrawable();
    }

    /**
     * Sets the icon.
     * 
     * @param resId
     *            The icon id
     */
    @Override
    public void setIcon(int resId) {
        // An invalid id, including 0, throws instead of hiding the icon.
        setIcon(getResources().getDrawable(resId));
    }

    /**
     * Sets the icon.
     * 
     * @param icon
     *            The icon
     */
    public void setIcon(@Nullable Drawable icon) {
        // Hiding applies to the whole icon container, which also holds the back button and the
        // icon text.
        if (icon == null) {
            setIconVisible(false);
        } else {
            setIconVisible(true);
        }

        iconView.setImageDrawable(icon);
    }

    /**
     * Sets the visibility of back button.
     * 
     * @param visible
     *            Whether to show back button
     */
    @Override
    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the icon.
     * 
     * @param visible
     *            Whether to show the icon
     */
    @Override
    public void setIconVisible(boolean visible) {
        // The back button lives in this container, so hiding the icon also hides the back button.
        titleBarIconContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the title.
     * 
     * @param visible
     *            Whether to show the title
     */
    @Override
    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of buttons.
     * 
     * @param visible
     *            Whether to show buttons
     */
    public void setButtonsVisible(boolean visible) {
        buttonBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 
     * Sets the visibility of the tabbar.
     * 
     * @param visible
     *            show or hide the tabbar
     */
    public void setTabsVisible(boolean visible) {
        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private LinearLayout progressContainer;

    public void setProgressVisible(boolean visible) {
        // Built once on the first call and reused; it carries its own separator ahead of the
        // progress bar.
        if (progressContainer == null) {
            ProgressBar progressBar = new ProgressBar(getContext(), null, StyleApplier.Attrs.actionBarProgressBarStyle);

            progressContainer = new LinearLayout(getContext());
            StyleLayouts.initLayoutFromStyle2(getContext(), StyleApplier.Attrs.actionBarProgressItemStyle, progressContainer);

            createSeparator(progressContainer);

            progressContainer.addView(progressBar, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarProgressBarStyle));
        }

        if (visible) {
            // Appended at the end of buttonBar, so it sits after a switch placed Last; the index
            // check prevents adding it twice.
            if (buttonBar.indexOfChild(progressContainer) < 0) {
                buttonBar.addView(progressContainer, StyleLayouts.createLayoutParamsFromStyle2(getContext(), StyleApplier.Attrs.actionBarProgressItemStyle));
            }
        } else if (buttonBar.indexOfChild(progressContainer) >= 0) {
            buttonBar.removeView(progressContainer);
        }
    }

    // -----------------------------------------------------------------------
    // Interface

    // -----------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onClick(MenuItem menuItem) {
        if (actionClickListener != null) {
            actionClickListener.onClick(menuItem);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // Views are matched by reference. Each check is independent, and a missing listener just
        // drops the click.
        if (v.equals(backButton) && (backClickListener != null)) {
            backClickListener.onClick(v);
        }
        if (v.equals(titleView) && (titleClickListener != null)) {
            titleClickListener.onClick(v);
        }
        if (v.equals(titleBarIconContainer) && (iconClickListener != null)) {
            iconClickListener.onClick(v);
        }
    }

    public final ActionMenuItem findMenuItem(int itemId) {
        // menu is null until setMenu has inflated one, so calling this earlier throws
        // NullPointerException.
        return menu.findItem(itemId);
    }

    // -----------------------------------------------------------------------
    // implements of OnItemSelectedListener ...
    // -----------------------------------------------------------------------

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner always reports to this view, and the external listener is looked up per
        // event, so it can be set or replaced at any time.
        if (titleSpinnerListener != null) {
            titleSpinnerListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (titleSpinnerListener != null) {
            titleSpinnerListener.onNothingSelected(parent);
        }
    }
}
