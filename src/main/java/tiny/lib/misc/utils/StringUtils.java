/*
 * Null-tolerant text checks and equality, plus helpers that turn text into a SHA-256 hex digest,
 * selection-argument arrays, colour-highlighted spans and a full HTML page.
 */
package tiny.lib.misc.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        // Null counts as empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(CharSequence s) {
        // Returns false at the first non-whitespace character; null, "" and "  \t" all reach the
        // final true.
        if (s != null) {
            for (int i = 0, n = s.length(); i < n; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * SHA-256 of the UTF-8 bytes, as lower-case hex.
     */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, high nibble first; the & 0xF drops the sign bits, so
                // byte -1 gives "ff".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * String.valueOf of each value, for SQL selection arguments.
     */
    public static String[] toStringArray(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // A null value becomes the text "null".
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Colours every case-insensitive occurrence of match in text.
     */
    public static CharSequence highlight(String text, String match, int color) {
        SpannableString result = new SpannableString(text);
        int length = match.length();
        // Required: with length 0, i += length would add nothing and the loop would never end.
        if (length == 0) {
            return result;
        }
        int i = 0;
        // Stops once fewer than length characters remain, so regionMatches never reads past the
        // end.
        while (i + length <= text.length()) {
            if (text.regionMatches(true, i, match, 0, length)) {
                result.setSpan(new ForegroundColorSpan(color), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumping past the match keeps spans apart, so "aaa" with "aa" colours only 0 to
                // 2.
                i += length;
            } else {
                i++;
            }
        }
        return result;
    }

    /**
     * Wraps a page fragment or text into a complete UTF-8 HTML document.
     */
    public static String wrapHtml(String html) {
        // The meta tag declares UTF-8 so a viewer reads non-ASCII text correctly.
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>"
                + html + "</body></html>";
    }
}
