/*
 * Base renderer that can wrap each item's content in a tile with a selection overlay. createView
 * builds the tile when isSelectable is true for the creation state and gets the content from the
 * subclass's newView. bindView toggles the overlay from bit 1 of the item state and passes only
 * the content view to the subclass's bindItemView. It also supplies the shared filter test and the
 * highlight helper used by subclasses.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.Locale;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.widgets.OverlayLayout;

import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.render.RendererHost;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.widget.StyleLayouts;

public abstract class SelectableRenderer<T>
        extends RendererHost.Renderer<T>
{
    /**
     * Resolved once from the application context when each renderer is created; subclasses pass it
     * to highlightMatch.
     */
    protected int highlightColor = AppContext.instance
            .getResources().getColor(AppResources.ColorIds.ics_swatch_blue_dark);

    class ViewHolder
            extends ViewHolderBase
    {
        View selectionView;
        View contentView;

        public ViewHolder(View v) {
            super(v);
        }
    }

    public SelectableRenderer(){ }
    public SelectableRenderer(RendererHost.Options options) {
        super(options);
    }

    /**
     * Returns the text unchanged when either the text or the match is empty; otherwise the match
     * is highlighted in the given color.
     */
    protected static CharSequence highlightMatch(String text, CharSequence match, int color){
        if(StringUtils.isEmpty((CharSequence) text) || StringUtils.isEmpty(match)) return text;
        return StringUtils.highlight(text, match.toString(), color);
    }

    public abstract View newView(AdapterHost<T> host, T item, ViewGroup parent, int state);
    public abstract void bindItemView(AdapterHost<T> host, T item, int position, View view, int state, int renderState);

    /**
     * Case-insensitive substring test in the default locale: an empty constraint matches every
     * item and an empty text matches no non-empty constraint. For example, "Anna" with "NN"
     * compares "anna" against "nn" and returns true.
     */
    public static boolean matches(CharSequence text, String constraint){
        if(StringUtils.isEmpty((CharSequence) constraint)) return true;
        if(StringUtils.isEmpty(text)) return false;
        return text.toString().toLowerCase(Locale.getDefault())
                .contains(constraint.toLowerCase(Locale.getDefault()));
    }

    protected int pressedBackgroundRes(AdapterHost<T> host, T item, ViewGroup parent, int state) {
        return StyleLayouts.resolveThemeAttribute(host.getContext(), AppResources.AttrIds.defaultBackgroundPressed, 0);
    }

    protected int tileBackgroundRes(AdapterHost<T> host, T item, ViewGroup parent, int state) {
        return StyleLayouts.resolveThemeAttribute(host.getContext(), AppResources.AttrIds.tileBackgroundSelector, 0);
    }

    protected boolean isSelectable(int state){
        return true;
    }

    @Override
    public final View createView(AdapterHost<T> host, T item, ViewGroup parent, int state) {
        if(isSelectable(state)){
            final OverlayLayout tileView = new OverlayLayout(host.getContext());
            tileView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                  AbsListView.LayoutParams.WRAP_CONTENT));

            tileView.setBackgroundResource(tileBackgroundRes(host, item, parent, state));

            // The overlay starts hidden and is added before the content view; bindView shows it
            // only for selected items.
            final View selectionView = new View(host.getContext());
            selectionView.setVisibility(View.INVISIBLE);
            selectionView.setBackgroundResource(pressedBackgroundRes(host, item, parent, state));

            // The tile is passed as the parent to newView, and the returned content is then added
            // to it.
            final View contentView = newView(host, item, tileView, state);

            tileView.addView(selectionView);
            tileView.addView(contentView);

            // The holder attached to the tile records both children, so bindView can reach them
            // directly.
            final ViewHolder viewHolder = new ViewHolder(tileView);
            viewHolder.selectionView = selectionView;
            viewHolder.contentView = contentView;

            return viewHolder.view;
        }
        return newView(host, item, parent, state);
    }

    @Override
    public final void bindView(AdapterHost<T> host, T item, int position, View view, int state, int renderState) {
        // This uses renderState while createView used state. Whenever this is true the view must
        // have come from the tile branch, or the holder found on it will not be this ViewHolder.
        if(isSelectable(renderState)) {
            final ViewHolder holder = (ViewHolder) ViewHolder.getHolder(view);

            // bit 1 of state marks the item as selected
            if ((state & 1) != 0)
                holder.selectionView.setVisibility(View.VISIBLE);
            else
                holder.selectionView.setVisibility(View.INVISIBLE);

            // Switching to the content view lets each subclass binder find its own holder on the
            // view its newView created.
            view = holder.contentView;
        }
        bindItemView(host, item, position, view, state, renderState);
    }
}
