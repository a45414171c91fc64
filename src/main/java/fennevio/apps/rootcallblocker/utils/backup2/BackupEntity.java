/*
 * One unit of backup data: it writes itself into a zip, names its entry, and restores itself from
 * entries it matches.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public interface BackupEntity {
    boolean backup(ZipOutputStream zipOut);

    String getEntryName();

    boolean matches(String entryName);

    boolean restore(ZipInputStream zipIn, ZipEntry entry);
}
