/*
 * Edits an ARGB colour int through a dialog of fixed swatches. The row shows the stored colour in
 * a 32dp square. The dialog view is rebuilt on each showDialog as eight 48dp swatches in rows of
 * COLUMNS. onBindDialog then calls clearTagViews, which marks the stored colour. A click records
 * selectedColor and re-marks the grid. onDialogClosed stores the pick only on OK, then forgets it.
 * markSwatches reads the swatches array, so onCreateDialogView must run before clearTagViews.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A colour picked in a dialog from a row of swatches. While the dialog is open the picked colour
 * is held in selectedColor; OK stores it.
 */
public class MetaColorPreference extends MetaDialogPreference<Integer> {

    private static final int[] COLORS = {
            Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, 0xffff8000
    };

    /**
     * With eight colours, i % 4 == 0 at i = 0 and i = 4, giving two rows of four.
     */
    private static final int COLUMNS = 4;

    /**
     * The colour picked in the open dialog, or null when none has been picked.
     */
    public Integer selectedColor;

    /**
     * Row widget that always shows the stored colour, redrawn by refresh.
     */
    private final View swatch;

    /**
     * Null until onCreateDialogView runs; swatches[i] shows COLORS[i].
     */
    private View[] swatches;

    public MetaColorPreference(Context context) {
        this(context, null);
    }

    public MetaColorPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = (Integer) getDefaultValue();
        swatch = new View(context);
        swatch.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
        addWidget(swatch);
        refresh();
    }

    @Override
    public Object getDefaultValue() {
        return Color.WHITE;
    }

    public int getColor() {
        // A null value is shown and compared as white.
        return value == null ? Color.WHITE : value;
    }

    @Override
    public void refresh() {
        super.refresh();
        swatch.setBackgroundDrawable(createSwatch(getColor(), false));
    }

    /**
     * A marked swatch gets a 4dp dark grey border, an unmarked one a 1dp grey border.
     */
    private GradientDrawable createSwatch(int color, boolean marked) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(marked ? dp(4) : dp(1), marked ? Color.DKGRAY : Color.GRAY);
        return drawable;
    }

    @Override
    public View onCreateDialogView(Context context) {
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(16), dp(16), dp(16), dp(16));
        swatches = new View[COLORS.length];
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            // At i = 0 this creates the first row, so row is never null when a swatch is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            // Copied into a final local so each click listener keeps its own colour.
            final int color = COLORS[i];
            View view = new View(context);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pick is held only here; the stored value changes only when OK is
                    // pressed.
                    selectedColor = color;
                    markSwatches();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(view, params);
            swatches[i] = view;
        }
        return grid;
    }

    @Override
    public void clearTagViews() {
        // Dropping the last pick makes a reopened dialog mark the stored colour, not a cancelled
        // choice.
        selectedColor = null;
        markSwatches();
    }

    private void markSwatches() {
        // Example: stored RED with no pick marks the red swatch; after a click on BLUE, only blue
        // is marked. A stored colour outside COLORS marks none.
        int current = selectedColor != null ? selectedColor : getColor();
        for (int i = 0; i < COLORS.length; i++) {
            swatches[i].setBackgroundDrawable(createSwatch(COLORS[i], COLORS[i] == current));
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel, or OK without a pick, leaves the value as it was.
        if (positiveResult && selectedColor != null) {
            changeValue(selectedColor);
        }
        selectedColor = null;
    }
}
