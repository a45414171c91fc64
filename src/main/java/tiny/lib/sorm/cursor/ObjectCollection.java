/*
 * Stable-id list that can also be filtered; it declares no members.
 */
package tiny.lib.sorm.cursor;

import tiny.lib.misc.app.StableIdList;

public interface ObjectCollection<E> extends StableIdList<E>, FilterableCollection<E> {

}
