/*
 * Backs up and restores the app database through DatabaseManager under the entry name
 * database.ent.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fennevio.apps.rootcallblocker.db.DataFactory;
import tiny.lib.sorm.DatabaseManager;

public final class DatabaseEntity extends AbstractBackupEntity {

    @Override
    public final boolean backup(ZipOutputStream zipOut) {
        return DatabaseManager.getInstance().backup(zipOut);
    }

    @Override
    public final boolean restore(ZipInputStream zipIn, ZipEntry entry) {
        // The entry argument is unused; data is read from zipIn at its current position. The
        // helper is reset only after a successful restore, and a failed reset makes the result
        // false.
        boolean ret = DatabaseManager.getInstance().restore(zipIn);

        if (ret) {
            ret = DataFactory.Holder.DatabaseHelper.reset();
        }
        return ret;
    }

    @Override
    public final String getEntryName() {
        return "database.ent";
    }
}
