package tiny.lib.phone.wap;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;

import java.util.HashMap;

import tiny.lib.log.Logger;

/**
 * WAP push messages carried by SMS.
 */
public final class WapPushMessage {

    private WapPushMessage() {
    }

    /**
     * One WAP push: its content type, transaction id, PDU type, WSP header and body.
     */
    public static final class WapPushData {
        public final String mimeType;
        public final int transactionId;
        public final int pduType;
        public final byte[] header;
        public final byte[] data;
        public final HashMap<String, String> extra;

        public WapPushData(String mimeType, int transactionId, int pduType, byte[] header, byte[] data, HashMap<String, String> extra) {
            this.mimeType = mimeType;
            this.transactionId = transactionId;
            this.pduType = pduType;
            this.header = header;
            this.data = data;
            this.extra = extra;
        }

        /**
         * The body read as an MMS PDU; null when it is none.
         */
        public GenericPdu toPdu() {
            try {
                return new PduParser(data, true).parse();
            } catch (Exception e) {
                Logger.warn("WapPushData", "toPdu()", e);
                return null;
            }
        }
    }
}
