/*
 * Turns WAP push MMS notifications into inbox entries and fetches the messages they point to.
 * parseWapPush parses and stores the notification; with auto-download on it passes the uri to
 * enqueue, which may stop at the roaming state. download queues retrieve on a single worker
 * thread, so transfers run one after another in the order queued. retrieve reports downloading,
 * checks ApnSettings and connectivity, fetches the notification's content location through httpGet
 * and stores the retrieve-conf. It then reports downloaded plus the new message uri; any exception
 * instead makes it report not downloaded.
 */
package tiny.lib.phone.mms.worker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.telephony.TelephonyManager;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;

/**
 * Stores MMS notifications (WAP push) in the phone's MMS store and downloads the messages from
 * the carrier's MMSC, one at a time on a worker thread. Listeners hear each state change; a
 * download that can't be made (no MMS access point, no network, a failed transfer) ends in the
 * not-downloaded state.
 */
public final class MmsManager {
    private static final int STATE_NOT_DOWNLOADED = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_DOWNLOADED = 2;
    private static final int STATE_ROAMING = 3;

    private static final MmsManager INSTANCE = new MmsManager();

    /**
     * Copy-on-write: retrieve and notifyState iterate the list on the worker thread while
     * addListener may run on another. Each iteration works on a snapshot, without locking.
     */
    private final CopyOnWriteArrayList<IMmsListener> listeners = new CopyOnWriteArrayList<IMmsListener>();
    /**
     * One thread, so one download at a time. The others wait in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile, because the flags are set from one thread and read on whichever thread calls
     * parseWapPush.
     */
    private volatile boolean autoDownload;
    private volatile boolean roamingAutoDownload;

    private MmsManager() {
    }

    public static MmsManager get() {
        return INSTANCE;
    }

    /**
     * A listener added twice is called once.
     */
    public void addListener(IMmsListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void setRoamingAutoDownload(boolean roamingAutoDownload) {
        this.roamingAutoDownload = roamingAutoDownload;
    }

    /**
     * Stores the MMS notification carried by a WAP push body in the MMS inbox and returns its
     * uri; with auto-download on, the message is queued for download. Null when the body is no
     * notification or can't be stored.
     */
    public Uri parseWapPush(byte[] data) {
        try {
            final GenericPdu pdu = new PduParser(data, true).parse();
            if (!(pdu instanceof NotificationInd)) {
                Logger.warn("MmsManager", "parseWapPush(): not an MMS notification: %s", pdu);
                return null;
            }
            // The notification itself becomes the inbox entry. Its uri is the notificationUri in
            // every later listener call for this message.
            final Uri uri = PduPersister.getPduPersister(AppContext.context).persist(pdu, Mms.Inbox.CONTENT_URI, true, false, null);
            // Auto-download is checked here, but enqueue may still decline to download while
            // roaming.
            if (autoDownload) {
                enqueue(uri);
            }
            return uri;
        } catch (Exception e) {
            Logger.warn("MmsManager", "parseWapPush()", e);
            return null;
        }
    }

    /**
     * Automatic download: while roaming without roaming auto-download the message is left
     * undownloaded (state 3).
     */
    public void enqueue(Uri notificationUri) {
        // Roaming is looked up only when roaming auto-download is off. download, called directly,
        // skips this check, so a manual download proceeds while roaming.
        if (!roamingAutoDownload && isRoaming()) {
            notifyState(notificationUri, STATE_ROAMING);
            return;
        }
        download(notificationUri);
    }

    public void download(final Uri notificationUri) {
        // Returns at once. retrieve runs later on the worker thread, and the listener calls it
        // makes come from that thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                retrieve(notificationUri);
            }
        });
    }

    private void retrieve(Uri notificationUri) {
        // Listeners hear state 1 before any check, so a failed check shows as 1 followed by 0.
        notifyState(notificationUri, STATE_DOWNLOADING);
        try {
            if (!ApnSettings.isCarrierSane() || !isNetworkConnected()) {
                // Thrown as an exception so the one catch below reports the not-downloaded state.
                throw new IOException("no MMS access point or network");
            }
            final PduPersister persister = PduPersister.getPduPersister(AppContext.context);
            // A uri holding anything but a notification throws ClassCastException here, which the
            // catch also turns into state 0.
            final NotificationInd ind = (NotificationInd) persister.load(notificationUri);
            // The content location is raw bytes. ISO-8859-1 maps each byte to one char, so the URL
            // text passes through unchanged.
            final GenericPdu conf = new PduParser(httpGet(new String(ind.getContentLocation(), "ISO-8859-1")), true).parse();
            if (!(conf instanceof RetrieveConf)) {
                throw new MmsException("not a retrieve-conf: " + conf);
            }
            final Uri messageUri = persister.persist(conf, Mms.Inbox.CONTENT_URI, true, false, null);
            // State 2 is sent before onMmsDownloaded, so listeners see the new state before they
            // get the message uri.
            notifyState(notificationUri, STATE_DOWNLOADED);
            for (IMmsListener listener : listeners) {
                listener.onMmsDownloaded(notificationUri, messageUri);
            }
        } catch (Exception e) {
            Logger.warn("MmsManager", "download(%s) failed", e, notificationUri);
            notifyState(notificationUri, STATE_NOT_DOWNLOADED);
        }
    }

    /**
     * Fetches the message from the MMSC, through the access point's proxy when it has one.
     */
    private static byte[] httpGet(String url) throws IOException {
        final String proxyHost = ApnSettings.getProxy();
        // With no proxy host the connection is direct. Otherwise the ApnSettings port is used,
        // which is 80 when none was given or it was unreadable.
        final Proxy proxy = proxyHost == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, ApnSettings.getPort()));
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            // 30 s to connect and 60 s for each read. A timeout throws, and the download ends as
            // not downloaded.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            // Any status other than 200 fails the download, with the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("MMSC answered " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // disconnect runs in finally, so the connection is released whether the transfer
            // succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Runs on the caller's thread: the roaming notice from enqueue on the caller's thread, every
     * other state on the worker.
     */
    private void notifyState(Uri notificationUri, int state) {
        for (IMmsListener listener : listeners) {
            listener.onMmsNotificationStatusChanged(notificationUri, state);
        }
    }

    private static boolean isRoaming() {
        final TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the phone counts as not roaming.
        return tm != null && tm.isNetworkRoaming();
    }

    private static boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Without a connectivity service or an active network the phone counts as disconnected.
        return info != null && info.isConnected();
    }
}
