package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * What a Renderer sees of the adapter it renders for.
 */
public interface AdapterHost<T> {
    Context getContext();

    /**
     * An inflater for the given view's context, or the adapter's own when view is null.
     */
    LayoutInflater getInflater(View view);

    /**
     * The current filter text, or null when no filter has run.
     */
    CharSequence getFilterText();
}
