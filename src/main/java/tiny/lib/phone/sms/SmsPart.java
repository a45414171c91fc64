package tiny.lib.phone.sms;

import android.os.Bundle;
import android.telephony.SmsMessage;

import com.android.internal.telephony.SmsHeader;

import tiny.lib.phone.contacts.NumberUtils;

/**
 * One SMS PDU as the phone daemon reports it, with the concatenation and port addressing of its
 * user data header. The data is the PDU as a hex string.
 */
public final class SmsPart {
    public final boolean incoming;
    public final boolean cdma;
    public final boolean report;
    public final int slot;
    public final String data;
    public final SmsMessage message;

    private final SmsHeader.ConcatRef concatRef;
    private final SmsHeader.PortAddrs portAddrs;

    private SmsPart(boolean incoming, boolean cdma, boolean report, int slot, String data, SmsMessage message) {
        this.incoming = incoming;
        this.cdma = cdma;
        this.report = report;
        this.slot = slot;
        this.data = data;
        this.message = message;
        final SmsHeader header = message.mWrappedSmsMessage.getUserDataHeader();
        this.concatRef = header != null ? header.concatRef : null;
        this.portAddrs = header != null ? header.portAddrs : null;
    }

    /**
     * Null when there is no data or it is no PDU the phone can read.
     */
    public static SmsPart create(boolean incoming, boolean isCdma, boolean isReport, int slot, String data) {
        if (data == null) {
            return null;
        }
        final byte[] pdu = hexToBytes(data);
        final SmsMessage message = pdu == null ? null : SmsMessage.createFromPdu(pdu, isCdma ? SmsMessage.FORMAT_3GPP2 : SmsMessage.FORMAT_3GPP);
        if (message == null || message.mWrappedSmsMessage == null) {
            return null;
        }
        return new SmsPart(incoming, isCdma, isReport, slot, data, message);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        final byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            final int hi = Character.digit(hex.charAt(2 * i), 16);
            final int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            res[i] = (byte) ((hi << 4) | lo);
        }
        return res;
    }

    /**
     * The part as a daemon request: the extras it came with (outgoing, ISCDMA, ISREPORT,
     * e_slot_number, DATA) plus "zip".
     */
    public Bundle toDaemonData(boolean zip) {
        final Bundle res = new Bundle();
        res.putBoolean("outgoing", !incoming);
        res.putBoolean("ISCDMA", cdma);
        res.putBoolean("ISREPORT", report);
        res.putInt("e_slot_number", slot);
        res.putString("DATA", data);
        res.putBoolean("zip", zip);
        return res;
    }

    public String getSender() {
        return message.getOriginatingAddress();
    }

    public String getBody() {
        return message.getMessageBody();
    }

    /**
     * The user data without its header.
     */
    public byte[] getBinaryData() {
        return message.getUserData();
    }

    public boolean isMultipart() {
        return concatRef != null && concatRef.msgCount > 1;
    }

    public int getPartCount() {
        return concatRef != null ? concatRef.msgCount : 1;
    }

    public int getSeqNumber() {
        return concatRef != null ? concatRef.seqNumber : 1;
    }

    public int getRefNumber() {
        return concatRef != null ? concatRef.refNumber : 0;
    }

    /**
     * The destination port; -1 when the part is not port addressed.
     */
    public int getPort() {
        return portAddrs != null ? portAddrs.destPort : -1;
    }

    public boolean isNumberAddressed() {
        final String sender = getSender();
        return sender != null && sender.length() > 0;
    }

    public boolean isWapPush() {
        return getPort() == SmsHeader.PORT_WAP_PUSH;
    }

    @Override
    public String toString() {
        return "SmsPart{incoming=" + incoming + ", slot=" + slot + ", sender=" + NumberUtils.mask(getSender())
                + ", part=" + getSeqNumber() + "/" + getPartCount() + ", port=" + getPort() + "}";
    }
}
