/*
 * Stores the index of one entry from entries, 0 by default. The entries come from android:entries
 * in the constructor or from setEntries. A small TextView in the row shows the entry label for the
 * index. A click opens a single-choice dialog from createAdapter with the current index checked.
 * Choosing a row closes the dialog and stores that index.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A choice of one entry; the value is the chosen index. Entries come from android:entries or
 * setEntries. A click opens a dialog listing them; the widget shows the chosen entry.
 */
public class MetaListPreference extends MetaPreference<Integer> {

    /**
     * Null when android:entries is absent and setEntries has not been called.
     */
    protected CharSequence[] entries;

    private final TextView valueView;

    public MetaListPreference(Context context) {
        this(context, null);
    }

    public MetaListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = (Integer) getDefaultValue();
        TypedArray array = StyleLayouts.obtainStyledAttributes(context, attrs, android.R.attr.entries);
        entries = array.getTextArray(0);
        array.recycle();
        valueView = new TextView(context);
        valueView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        addWidget(valueView);
        refresh();
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    public int getIndex() {
        // A null value gives -1, which checks no item in the dialog.
        return value == null ? -1 : value;
    }

    public void setIndex(int index) {
        setValue(index);
    }

    public void setEntries(String[] entries) {
        // The stored index is kept as it is; if it now lies outside the entries, the label becomes
        // "".
        this.entries = entries;
        refresh();
    }

    /**
     * The entry at index, or "" outside the entries.
     */
    public String getEntryLabel(int index) {
        // Example: with entries {"A", "B"}, index 1 gives "B", while 2 or -1 gives "".
        return entries != null && index >= 0 && index < entries.length ? entries[index].toString() : "";
    }

    @Override
    protected String getValueText() {
        return getEntryLabel(getIndex());
    }

    @Override
    public void refresh() {
        super.refresh();
        valueView.setText(getValueText());
    }

    /**
     * Overridable; MetaListDescPreference supplies two-line rows here.
     */
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, entries);
    }

    @Override
    protected void onPreferenceClick() {
        // Without entries there is nothing to list, so the click does nothing.
        if (entries == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(createAdapter(), getIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the new index is stored and shown.
                        dialog.dismiss();
                        changeValue(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
