/*
 * Backs up and restores the app settings as the "settings.ent" entry by handing the zip stream to
 * AppConfig's export and import.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fennevio.apps.rootcallblocker.utils.AppConfig;

public final class SettingsBackup extends AbstractBackupEntity
{
    @Override
    public boolean backup(ZipOutputStream zos)
    {
        // Any exception becomes false with nothing logged, so the caller sees only the failed
        // result.
        try
        {
            AppConfig.exportSettings(zos);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean restore(ZipInputStream zis, ZipEntry zipEntry)
    {
        try
        {
            // Settings are read from the stream's current entry; zipEntry is not used.
            AppConfig.importSettings(zis);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public String getEntryName()
    {
        return "settings.ent";
    }
}
