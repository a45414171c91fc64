/*
 * Loads an MMS by uri through the MMS library's PduPersister and reduces it to what the screen
 * shows: the subject, the text/plain parts joined by newlines and the uris of the image parts.
 * create walks the body's parts once. Each text part goes through readText, which takes the part's
 * inline bytes or else streams them from its data uri. Any exception makes create log and return
 * null. MessageListItem reads the package-private images list and the two format methods.
 */
package tiny.lib.phone.mms.ui;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;

/**
 * A downloaded MMS read from the MMS store: its subject, its text parts joined and its pictures.
 */
public final class MessageItem {
    private final String subject;
    private final String text;
    /**
     * Package-private so MessageListItem can iterate it. An image part without a data uri is never
     * added.
     */
    final List<Uri> images;

    private MessageItem(String subject, String text, List<Uri> images) {
        this.subject = subject;
        this.text = text;
        this.images = images;
    }

    /**
     * Null when the uri holds no readable MMS.
     */
    public static MessageItem create(Context context, Uri uri) {
        try {
            final GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
            // A notification or any other non-multimedia PDU has no body to show, so it gives
            // null.
            if (!(pdu instanceof MultimediaMessagePdu)) {
                return null;
            }
            final MultimediaMessagePdu mms = (MultimediaMessagePdu) pdu;
            final EncodedStringValue subject = mms.getSubject();
            final StringBuilder text = new StringBuilder();
            final PduBody body = mms.getBody();
            final ArrayList<Uri> images = new ArrayList<Uri>();
            // A message without a body gives empty text and no images rather than null.
            for (int i = 0; body != null && i < body.getPartsNum(); i++) {
                final PduPart part = body.getPart(i);
                // Types are matched by prefix, so a type carrying parameters after the media type
                // still matches. A part with no type matches neither branch and is skipped.
                final String type = part.getContentType() != null ? new String(part.getContentType()) : "";
                if (type.startsWith("text/plain")) {
                    // The newline goes only between parts: text parts "a" and "b" give "a", a
                    // newline, then "b".
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(readText(context, part));
                } else if (type.startsWith("image/") && part.getDataUri() != null) {
                    images.add(part.getDataUri());
                }
            }
            // A missing subject becomes an empty string, so formatSubject never returns null.
            return new MessageItem(subject != null ? subject.getString() : "", text.toString(), images);
        } catch (Exception e) {
            Logger.warn("MessageItem", "create(%s)", e, uri);
            return null;
        }
    }

    /**
     * The part's text in its charset (UTF-8 when it names none), read from the store when the
     * part holds no data.
     */
    private static String readText(Context context, PduPart part) throws Exception {
        byte[] data = part.getData();
        // Inline data wins. The content resolver is used only when the part holds no bytes but has
        // a data uri.
        if (data == null && part.getDataUri() != null) {
            final InputStream in = context.getContentResolver().openInputStream(part.getDataUri());
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed in finally, so it is closed even when a read throws.
                in.close();
            }
            data = out.toByteArray();
        }
        if (data == null) {
            return "";
        }
        // If Java can't decode the charset name, new String throws UnsupportedEncodingException,
        // and create turns that into a null item.
        final String charset = part.getCharset() != 0 ? CharacterSets.getMimeName(part.getCharset()) : "UTF-8";
        return new String(data, charset);
    }

    public CharSequence formatSubject() {
        return subject;
    }

    public CharSequence formatMessage() {
        return text;
    }
}
