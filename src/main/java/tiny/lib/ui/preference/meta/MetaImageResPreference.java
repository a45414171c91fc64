/*
 * Stores the resource id of one drawable from a fixed list. The constructor reads android:entries
 * as a typed array and copies each item's resource id into icons. A 40dp ImageView in the row
 * shows the current value. A click opens a list dialog over icons, and picking a row calls
 * changeValue with that row's id. Cancel leaves the value as it is.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A choice of one image; the value is the chosen drawable's resource id. The images are the
 * drawables of the array given as android:entries. A click opens a dialog listing them.
 */
public class MetaImageResPreference extends MetaPreference<Integer> {

    /**
     * The drawable ids, in the array's order.
     */
    public final List<Integer> icons = new ArrayList<Integer>();

    private final ImageView imageView;

    public MetaImageResPreference(Context context) {
        this(context, null);
    }

    public MetaImageResPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaImageResPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the entries attribute is read; without it arrayId is 0 and icons stays empty.
        TypedArray array = StyleLayouts.obtainStyledAttributes(context, attrs, android.R.attr.entries);
        int arrayId = array.getResourceId(0, 0);
        array.recycle();
        if (arrayId != 0) {
            TypedArray drawables = getResources().obtainTypedArray(arrayId);
            for (int i = 0; i < drawables.length(); i++) {
                // An item that is not a resource reference is added as 0.
                icons.add(drawables.getResourceId(i, 0));
            }
            drawables.recycle();
        }
        imageView = new ImageView(context);
        addWidget(imageView);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        refresh();
    }

    /**
     * The position of the value in icons, -1 when it is none of them.
     */
    public int getIndex() {
        // indexOf compares by equals, so an Integer equal to a listed id matches. A null value
        // gives -1.
        return icons.indexOf(value);
    }

    @Override
    public void refresh() {
        super.refresh();
        // A null value sets resource 0, which leaves the image empty.
        imageView.setImageResource(value != null ? value : 0);
    }

    @Override
    protected void onPreferenceClick() {
        // Built again on each click, so it lists icons as they are at that moment.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return icons.size();
            }

            @Override
            public Object getItem(int position) {
                return icons.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the item id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled ImageView is reused; any other view is replaced by a new one.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                view.setPadding(dp(8), dp(8), dp(8), dp(8));
                view.setImageResource(icons.get(position));
                return view;
            }
        };
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's position in icons. A list dialog built with
                        // setAdapter closes itself after the click.
                        changeValue(icons.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
