/*
 * Renders EntryList rows for a spinner in two forms, chosen by bit 2 of the state flags. With the
 * bit set it uses the full base row inside the selection tile; otherwise it uses a bare row
 * showing only the list name. The tile background and the selectable check follow the same bit,
 * and the active-list marker is always hidden.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.db.objects.EntryList;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ViewHolderBase;

public final class ListsSpinnerRenderer
        extends BaseListsRenderer
{
    @Override
    public final View newView(AdapterHost host, Object item, ViewGroup parent, int state) {
        return createBaseView(host, (EntryList) item, parent, state);
    }

    @Override
    public final View createBaseView(AdapterHost<EntryList> host, EntryList item, ViewGroup parent, int state){
        // Creation tests state while binding tests renderState, so the holder cast when binding
        // needs bit 2 to agree between the two.
        if((state & 2) != 0)
            return super.createBaseView(host, item, parent, state);

        return new ViewHolder(host, parent).view;
    }

    @Override
    public final void bindItemView(AdapterHost host, Object item, int position, View view, int state, int renderState) {
        bindBaseView(host, (EntryList) item, position, view, state, renderState);
    }

    @Override
    public final void bindBaseView(AdapterHost<EntryList> host, EntryList item, int position, View view, int state, int renderState) {
        if((renderState & 2) != 0)
            super.bindBaseView(host, item, position, view, state, renderState);
        else {
            final ViewHolder holder = (ViewHolder) ViewHolder.getHolder(view);
            holder.text.setText(item.listName);
        }
    }

    @Override
    protected final int tileBackgroundRes(AdapterHost host, Object item, ViewGroup parent, int state) {
        // Without bit 2 no tile is built, so 0 is returned instead of resolving a theme attribute.
        return (state & 2) != 0
                       ? super.tileBackgroundRes(host, (EntryList) item, parent, state)
                       : 0;
    }

    @Override
    protected final boolean isActiveList(){
        // Hides the marker in full rows; the base binder still bolds the active list's name.
        return false;
    }

    @Override
    protected final boolean isSelectable(int state) {
        return (state & 2) != 0;
    }

    @LayoutId("R.layout.list_spinner_item")
    static class ViewHolder
            extends ViewHolderBase
    {
        @ViewId("R.id.text")	TextView text;

        public ViewHolder(AdapterHost host, ViewGroup parent) {
            super(host, parent);
        }
    }
}
