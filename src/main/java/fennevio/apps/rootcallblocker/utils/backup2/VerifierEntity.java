/*
 * Writes a small JSON record of the license state, for example {"key_purchased":true}, under the
 * entry name verifier.ent. Restoring it reads nothing and reports success.
 */
package fennevio.apps.rootcallblocker.utils.backup2;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.backup.BackupAgent;
import org.json.JSONObject;
import tiny.lib.log.Logger;

public final class VerifierEntity extends AbstractBackupEntity implements BackupAgent {

    private static final String TAG = "BackupVerifier";

    private static final String KEY_PURCHASED = "key_purchased";

    @Override
    public final String getEntryName() {
        return "verifier.ent";
    }

    @Override
    public final boolean restore(ZipInputStream zipIn, ZipEntry entry) {
        // The entry's content is left unread and unchecked.
        return true;
    }

    @Override
    public final boolean backup(ZipOutputStream zipOut) {
        try {
            JSONObject json = new JSONObject();
            boolean purchased = AppConfig.isLicensed2();
            Logger.log(TAG, "writeData: %s = %s", KEY_PURCHASED, purchased);
            json.put(KEY_PURCHASED, purchased);
            // No entry is opened here, so the bytes go into whatever entry zipOut has open. With
            // none open, ZipOutputStream throws and false is returned.
            zipOut.write(json.toString().getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "writeData", e);
        }
        return false;
    }
}
