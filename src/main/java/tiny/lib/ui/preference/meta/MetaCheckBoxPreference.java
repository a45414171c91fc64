package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-state preference with a checkbox. A click on the row (without a click listener) or on the
 * checkbox toggles it. Dependents added here are updated whenever its value or enabled state
 * changes.
 */
public class MetaCheckBoxPreference extends MetaPreference<Boolean> {

    /**
     * setDependency mode: the dependent is enabled while this preference is enabled and checked.
     */
    public static final int DEPENDENCY_ENABLED = 0;

    /**
     * setDependency mode: the dependent is disabled while this preference is checked.
     */
    public static final int DEPENDENCY_DISABLED = 1;

    private static final DependencyRule ENABLED_RULE = new DependencyRule() {
        @Override
        public void apply(MetaPreference preference, DependencyHolder holder) {
            holder.dependent.setEnabled(preference.isEnabled() && ((MetaCheckBoxPreference) preference).isChecked());
        }
    };

    private static final DependencyRule DISABLED_RULE = new DependencyRule() {
        @Override
        public void apply(MetaPreference preference, DependencyHolder holder) {
            holder.dependent.setEnabled(!((MetaCheckBoxPreference) preference).isChecked());
        }
    };

    protected final CompoundButton button;

    private final List<DependencyHolder> dependents = new ArrayList<DependencyHolder>();

    public MetaCheckBoxPreference(Context context) {
        this(context, null);
    }

    public MetaCheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = (Boolean) getDefaultValue();
        button = createButton(context);
        button.setFocusable(false);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValue(button.isChecked());
            }
        });
        addWidget(button);
        refresh();
    }

    protected CompoundButton createButton(Context context) {
        return new CheckBox(context);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    public boolean isChecked() {
        return Boolean.TRUE.equals(value);
    }

    public void setChecked(boolean checked) {
        setValue(checked);
    }

    @Override
    protected void onPreferenceClick() {
        changeValue(!isChecked());
    }

    @Override
    protected boolean isActive() {
        return isChecked();
    }

    @Override
    public void refresh() {
        super.refresh();
        button.setChecked(isChecked());
        applyDependents();
        updateChildren();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyDependents();
    }

    /**
     * The rule is applied at once and again on every change of this preference.
     */
    public void addDependent(MetaPreference dependent, DependencyRule rule) {
        DependencyHolder holder = new DependencyHolder(dependent, rule);
        dependents.add(holder);
        rule.apply(this, holder);
    }

    /**
     * Makes dependent follow this preference, by DEPENDENCY_ENABLED or DEPENDENCY_DISABLED.
     */
    public void setDependency(MetaCheckBoxPreference dependent, int mode) {
        addDependent(dependent, mode == DEPENDENCY_DISABLED ? DISABLED_RULE : ENABLED_RULE);
    }

    private void applyDependents() {
        for (DependencyHolder holder : dependents) {
            holder.rule.apply(this, holder);
        }
    }
}
