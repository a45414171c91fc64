/*
 * Shows any TitledItem in ContactNumberRenderer's row layout as a title and subtitle, with no
 * picture and an empty third line. Filtering searches the title and the subtitle. Unlike the
 * contact renderers, bindItemView sets the text without match highlighting.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer.ViewHolder;

import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;

public final class TitledItemRenderer<T extends TitledItem> extends SelectableRenderer implements ItemMatcher {
	/**
	 * Always 1 | 2 (that is, 3): bit 1 searches the title and bit 2 searches the subtitle.
	 */
	private final int flags;

	public TitledItemRenderer() {
		flags = 1 | 2;
	}

	@Override
	public boolean matches(final Object obj, final String filterString) {
		final TitledItem item = (TitledItem) obj;
		boolean isMatch = false;

		if ((flags & 1) != 0)
			isMatch = matches(item.getTitle(), filterString);

		// If the title already matched, the || skips the subtitle search.
		if ((flags & 2) != 0)
			isMatch = isMatch || matches(item.getSubtitle(), filterString);

		if ((flags & 4) != 0)
			isMatch = isMatch || matches(null, filterString);

		return isMatch;
	}


	@Override
	public void bindItemView(final AdapterHost context, final Object obj, final int position, final View view, final int arg3, final int arg4) {
		final TitledItem item = (TitledItem) obj;
		final ContactNumberRenderer.ViewHolder holder = ViewHolder.fromView(view);

		ViewHolder.setVisible(holder.contactPictureFrame, false);
		ViewHolder.setText(holder.text1, item.getTitle());
		ViewHolder.setText(holder.text2, item.getSubtitle());
		// Null is passed for the third line because the row may be a reused view that held other
		// text.
		ViewHolder.setText(holder.text3, null);
	}

	@Override
	public View newView(final AdapterHost context, final Object obj, final ViewGroup parent, final int position) {
		final ContactNumberRenderer.ViewHolder holder = new ContactNumberRenderer.ViewHolder(context, parent);
		return holder.rootView;
	}

}
