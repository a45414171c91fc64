/*
 * Shows contact groups in ContactNumberRenderer's row layout with the picture hidden: the
 * highlighted group title, then the member count and then the account name, each formatted through
 * a string resource. Filtering tests only the group title.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer.ViewHolder;

import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.phone.contacts.ContactGroup;

public final class ContactGroupRenderer extends SelectableRenderer implements ItemMatcher {
	@Override
	public boolean matches(Object obj, String filterString) {
		// The cast is unchecked, so every object passed here must be a ContactGroup.
		return matches(((ContactGroup) obj).title, filterString);
	}

	@Override
	public void bindItemView(final AdapterHost host, final Object obj, final int position, final View view, int arg3, int arg4) {
		final ContactGroup g = (ContactGroup) obj;
		final ContactNumberRenderer.ViewHolder holder = ViewHolder.fromView(view);

		// The picture frame is hidden because a group has no contact to show.
		ViewHolder.setVisible(holder.contactPictureFrame, false);
		ViewHolder.setText(holder.text1, highlightMatch(g.title, host.getFilterText(), highlightColor));
		ViewHolder.setText(holder.text2, holder.getString(StringIds.contactsCount, g.count));
		ViewHolder.setText(holder.text3, holder.getString(StringIds.accountName, g.accountName));
	}

	@Override
	public View newView(final AdapterHost host, final Object obj, final ViewGroup parent, final int position) {
		final ContactNumberRenderer.ViewHolder holder = new ContactNumberRenderer.ViewHolder(host, parent);
		return holder.rootView;
	}

}
