package tiny.lib.ui.widget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Stored forms of a LockPatternView pattern.
 */
public final class PatternUtils {

    private PatternUtils() {
    }

    /**
     * One digit per cell in drawing order, the cells numbered 1 to 9 row by row: a line along the
     * top row is "123".
     */
    public static String toText(List<LockPatternView.Cell> pattern) {
        StringBuilder text = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            text.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return text.toString();
    }

    public static String patternToString(List<LockPatternView.Cell> pattern) {
        return toText(pattern);
    }

    /**
     * SHA-1 of the text form; equal patterns give equal hashes.
     */
    public static byte[] toHash(List<LockPatternView.Cell> pattern) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(toText(pattern).getBytes("US-ASCII"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
