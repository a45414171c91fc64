package tiny.lib.phone.wap;

import com.android.internal.telephony.WspTypeDecoder;

import java.util.HashMap;

/**
 * Reads the header of a WAP push PDU (WSP encoding). After each successful read, position holds
 * the number of bytes the read value took.
 */
public final class WapPduReader {
    private final WspTypeDecoder decoder;

    public long headerLength;
    public int position;
    public String contentType;
    public HashMap<String, String> extra;

    public WapPduReader(byte[] pdu) {
        decoder = new WspTypeDecoder(pdu);
    }

    /**
     * Reads the header length (an uintvar) at index.
     */
    public boolean checkHeaderLength(int index) {
        if (!decoder.decodeUintvarInteger(index)) {
            return false;
        }
        headerLength = decoder.getValue32();
        position = decoder.getDecodedDataLength();
        return true;
    }

    /**
     * Reads the content type at index, with its parameters in extra. Well-known binary types come
     * back as their mime type.
     */
    public boolean readContentType(int index) {
        if (!decoder.decodeContentType(index)) {
            return false;
        }
        contentType = decoder.getValueString();
        extra = decoder.getContentParameters();
        position = decoder.getDecodedDataLength();
        return true;
    }
}
