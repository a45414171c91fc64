/*
 * Draws and filters LogEntry items in a list row built from ContactNumberRenderer's ViewHolder.
 * matches() checks the entry's number, its cached contact's display name or its body, as the flag
 * bits select. If no contact is cached, bindItemView() falls back to the number. When the entry is
 * not yet marked as looked up, it also queues a background lookup that caches the contact and
 * requests a refresh of that row, so the name shows on a later bind.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer.ViewHolder;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.Contact;

/**
 * Renders log entries. The flags choose which fields matches() searches, and the no-argument
 * constructor chooses only the contact name.
 */
public final class LogEntryRenderer extends SelectableRenderer implements ItemMatcher {
	/**
	 * Bit set of searched fields: 1 is the contact name, 2 is the number and 4 is the body. For
	 * example, 5 searches the name and the body.
	 */
	private final int flags;

	public LogEntryRenderer() {
		this(1);
	}

	public LogEntryRenderer(final int itemFlags) {
		flags = itemFlags;
	}

	@Override
	public boolean matches(final Object obj, final String filterString) {
		final LogEntry entry = (LogEntry) obj;
		boolean isMatch = false;

		// The number check assigns isMatch outright. Each later check ORs into it, and the ||
		// skips its search once a match is found.
		if ((flags & 2) != 0)
			isMatch = matches(entry.getNumber(), filterString);

		if ((flags & 1) != 0) {
			final ContactCache cc = ContactCache.getInstance();
			// This lookup is keyed by the plain number, while the queued lookup in bindItemView is
			// keyed by the raw formatted number.
			final Contact contact = cc.get(entry.getNumber());
			// the cache's sentinel value counts as no contact
			if (contact != ContactCache.EMPTY_DIRECTORY && contact != null)
				isMatch = isMatch || matches(contact.getDisplayName(), filterString);
		}

		if ((flags & 4) != 0)
			isMatch = isMatch || matches(entry.getBody(), filterString);

		return isMatch;
	}


	@Override
	public void bindItemView(final AdapterHost context, final Object obj, final int position, final View view, final int arg3, final int arg4) {
		final LogEntry entry = (LogEntry) obj;
		final ContactNumberRenderer.ViewHolder holder = ViewHolder.fromView(view);

		Contact contact = getCachedContact(entry);
		// the cache's sentinel value counts as no contact
		if (contact == ContactCache.EMPTY_DIRECTORY)
			contact = null;

		String title = null;
		// formatNumber receives null when the entry has no number, and otherwise the entry's
		// formatted number.
		String subtitle = AppUtils.formatNumber(entry.getNumber() == null ? null : entry.getNumberFormatted());

		if (contact != null)
			title = contact.getDisplayName();
		else if (!isContactCached(entry))
			queueTask(new Runnable() {
				@Override
				public void run() {
					try {
						// Entries without a raw formatted number get no cache entry and no
						// refresh.
						if (entry.getNumberRawFormatted() != null) {
							final Contact contact = ContactCache.getInstance().get(entry.getNumberRawFormatted());
							cacheContact(entry, contact);
							// Requests a refresh of the row at the bound position with a delay
							// argument of 200, so it rebinds with the cached contact.
							refreshItem(position, 200L);
						}
					} catch (Exception e) {
						// Exceptions from the lookup are only logged, and the row keeps showing
						// the number.
						Logger.d("LogNumberRenderer", "run()", e);
					}
				}
			});

		// An empty or missing name moves the number into the title and clears the subtitle. A
		// known contact gives title = name and subtitle = number.
		if (StringUtils.isEmpty((CharSequence) title)) {
			title = subtitle;
			subtitle = null;
		}

		ViewHolder.setText(holder.text1, highlightMatch(title, context.getFilterText(), highlightColor));
		ViewHolder.setText(holder.text2, highlightMatch(subtitle, context.getFilterText(), highlightColor));
		ViewHolder.setText(holder.text3, highlightMatch(entry.getBody(), context.getFilterText(), highlightColor));
		// May pass null, which includes the case where the cache returned its sentinel.
		holder.contactPictureFrame.setContact(contact);
	}

	@Override
	public View newView(final AdapterHost context, final Object obj, final ViewGroup parent, final int position) {
		// bindItemView gets this holder back from the row view through ViewHolder.fromView.
		final ContactNumberRenderer.ViewHolder holder = new ContactNumberRenderer.ViewHolder(context, parent);
		return holder.rootView;
	}

}
