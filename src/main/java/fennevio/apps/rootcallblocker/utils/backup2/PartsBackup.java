package fennevio.apps.rootcallblocker.utils.backup2;

import android.content.Context;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tiny.lib.misc.context.AppContext;
import tiny.lib.phone.mms.providers.MmsSmsDatabaseHelper;

/**
 * Backs up the private "parts" directory under the "app_parts/" entry. Restore first deletes the
 * current part files and then extracts.
 */
public final class PartsBackup extends DirectoryEntity
{
    @Override
    public boolean restore(ZipInputStream zis, ZipEntry zipEntry)
    {
        MmsSmsDatabaseHelper.getInstance(AppContext.application).wipePartsFiles();
        return super.restore(zis, zipEntry);
    }

    @Override
    protected File[] listFiles2()
    {
        return getDirectory().listFiles();
    }

    @Override
    public File getDirectory()
    {
        return AppContext.application.getDir("parts", Context.MODE_PRIVATE);
    }

    @Override
    public String getEntryName()
    {
        return "app_parts/";
    }
}
