package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A preference row built in code: title and summary on the left, an optional widget on the right,
 * holding a value of type T. Views declared inside it in a layout are placed below the row; groups
 * use this to hold their member preferences. Title and summary are read from android:title and
 * android:summary. A "%value%" in the summary is replaced by the value's text.
 * <p>
 * Plain setters (setValue(v), setChecked, setIndex ...) only store and show the value. Changes made
 * by the user go through changeValue, which asks the OnPreferenceChangeListener and then reports to
 * the OnPreferenceChangedListener.
 */
public class MetaPreference<T> extends LinearLayout {

    public interface OnPreferenceChangedListener {
        void onChanged(MetaPreference preference);
    }

    public interface OnPreferenceClickListener {
        void onClick(MetaPreference preference);
    }

    /**
     * Asked before a change made by the user is stored. Returning false rejects the change.
     */
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Object newValue);
    }

    /**
     * Sets the dependent's state from the preference it depends on.
     */
    public interface DependencyRule {
        void apply(MetaPreference preference, DependencyHolder holder);
    }

    public static class DependencyHolder {
        public final MetaPreference dependent;
        public final DependencyRule rule;

        public DependencyHolder(MetaPreference dependent, DependencyRule rule) {
            this.dependent = dependent;
            this.rule = rule;
        }
    }

    /**
     * The dependent is enabled while the preference is visible, enabled and active (a checkbox is
     * active while checked).
     */
    public static final DependencyRule DEFAULT_DEPENDENCY_RULE = new DependencyRule() {
        @Override
        public void apply(MetaPreference preference, DependencyHolder holder) {
            holder.dependent.setEnabled(preference.getVisibility() == VISIBLE && preference.isEnabled() && preference.isActive());
        }
    };

    protected final LinearLayout rowView;

    protected final TextView titleView;

    protected final TextView summaryView;

    protected final LinearLayout widgetFrame;

    protected T value;

    private CharSequence title;

    private CharSequence summary;

    private OnPreferenceChangedListener changedListener;

    private OnPreferenceClickListener clickListener;

    private OnPreferenceChangeListener changeListener;

    public MetaPreference(Context context) {
        this(context, null);
    }

    public MetaPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        rowView = new LinearLayout(context);
        rowView.setOrientation(HORIZONTAL);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setMinimumHeight(dp(56));
        rowView.setPadding(dp(16), dp(8), dp(16), dp(8));
        rowView.setBackgroundResource(StyleLayouts.resolveThemeAttribute(context, android.R.attr.selectableItemBackground, 0));
        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click listener takes the click in place of the row's own action.
                if (clickListener != null) {
                    clickListener.onClick(MetaPreference.this);
                } else {
                    onPreferenceClick();
                }
            }
        });

        LinearLayout textBox = new LinearLayout(context);
        textBox.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        summaryView = new TextView(context);
        summaryView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        textBox.addView(titleView);
        textBox.addView(summaryView);
        rowView.addView(textBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        widgetFrame = new LinearLayout(context);
        widgetFrame.setOrientation(HORIZONTAL);
        widgetFrame.setGravity(Gravity.CENTER_VERTICAL);
        widgetFrame.setPadding(dp(8), 0, 0, 0);
        rowView.addView(widgetFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        initAttributes(attrs, defStyle);
        showTexts();
    }

    /**
     * Reads android:title and android:summary. Called once from the constructor.
     */
    public void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray array = StyleLayouts.obtainStyledAttributes(getContext(), attrs, android.R.attr.title);
        title = array.getText(0);
        array.recycle();
        array = StyleLayouts.obtainStyledAttributes(getContext(), attrs, android.R.attr.summary);
        summary = array.getText(0);
        array.recycle();
    }

    protected final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The value a new preference starts with, where the subclass sets one (null here).
     */
    public Object getDefaultValue() {
        return null;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        updateValue(value, false);
    }

    public void setValue(T value, boolean notify) {
        updateValue(value, notify);
    }

    /**
     * Stores and shows the value; with notify the OnPreferenceChangedListener hears of it.
     */
    public void updateValue(T value, boolean notify) {
        this.value = value;
        refresh();
        if (notify && changedListener != null) {
            changedListener.onChanged(this);
        }
    }

    /**
     * A change made by the user: the OnPreferenceChangeListener may reject it, otherwise it is
     * stored and reported.
     */
    @SuppressWarnings("unchecked")
    public void changeValue(Object newValue) {
        if (changeListener != null && !changeListener.onPreferenceChange(newValue)) {
            // The widget may already show the rejected value.
            refresh();
            return;
        }
        updateValue((T) newValue, true);
    }

    /**
     * The value as shown in place of "%value%" in the summary.
     */
    protected String getValueText() {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Shows the title, summary and value again. Subclasses update their widget here.
     */
    public void refresh() {
        showTexts();
    }

    private void showTexts() {
        titleView.setText(title);
        CharSequence shown = getSummary();
        summaryView.setText(shown);
        summaryView.setVisibility(TextUtils.isEmpty(shown) ? GONE : VISIBLE);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        showTexts();
    }

    /**
     * The summary as set, "%value%" included.
     */
    public CharSequence getOriginalSummary() {
        return summary;
    }

    /**
     * The summary as shown, with "%value%" replaced.
     */
    public CharSequence getSummary() {
        if (summary != null && summary.toString().contains("%value%")) {
            return summary.toString().replace("%value%", getValueText());
        }
        return summary;
    }

    public void setSummary(int resId) {
        setSummary(getContext().getText(resId));
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        showTexts();
    }

    public void setOnPreferenceChangedListener(OnPreferenceChangedListener listener) {
        changedListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setWidgetVisible(boolean visible) {
        widgetFrame.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void addWidget(View widget) {
        widgetFrame.addView(widget);
    }

    /**
     * The row's own action on a click; none here.
     */
    protected void onPreferenceClick() {
    }

    /**
     * Whether dependents and member preferences are switched on by this one.
     */
    protected boolean isActive() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableTree(rowView, enabled);
        updateChildren();
    }

    private static void enableTree(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableTree(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Member views (those after the row) are enabled while this preference is enabled and active.
     */
    protected void updateChildren() {
        boolean enabled = isEnabled() && isActive();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateChildren();
    }
}
