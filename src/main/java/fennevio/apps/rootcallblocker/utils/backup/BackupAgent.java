/*
 * Marker interface: a backup agent is a BackupEntity and adds no members.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;

public interface BackupAgent extends BackupEntity {
}
