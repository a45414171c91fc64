/*
 * Renders and filters Contact rows that show a picture, the name and the primary number, with the
 * filter text highlighted. matches uses matchFlags to choose whether the number, the name or both
 * are tested, through the shared case-insensitive substring test. bindItemView fills the picture
 * and two text lines.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.ui.widgets.ContactPicture;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.Contact;

public final class ContactNumberRenderer
        extends SelectableRenderer
        implements ItemMatcher
{
    // bit 1: match phone number, bit 2: match name
    private final int matchFlags;

    @Override
    public final boolean matches(Object o, String constraint) {
        final Contact contact = (Contact) o;
        boolean matched = false;

        // The checks are ORed. With flags 3, constraint "ann" and a contact named "Anna" whose
        // number lacks it, the number check fails and the name check passes. A contact with no
        // primary number fails the number check, and with flags 0 the result is always false.
        if ((matchFlags & 1) != 0)
            matched = contact.getPrimary() != null && matches(contact.getPrimary().getNumber(), constraint);

        if ((matchFlags & 2) != 0)
            matched = matched || matches(contact.getDisplayName(), constraint);

        return matched;
    }

    @Override
    public final void bindItemView(AdapterHost host, Object item, int position, View view, int state, int renderState) {
        final Contact contact = (Contact) item;
        final ViewHolder holder = (ViewHolder) ViewHolder.getHolder(view);

        String text1 = contact.getDisplayName();
        String text2 = contact.getPrimary() != null ? contact.getPrimary().getNumberFormatted() : null;

        // With no display name the formatted number moves to the first line and the second line is
        // emptied, so the number is not shown twice.
        if (StringUtils.isEmpty((CharSequence) text1)) {
            text1 = text2;
            text2 = null;
        }

        ViewHolder.setText(holder.text1, highlightMatch(text1, host.getFilterText(), highlightColor));
        ViewHolder.setText(holder.text2, highlightMatch(text2, host.getFilterText(), highlightColor));

        holder.contactPictureFrame.setContact(contact);
    }

    @Override
    public final View newView(AdapterHost host, Object item, ViewGroup parent, int state) {
        return new ViewHolder(host, parent).view;
    }

    /**
     * The default renderer matches on phone number only.
     */
    public ContactNumberRenderer(){
        this(1);
    }

    public ContactNumberRenderer(int matchFlags) {
        this.matchFlags = matchFlags;
    }

    @LayoutId("R.layout.contact_number_list_item")
    static class ViewHolder
            extends ViewHolderBase
    {
        @ViewId("R.id.contactPictureFrame")	ContactPicture contactPictureFrame;
        @ViewId("R.id.text1")	TextView text1;
        @ViewId("R.id.text2")	TextView text2;
        @ViewId("R.id.text3")	TextView text3;

        public ViewHolder(AdapterHost host, ViewGroup parent) {
            super(host, parent);
        }
    }
}
