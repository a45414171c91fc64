/*
 * Default matching: an entry belongs to an entity only when its name equals getEntryName exactly.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

public abstract class AbstractBackupEntity implements BackupEntity {
    @Override
    public boolean matches(String entryName) {
        return entryName.equals(getEntryName());
    }
}
