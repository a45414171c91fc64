/*
 * Stores a single raw phone number, masked on disk and indexed so that rows can be looked up by
 * number; the second constructor sets the number directly when creating a row.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

@Table(name = "notifs")
@Indexes(indexes = @Index(name = "offers_index", columns = @IndexColumn(name = "rawNumber")))
public class OfferNotify extends PersistentDbObject {

	public OfferNotify() {
	}

	public OfferNotify(String number) {
		this.rawNumber = number;
	}

	public static final String _rawNumber = "rawNumber";

	@Column(masked = true, masker = NumberUtils.TextMasker.class)
	public String rawNumber;

}
