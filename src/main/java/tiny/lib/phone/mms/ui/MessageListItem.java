/*
 * A vertical LinearLayout that rebuilds its children from a MessageItem on each bind: the subject
 * text when asked for, then one full-width ImageView for each image uri, then the message text.
 */
package tiny.lib.phone.mms.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an MMS: its subject (when asked for), its pictures and its text, one under another.
 */
public class MessageListItem extends LinearLayout {

    public MessageListItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void bind(MessageItem item, boolean showSubject) {
        // Drops the views of an earlier bind, so one view can be reused for another message.
        removeAllViews();
        if (showSubject && !TextUtils.isEmpty(item.formatSubject())) {
            addText(item.formatSubject());
        }
        for (Uri image : item.images) {
            final ImageView view = new ImageView(getContext());
            // adjustViewBounds with a wrap_content height keeps the picture's aspect ratio at full
            // width.
            view.setAdjustViewBounds(true);
            view.setImageURI(image);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Empty text adds no view, so a picture-only message shows just its images.
        if (!TextUtils.isEmpty(item.formatMessage())) {
            addText(item.formatMessage());
        }
    }

    private void addText(CharSequence text) {
        final TextView view = new TextView(getContext());
        view.setText(text);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
