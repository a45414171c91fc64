package tiny.lib.phone.mms.worker;

import android.net.Uri;

/**
 * Hears how the download of an MMS goes. The state is one of MmsManager.s states: 0 not
 * downloaded (also after a failed download), 1 downloading, 2 downloaded, 3 not downloaded
 * because of roaming.
 */
public interface IMmsListener {

    void onMmsNotificationStatusChanged(Uri notificationUri, int state);

    void onMmsDownloaded(Uri notificationUri, Uri messageUri);
}
