/*
 * Extends ListView to tie a Renderer, taken from a FilterableListAdapter's view factory, to
 * scrolling. Rendering pauses while the list moves and resumes with a redraw once it settles. The
 * view installs itself as its own scroll listener and forwards events to any listener the caller
 * sets. It also answers position queries, classing each position as scrolling, near the visible
 * range, or far from it.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.render.RendererHost.Renderer;
import tiny.lib.misc.app.render.RendererHost.RendererListener;

public class RenderingListView extends ListView implements AbsListView.OnScrollListener, RendererListener {

    private OnScrollListener onScrollListener;

    private ListAdapter adapter;

    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public RenderingListView(@NonNull final Context context) {
        super(context);
        // Registers through super because this class's setOnScrollListener only records an outside
        // listener, and calling it here would leave the ListView with no listener.
        super.setOnScrollListener(this);
        setDrawingCacheEnabled(true);
    }

    public RenderingListView(@NonNull final Context context, @NonNull final AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
        setDrawingCacheEnabled(true);
    }

    public RenderingListView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
        setDrawingCacheEnabled(true);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener l) {
        // Keeps the caller's listener for forwarding instead of replacing this view as the
        // ListView's listener.
        this.onScrollListener = l;
    }

    @Override
    public void setAdapter(@NonNull final ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
        final Renderer renderer = getRenderer();
        if (renderer != null) {
            // Points the renderer's host at this view; an adapter without a Renderer view factory
            // stays unlinked.
            renderer.host = this;
        }
    }

    /**
     * Returns 1 whenever the list is not idle; otherwise 2 for positions within two rows of the
     * visible range and 0 beyond it. For example, with rows 10 to 15 visible, positions 8 to 17
     * give 2.
     */
    @Override
    public final int getItemViewType(final int position) {
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            return 1;
        }
        if (position >= getFirstVisiblePosition() - 2 && position <= getLastVisiblePosition() + 2) {
            return 2;
        }
        return 0;
    }

    @Override
    public final int refreshRange(final int position) {
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            return 1;
        }
        // A position of -1 redraws every row, whatever is visible.
        if (position == -1) {
            invalidateViews();
            return 2;
        }
        if (position >= getFirstVisiblePosition() - 2 && position <= getLastVisiblePosition() + 2) {
            invalidateViews();
            return 2;
        }
        return 0;
    }

    @Override
    public void invalidateViews() {
        super.invalidateViews();
    }

    @Nullable
    protected Renderer getRenderer() {
        if (adapter != null && adapter instanceof FilterableListAdapter) {
            if (((FilterableListAdapter) adapter).viewFactory instanceof Renderer) {
                return ((Renderer) ((FilterableListAdapter) adapter).viewFactory);
            }
        }
        return null;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        final Renderer renderer = getRenderer();
        // When the list settles, rows are redrawn and the drawing cache rebuilt, but only if a
        // renderer is attached.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && renderer != null) {
            invalidateViews();
            buildDrawingCache(true);
        }
        // Compares against the stored previous state, which is why the assignment comes last;
        // pause and resume fire only on an actual change.
        if (this.scrollState != scrollState) {
            if (OnScrollListener.SCROLL_STATE_FLING == scrollState ||
                    OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                if (renderer != null) {
                    Renderer.pause();
                }
            } else {
                if (renderer != null) {
                    Renderer.resume();
                }
            }
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(@NonNull final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected void layoutChildren() {
        // Exceptions from the superclass layout pass are caught and discarded, so this call simply
        // returns.
        try {
            super.layoutChildren();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Exceptions from the superclass measure pass are likewise caught and discarded.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            return;
        }
    }

}
