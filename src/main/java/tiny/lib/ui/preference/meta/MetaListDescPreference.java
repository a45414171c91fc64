/*
 * Swaps the adapter in the parent's choice dialog for two-line rows: the entry in text1 and its
 * description in text2. Entries, the stored index and the click handling stay in
 * MetaListPreference.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A list preference whose dialog shows a description under each entry (setEntriesDescription).
 */
public class MetaListDescPreference extends MetaListPreference {

    /**
     * Matched to entries by index; it can be null or shorter than entries.
     */
    private CharSequence[] descriptions;

    public MetaListDescPreference(Context context) {
        this(context, null);
    }

    public MetaListDescPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaListDescPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEntriesDescription(String[] descriptions) {
        // Stored as given without a refresh; it is read only when dialog rows are built.
        this.descriptions = descriptions;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView description = (TextView) view.findViewById(android.R.id.text2);
                // Example: with three entries and two descriptions, the third row gets a null
                // description.
                description.setText(descriptions != null && position < descriptions.length ? descriptions[position] : null);
                return view;
            }
        };
    }
}
