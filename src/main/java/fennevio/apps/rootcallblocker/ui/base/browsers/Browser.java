/*
 * Host side of a browser: receives selection counts from a Selectable and the final delivered
 * entries.
 */
package fennevio.apps.rootcallblocker.ui.base.browsers;

import fennevio.apps.rootcallblocker.db.objects.Entry;

import java.util.Collection;

public interface Browser<V> {
    void reportSelection(Selectable<Entry> selectable, int checkedCount);

    void deliverEntries(Collection<V> entries);
}
