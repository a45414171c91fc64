/*
 * Holds a multi-choice setting as a boolean array indexed like the entries read from
 * android:entries. The summary text joins the labels of the set flags. A click opens a checkbox
 * dialog over a working copy of the flags. Only OK passes that copy to changeValue, so Cancel or a
 * rejected change leaves the stored array as it was.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A choice of several entries (android:entries); the value holds one flag per entry.
 */
public class MetaMultiSelectListPreference extends MetaPreference<boolean[]> {

    /**
     * Never null: an absent attribute gives an empty array, so the dialog then shows no items.
     */
    private final CharSequence[] entries;

    public MetaMultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MetaMultiSelectListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaMultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = StyleLayouts.obtainStyledAttributes(context, attrs, android.R.attr.entries);
        CharSequence[] texts = array.getTextArray(0);
        array.recycle();
        entries = texts != null ? texts : new CharSequence[0];
        // Starts with every flag cleared, one per entry; assigned directly, so no listener hears
        // of it.
        value = new boolean[entries.length];
        refresh();
    }

    public boolean[] getSelectedItems() {
        return value;
    }

    public void setSelectedItems(boolean[] selected) {
        setValue(selected);
    }

    /**
     * The chosen entries, comma separated.
     */
    @Override
    protected String getValueText() {
        StringBuilder text = new StringBuilder();
        // Walks only indices present in both arrays, so flags past the last entry are ignored;
        // e.g. flags {true, false, true} over entries A, B, C give "A, C".
        for (int i = 0; value != null && i < value.length && i < entries.length; i++) {
            if (value[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(entries[i]);
            }
        }
        return text.toString();
    }

    @Override
    protected void onPreferenceClick() {
        final boolean[] selection = new boolean[entries.length];
        // Copies at most entries.length flags: a stored array of 5 flags over 3 entries fills all
        // 3, and a 2-flag array leaves the third unchecked.
        System.arraycopy(value, 0, selection, 0, Math.min(value.length, selection.length));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMultiChoiceItems(entries, selection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener's own array becomes the new value when the change is
                        // accepted.
                        changeValue(selection);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
