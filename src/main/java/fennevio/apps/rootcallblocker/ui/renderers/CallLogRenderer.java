/*
 * Draws and filters phone records in a list row built from ContactNumberRenderer's ViewHolder.
 * matches() tests the record's number, its cached contact's display name or its body, depending on
 * the flag bits. bindItemView() shows the contact name if one is cached. Otherwise it shows the
 * number, and if no lookup has been recorded for the record yet, it queues a background lookup
 * that stores the contact and asks for the row to be refreshed, so the name can appear on a later
 * bind.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer.ViewHolder;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.phone.contacts.Contact;

/**
 * Renders call log entries. The flags choose which fields matches() searches, and the no-argument
 * constructor chooses only the contact name.
 */
public final class CallLogRenderer extends SelectableRenderer implements ItemMatcher {
	/**
	 * Bit set of searched fields: 1 is the contact name, 2 is the number and 4 is the body. For
	 * example, 3 searches the name and the number but not the body.
	 */
	private final int flags;

	public CallLogRenderer() {
		this(1);
	}

	public CallLogRenderer(final int itemFlags) {
		flags = itemFlags;
	}

	@Override
	public boolean matches(final Object obj, final String filterString) {
		final PhoneRecord entry = (PhoneRecord) obj;
		boolean isMatch = false;

		// The number check runs first and assigns isMatch directly. The later checks OR into it,
		// and the || skips their search once a field has matched.
		if ((flags & 2) != 0)
			isMatch = matches(entry.getNumber(), filterString);

		if ((flags & 1) != 0) {
			// The name lookup here uses the plain number, while the background lookup in
			// bindItemView uses the raw formatted number.
			final ContactCache cc = ContactCache.getInstance();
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
		final PhoneRecord entry = (PhoneRecord) obj;
		final ContactNumberRenderer.ViewHolder holder = ViewHolder.fromView(view);

		Contact contact = getCachedContact(entry);
		// the cache's sentinel value counts as no contact
		if (contact == ContactCache.EMPTY_DIRECTORY)
			contact = null;

		String title = null;
		// The subtitle starts as the formatted number, or formatNumber(null) when the record has
		// no number.
		String subtitle = AppUtils.formatNumber(entry.getNumber() == null ? null : entry.getNumberFormatted());

		if (contact != null)
			title = contact.getDisplayName();
		else if (!isContactCached(entry))
			queueTask(new Runnable() {
				@Override
				public void run() {
					try {
						// Records without a raw formatted number are skipped, so nothing is cached
						// for them and no refresh is requested.
						if (entry.getNumberRawFormatted() != null) {
							final Contact contact = ContactCache.getInstance().get(entry.getNumberRawFormatted());
							cacheContact(entry, contact);
							// Asks for the row at the bound position to be refreshed, passing 200
							// as the delay, so it can be rebound with the cached contact.
							refreshItem(position, 200L);
						}
					} catch (Exception e) {
						// A failed lookup is only logged, and the row keeps showing the number.
						Logger.d("LogNumberRenderer", "run()", e);
					}
				}
			});

		// With no display name, the number moves up to the title line and the subtitle is cleared.
		// For an unknown caller, title is the formatted number and subtitle is null.
		if (StringUtils.isEmpty((CharSequence) title)) {
			title = subtitle;
			subtitle = null;
		}

		ViewHolder.setText(holder.text1, highlightMatch(title, context.getFilterText(), highlightColor));
		ViewHolder.setText(holder.text2, highlightMatch(subtitle, context.getFilterText(), highlightColor));
		ViewHolder.setText(holder.text3, highlightMatch(entry.getBody(), context.getFilterText(), highlightColor));
		// contact may be null here, and that includes the case where the cache returned its
		// sentinel.
		holder.contactPictureFrame.setContact(contact);
	}

	@Override
	public View newView(final AdapterHost context, final Object obj, final ViewGroup parent, final int position) {
		// bindItemView gets this holder back from the row view through ViewHolder.fromView.
		final ContactNumberRenderer.ViewHolder holder = new ContactNumberRenderer.ViewHolder(context, parent);
		return holder.rootView;
	}

}
