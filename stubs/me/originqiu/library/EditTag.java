// Stand-in for the EditTag library (me.originqiu.library), which is not served: a tag editor, with the members the app uses.
package me.originqiu.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags shown as chips, followed by an input field, in a wrapping flow. The keyboard's action key
 * turns the input into a tag. A click on a tag removes it. The delete key on an empty input first
 * marks the last tag, then removes it. An EditText declared inside it in a layout becomes the input
 * field.
 */
public class EditTag extends FrameLayout implements View.OnClickListener {

    /**
     * The flow holding the tag views, with the input field last.
     */
    public FlowLayout flowLayout;

    /**
     * The input field.
     */
    public EditText editText;

    /**
     * The background of an unmarked tag view.
     */
    public Drawable defaultTagBg;

    /**
     * The tags, in the flow's order.
     */
    public List<String> tagValues = new ArrayList<String>();

    /**
     * The last tag is marked: the next delete key on the empty input removes it.
     */
    public boolean isDelAction;

    public EditTag(Context context) {
        this(context, null);
    }

    public EditTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        flowLayout = new FlowLayout(context);
        addView(flowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setInput(new EditText(context));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof EditText) {
                EditText input = (EditText) getChildAt(i);
                removeViewAt(i);
                flowLayout.removeView(editText);
                setInput(input);
                break;
            }
        }
    }

    private void setInput(EditText input) {
        editText = input;
        editText.setMinWidth(Math.round(80 * getResources().getDisplayMetrics().density));
        editText.setSingleLine(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addTag(editText.getText().toString());
                return true;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode != KeyEvent.KEYCODE_DEL || editText.getText().length() > 0 || tagValues.isEmpty()) {
                    unmark();
                    return false;
                }
                View last = flowLayout.getChildAt(tagValues.size() - 1);
                if (isDelAction) {
                    flowLayout.removeView(last);
                    tagValues.remove(tagValues.size() - 1);
                    isDelAction = false;
                } else {
                    last.setBackgroundDrawable(createBackground(Color.GRAY));
                    isDelAction = true;
                }
                return true;
            }
        });
        flowLayout.addView(editText, new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private GradientDrawable createBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * Creates the view of a tag for flow, not yet added.
     */
    public TextView createTagView(ViewGroup flow, String text) {
        int pad = Math.round(6 * getResources().getDisplayMetrics().density);
        TextView view = new TextView(flow.getContext());
        view.setText(text);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        view.setBackgroundDrawable(createBackground(Color.LTGRAY));
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        view.setLayoutParams(params);
        return view;
    }

    private void addTag(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        unmark();
        addTagView(text);
        editText.getText().clear();
    }

    private void addTagView(String text) {
        TextView view = createTagView(flowLayout, text);
        if (defaultTagBg == null) {
            defaultTagBg = view.getBackground();
        }
        view.setOnClickListener(this);
        flowLayout.addView(view, flowLayout.getChildCount() - 1);
        tagValues.add(text);
    }

    private void unmark() {
        if (isDelAction) {
            flowLayout.getChildAt(tagValues.size() - 1).setBackgroundDrawable(defaultTagBg);
            isDelAction = false;
        }
    }

    /**
     * A click on a tag removes it.
     */
    @Override
    public void onClick(View v) {
        unmark();
        int index = flowLayout.indexOfChild(v);
        if (index >= 0 && index < tagValues.size()) {
            flowLayout.removeViewAt(index);
            tagValues.remove(index);
        }
    }

    /**
     * Replaces the tags; the input keeps its text.
     */
    public void setTagList(List<String> tags) {
        isDelAction = false;
        for (int i = flowLayout.getChildCount() - 1; i >= 0; i--) {
            if (flowLayout.getChildAt(i) != editText) {
                flowLayout.removeViewAt(i);
            }
        }
        tagValues = new ArrayList<String>();
        for (String tag : tags) {
            addTagView(tag);
        }
    }

    public List<String> getTagList() {
        return tagValues;
    }
}
