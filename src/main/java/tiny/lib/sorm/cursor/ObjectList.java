/*
 * Stable-id list that is also a data source; it declares no members.
 */
package tiny.lib.sorm.cursor;

import tiny.lib.misc.app.StableIdList;

public interface ObjectList<E> extends StableIdList<E>, DataSource<E> {

}
