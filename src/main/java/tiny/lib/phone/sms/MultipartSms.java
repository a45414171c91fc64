/*
 * Reassembles concatenated SMS parts into one message and, for WAP push payloads, decodes the push
 * PDU to tell whether it announces an MMS. create is the entry point. A single-part SMS is wrapped
 * directly. A multipart one is matched with parts already stored in the database by sender or
 * destination port plus reference number, saved until the last part arrives, and then assembled.
 * Both constructors compute wapPush, wapPushData, mms, sender and body in that order, because each
 * later value reads earlier ones and parseWapPush sets wapPushFrom as a side effect.
 */
package tiny.lib.phone.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.db.RawSmsPart;
import tiny.lib.phone.wap.WapPduReader;
import tiny.lib.phone.wap.WapPushMessage;
import tiny.lib.sorm.Query;
import tiny.lib.sorm.Database;

public final class MultipartSms {
    /**
     * Orders parts ascending by seqNumber, e.g. 3, 1, 2 becomes 1, 2, 3, so bodies and binary data
     * are joined in that order.
     */
    private final static Comparator<RawSmsPart> seqNumberComparator = new Comparator<RawSmsPart>() {
        @Override
        public int compare(RawSmsPart l, RawSmsPart r) {
            return (l.seqNumber - r.seqNumber);
        }
    };

    public final ArrayList<SmsPart> parts = new ArrayList<SmsPart>();

    public final String sender;
    public final String body;
    public final boolean wapPush, mms;
    public final WapPushMessage.WapPushData wapPushData;

    private String wapPushFrom;

    private MultipartSms(ArrayList<RawSmsPart> _parts) {
        Collections.sort(_parts, seqNumberComparator);

        for (RawSmsPart part : _parts) {
            // Each stored part must carry its decoded SmsPart; a missing one aborts assembly with
            // an exception.
            if (part.sms == null) {
                throw new NullPointerException("RawSmsPart.sms");
            }
            parts.add(part.sms);
        }

        wapPush = isWapPush();
        wapPushData = parseWapPush();
        mms = isMms();

        sender = buildSender();
        body = buildBody();
    }

    private MultipartSms(SmsPart sms) {
        // Only for single-part messages; multipart parts go through the stored-parts constructor.
        if (sms.isMultipart()) {
            throw new RuntimeException("Can't create MultipartSms from single sms part");
        }

        parts.add(sms);

        wapPush = isWapPush();
        wapPushData = parseWapPush();
        mms = isMms();

        sender = buildSender();
        body = buildBody();
    }

    /**
     * Static synchronization runs the select, check and save steps one call at a time, so
     * concurrent calls for parts of one message see each other's saved parts.
     */
    public static synchronized MultipartSms create(SmsPart sms) {
        // Returns null for a null part or for one with neither number addressing nor WAP push,
        // since neither key for matching stored parts applies.
        if (sms == null || (!sms.isNumberAddressed() && !sms.isWapPush())) {
            return null;
        }

        if (!sms.isMultipart()) {
            return new MultipartSms(sms);
        }

        // Number-addressed parts are grouped by sender, WAP push parts by destination port, and
        // both also by refNumber.
        String searchField = sms.isNumberAddressed() ? "number" : "dstPort";
        String searchValue = sms.isNumberAddressed() ? sms.getSender() : Integer.toString(sms.getPort());

        ArrayList<RawSmsPart> _parts = Query.select(RawSmsPart.class,
                        null,
                        "seqNumber",
                        searchField + "=? AND " + "refNumber=?",
                        new String[]{searchValue, Integer.toString(sms.getRefNumber())}
        );

        int count = sms.getPartCount();
        int seqNumber = sms.getSeqNumber();

        RawSmsPart smsPart = null;

        // A part whose sequence number is already stored is not added again, so a repeated
        // delivery does not raise the count.
        boolean smsPartExists = false;
        for (RawSmsPart existingSmsPart : _parts) {
            if (existingSmsPart.seqNumber == seqNumber) {
                smsPartExists = true;
                break;
            }
        }

        if (!smsPartExists) {
            smsPart = new RawSmsPart(sms);
            _parts.add(smsPart);
        }

        // all parts received: drop the stored parts and assemble the message
        if (_parts.size() >= count) {
            // The stored parts are deleted in one transaction. If a delete throws, endTransaction
            // runs without the success mark and the batch is rolled back.
            Database s = Database.get();
            s.beginTransaction();
            try {
                for (RawSmsPart part : _parts) {
                    // The incoming part was never saved, so only stored rows are deleted.
                    if (!part.isNew()) {
                        part.delete(s);
                    }
                }
                // Built inside the transaction, so a constructor exception such as a part without
                // sms leaves the stored parts in place.
                MultipartSms result = new MultipartSms(_parts);
                s.database.setTransactionSuccessful();
                return result;
            } finally {
                s.database.endTransaction();
            }
        } else {
            // parts are still missing: keep this one until they arrive
            if (smsPart != null) {
                // smsPart is null when this part was already stored, so a duplicate is not saved
                // again.
                smsPart.save();
            }
            return null;
        }
    }

    private String buildBody() {
        StringBuilder sb = new StringBuilder();
        String body;

        for (SmsPart sms : parts) {
            body = sms.getBody();
            // Null or empty part bodies are skipped.
            if (!StringUtils.isEmpty(body)) {
                sb.append(body);
            }
        }

        body = sb.toString();
        // A recognized MMS notification replaces the text with the fixed body MMS; parseWapPush
        // has already set wapPushData to null unless it found a sender.
        if (wapPushData != null) {
            body = "MMS";
        }

        // Only a masked form of the body is logged.
        Logger.log("MultipartSms.getBody()=%s", NumberUtils.mask(body));
        return body;
    }

    private String buildSender() {
        // WAP push messages take the sender from the decoded MMS header, others from the first
        // part; null becomes an empty string.
        return StringUtils.nullToEmpty(wapPush ? wapPushFrom : parts.get(0).getSender());
    }

    private WapPushMessage.WapPushData parseWapPush() {
        if (!wapPush) {
            return null;
        }

        WapPushMessage.WapPushData wapPushData = null;

        // Binary payloads of all parts are joined in sequence order into one PDU; a write error
        // discards everything buffered.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b;
        try {
            for (SmsPart sms : parts) {
                b = sms.getBinaryData();
                if (b != null) {
                    buffer.write(b);
                }
            }
        } catch (IOException e) {
            buffer.reset();
        }

        b = buffer.toByteArray();
        // Fewer than two bytes cannot hold the transaction id and PDU type read next.
        if (b != null && b.length < 2) {
            b = null;
        }

        if (b != null) {
            int translationId = b[0] & 0xFF;
            int pduType = b[1] & 0xFF;
            // only PUSH (6) and CONFIRMED PUSH (7) PDUs are accepted
            if ((pduType != 6) &&
                    (pduType != 7)) {
                Logger.warn("Received non-PUSH WAP PDU. Type = %s", pduType);
            } else {
                final WapPduReader reader = new WapPduReader(b);
                if (!reader.checkHeaderLength(2)) {
                    Logger.warn("Received PDU. Header Length error.");
                } else {
                    // Header bytes start two past reader.position; the next check keeps the whole
                    // header inside b, e.g. with b.length 40, a start of 5 and a length of 36 are
                    // rejected because 5 > 4.
                    final int headerLength = (int) reader.headerLength;
                    final int headerStartIndex = reader.position + 2;
                    if (headerLength < 0 || headerStartIndex < 0 || headerStartIndex > b.length - headerLength) {
                        Logger.warn("Received PDU. Header Length error.");
                    } else if (!reader.readContentType(headerStartIndex)) {
                        Logger.warn("Received PDU. Header Content-Type error.");
                    } else {
                        final String mimeType = reader.contentType;
                        final byte[] header = new byte[headerLength];
                        System.arraycopy(b, headerStartIndex, header, 0, header.length);
                        if (mimeType != null && mimeType.equals("application/vnd.wap.coc")) {
                            // Push-co need whole PDU, not only data after header
                        } else {
                            // Other content types keep only the data after the header, e.g. a
                            // start of 5 and a length of 10 on a 40-byte PDU leave bytes 15 to 39,
                            // which is 25 bytes.
                            final int binDataOffset = headerStartIndex + headerLength;
                            final byte[] binData = new byte[b.length - binDataOffset];
                            System.arraycopy(b, binDataOffset, binData, 0, binData.length);
                            b = binData;
                        }

                        if (mimeType != null) {
                            wapPushData = new WapPushMessage.WapPushData(
                                    mimeType,
                                    translationId,
                                    pduType,
                                    header,
                                    b,
                                    reader.extra
                            );
                        } else {
                            Logger.warn("Header Content-Type error.");
                        }
                    }
                }
            }
        }

        if (wapPushData != null) {
            Logger.log("wapPush mime=%s", wapPushData.mimeType);
            // Only MMS push messages are inspected for a sender, and only the listed message types
            // have their From header read.
            if (StringUtils.areEqual(wapPushData.mimeType, "application/vnd.wap.mms-message")) {
                GenericPdu pushPdu = wapPushData.toPdu();
                if (pushPdu != null) {
                    int wapPushMessageType = pushPdu.getMessageType();
                    Logger.debug("wapPush msgType=%s", wapPushMessageType);
                    if (wapPushMessageType == 130
                            || wapPushMessageType == 136
                            || wapPushMessageType == 134) {
                        EncodedStringValue encodedFrom = pushPdu.getFrom();
                        if (encodedFrom != null) {
                            String from = encodedFrom.getString();
                            Logger.log("wapPush from=%s", from);
                            wapPushFrom = from;
                        }
                    }
                }
            }
        }

        // Push data without a sender is dropped, so wapPushData is non-null only for an MMS push
        // whose sender was found; mms then stays false and the body keeps its text.
        if (StringUtils.isEmpty(wapPushFrom)) {
            Logger.debug("wapPush is not a mms");
            wapPushData = null;
        }

        return wapPushData;
    }

    private boolean isMms() {
        return wapPush && wapPushData != null && !StringUtils.isEmpty(wapPushFrom);
    }

    private boolean isWapPush() {
        // The first part's flag stands for the whole message.
        return parts.get(0).isWapPush();
    }
}
