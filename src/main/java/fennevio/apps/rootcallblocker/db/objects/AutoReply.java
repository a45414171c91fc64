/*
 * Persists a phone number and a time value as one row of the replies table, with the number stored
 * masked and indexed through the _number column name.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

@Table(name = "replies")
@Indexes(indexes = @Index(name = "replies_index", columns = @IndexColumn(name = AutoReply._number)))
public class AutoReply extends PersistentDbObject {
    public static final String _number = "number";

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String number;

    @Column
    public long time;
}
