/*
 * Edits a list of string tags in a dialog built around an EditTag view, and stores the list as an
 * ArrayList<String> value. When the dialog is shown, the positive button is taken over. With text
 * in the input it adds that text as a tag and keeps the dialog open; with an empty input it
 * commits the list and closes. TagTextWatcher relabels that button between OK and Add as the user
 * types. onDialogClosed stores the editor's list only on a positive result and only if it changed.
 * The list also survives instance-state saves through TagSavedState.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.originqiu.library.EditTag;

import fennevio.apps.rootcallblocker.AppResources;
import tiny.lib.misc.app.values.StringListValue;
import tiny.lib.misc.view.LayoutParamsBuilder;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.preference.meta.MetaDialogPreference;
import tiny.lib.ui.widget.StyleLayouts;

public class MetaTagDialogPreference extends MetaDialogPreference implements StringListValue {

    private EditText tagInput;
    private ArrayList<String> tags;
    private EditTag tagEditor;

    private ViewGroup container;
    /**
     * Created once and registered on the input once. Its dialog reference is set only while a
     * dialog is showing.
     */
    private TagTextWatcher textWatcher = new TagTextWatcher();

    public MetaTagDialogPreference(Context context) {
        super(context);
    }

    public MetaTagDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaTagDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void initAttributes(AttributeSet attrs, int defStyle) {
        super.initAttributes(attrs, defStyle);
        StyleLayouts.obtainStyledAttributes(getContext(), attrs, android.R.attr.inputType);
    }

    @Override
    public final void clearTagViews(){
        for(int j = 0, jn = tagEditor.getChildCount(); j < jn; j++) {
            View v = tagEditor.getChildAt(j);
            if (v instanceof me.originqiu.library.FlowLayout) {
                me.originqiu.library.FlowLayout flow = (me.originqiu.library.FlowLayout) v;
                for (int i = flow.getChildCount() - 1; i >= 0; i--)
                    if (flow.getChildAt(i) != tagInput)
                        flow.removeViewAt(i);
            }
        }

        tagEditor.setTagList(new ArrayList<String>(getTags()));
    }

    public ArrayList<String> getTags() {
        // Unchecked cast, so the value must be an ArrayList of strings; getDefaultValue supplies
        // an empty one.
        return (ArrayList<String>) getValue();
    }

    /**
     * A null array is stored as an empty list.
     */
    public void setTags(String[] tags) {
        if(tags == null)
            setTags(Collections.<String>emptyList());
        else
            setTags(Arrays.asList(tags));
    }

    public void setTags(List<String> tags) {
        if(tags == null)
            tags = Collections.emptyList();

        // Stores a new ArrayList, so later changes to the caller's list do not reach the stored
        // value.
        super.updateValue(new ArrayList<String>(tags), true);
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Caches the current tags before the message check, so the cache is filled even when no
        // message is shown.
        tags = getTags();

        if (!showDialogMessage)
            return;

        if (useSummaryAsMessage) {
            CharSequence dialogMessage = getOriginalSummary();

            // A summary containing the %value% placeholder is not shown raw. For example, "Tags:
            // %value%" makes the title the message instead.
            if (StringUtils.isEmpty(dialogMessage) || dialogMessage.toString().contains("%value%"))
                builder.setMessage(getTitle());
            else
                builder.setMessage(dialogMessage);
        } else {
            if (StringUtils.isEmpty(getDialogMessage()))
                builder.setMessage(getSummary());
            else
                builder.setMessage(getDialogMessage());
        }
    }

    @Override
    public final void onBindDialog() {
        super.onBindDialog();
    }

    @Override
    public final View onCreateDialogView(Context c) {
        // The dialog view is inflated once and reused each time the dialog opens. The watcher is
        // added only here, so it is never registered twice.
        if (container == null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            container = (ViewGroup) layoutInflater.inflate(AppResources.layout.preference_tag_dialog, null, false);
            container.setLayoutParams(LayoutParamsBuilder.createDefault().params);

            tagEditor = (EditTag) container.findViewById(AppResources.id.tagEditView);
            tagInput = (EditText) container.findViewById(AppResources.id.editTagText);

            tagInput.addTextChangedListener(textWatcher);
        }

        // A view can have only one parent, so the reused container is detached from the previous
        // dialog before it is returned.
        if (container.getParent() != null)
            ((ViewGroup) container.getParent()).removeView(container);

        return container;
    }

    @Override
    public final void onDialogShown(final AlertDialog dialog) {
        super.onDialogShown(dialog);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {


            @Override
            public final void onClick(View view) {
                if (StringUtils.isNotBlank((CharSequence) tagInput.getText().toString())) {
                    // add the typed text as a new tag instead of closing the dialog
                    EditTag editTag = tagEditor;
                    String tagText = tagInput.getText().toString();
                    if (!TextUtils.isEmpty(tagText)) {
                        // Repeats EditTag's own add steps. The new view is inserted just before
                        // the last child, which stays the input field. For example, with two tags
                        // plus the input (3 children), the new tag goes to index 2.
                        TextView tagView = editTag.createTagView(editTag.flowLayout, tagText);
                        if (editTag.defaultTagBg == null) {
                            editTag.defaultTagBg = tagView.getBackground();
                        }
                        tagView.setOnClickListener(editTag);
                        editTag.flowLayout.addView(tagView, editTag.flowLayout.getChildCount() - 1);
                        editTag.tagValues.add(tagText);
                        editTag.editText.getText().clear();
                        editTag.editText.performClick();
                        editTag.isDelAction = false;
                    }
                    tagInput.setText("");
                } else {
                    // Blank input commits the list as a positive result. The dialog is dismissed
                    // by hand because this listener replaced the default auto-dismiss.
                    onDialogClosed(true);
                    dialog.dismiss();
                }
            }
        });

        textWatcher.dialog = dialog;

        tagInput.setFocusable(true);
        tagInput.setFocusableInTouchMode(true);
        tagInput.requestFocus();
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // Detaching the watcher first means later text changes cannot relabel a button on a closed
        // dialog.
        textWatcher.dialog = null;

        // The editor's list is read even when the dialog is cancelled. Only a positive result with
        // a list different from the stored one is applied.
        tags = new ArrayList<String>(tagEditor.getTagList());
        if (positiveResult && tags != null && !tags.equals(getTags()))
            changeValue(tags);
    }

    @Override
    public final Object getDefaultValue() {
        // Returns a fresh list on each call, so callers never share one default instance.
        return new ArrayList<String>();
    }

    @Override
    public final void configureDialogWindow(AlertDialog dialog) {
        Window window = dialog.getWindow();
        // Shows the soft keyboard as soon as the dialog window appears, so tags can be typed at
        // once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    final class TagTextWatcher implements TextWatcher {
        AlertDialog dialog;

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void afterTextChanged(Editable s) {
            if (dialog == null)
                return;
            // The button reads OK when the dialog is hidden or the input is empty, and Add once
            // there is text. For example, typing "a" changes it to Add, and clearing the input
            // changes it back to OK.
            if (!dialog.isShowing() || s == null || s.toString().length() <= 0)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(AppResources.string.dialog_ok);
            else
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(AppResources.string.add);
        }
    }

    /**
     * The parcel holds the superclass state followed by the tag list, and it is read back in that
     * same order.
     */
    static class TagSavedState extends Preference.BaseSavedState {
        ArrayList<String> tags = new ArrayList<String>();

        public TagSavedState(Parcel source) {
            super(source);
            source.readStringList(tags);
        }

        public TagSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeStringList(tags);
        }

        public static final Parcelable.Creator<TagSavedState> CREATOR =
                new Parcelable.Creator<TagSavedState>() {
                    public TagSavedState createFromParcel(Parcel in) {
                        return new TagSavedState(in);
                    }

                    public TagSavedState[] newArray(int size) {
                        return new TagSavedState[size];
                    }
                };
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly. Any other state, or null, goes to the superclass
        // untouched.
        if (state == null || !state.getClass().equals(TagSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        TagSavedState myState = (TagSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Goes through setTags, so the restored list is copied before it becomes the value.
        setTags(myState.tags);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final TagSavedState myState = new TagSavedState(superState);
        myState.tags = getTags();

        return myState;
    }


    @Override
    public final boolean hasInputMethod() {
        return false;
    }
}
