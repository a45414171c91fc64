package fennevio.apps.rootcallblocker.utils.backup2;

import android.content.Context;

import java.io.File;

import tiny.lib.misc.context.AppContext;

/**
 * Backs up the private "parts" directory under the "app_parts/" entry, one zip entry per file.
 * Restore extracts each file; the current part files were already deleted by MmsSmsBackup's
 * restore (wipeData), whose entry comes first.
 */
public final class PartsBackup extends DirectoryEntity
{
    @Override
    protected File[] listFiles()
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
