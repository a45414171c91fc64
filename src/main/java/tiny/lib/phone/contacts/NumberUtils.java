package tiny.lib.phone.contacts;

import android.telephony.PhoneNumberUtils;


import tiny.lib.phone.utils.Telephony;
import tiny.lib.sorm.annotations.Masker;

/**
 * Phone number helpers. "Special" numbers are the empty number and the negative codes the phone
 * gives for callers without a number ("-1" unknown, "-2" restricted, ...): they pass through the
 * formatting helpers unchanged. So do texts that are not phone numbers (alphanumeric senders).
 */
public final class NumberUtils {

    /**
     * How many trailing digits two numbers must share to be looked up as the same number.
     */
    private static final int MIN_MATCH = 7;

    private static final String SEPARATORS = " -()./";

    private NumberUtils() {
    }

    public static boolean isSpecialNumber(String number) {
        return number == null || number.length() == 0 || number.charAt(0) == '-';
    }

    /**
     * True when the number has at least one digit and, apart from separators, only dialable
     * characters (digits, '+', '*', '#').
     */
    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        boolean digits = false;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (PhoneNumberUtils.isISODigit(c)) {
                digits = true;
            } else if (!PhoneNumberUtils.isReallyDialable(c) && SEPARATORS.indexOf(c) < 0) {
                return false;
            }
        }
        return digits;
    }

    /**
     * A phone number that can be dialled or texted: not special, and well formed.
     */
    public static boolean isValid(String number) {
        return !isSpecialNumber(number) && isPhoneNumber(number) && PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    public static boolean isValidNumber(String number) {
        return isValid(number);
    }

    /**
     * Drops separators ("+7 (912) 345-67-89" gives "+79123456789"). Special numbers and texts that
     * are not phone numbers are returned unchanged.
     */
    public static String normalize(String number) {
        if (isSpecialNumber(number) || !isPhoneNumber(number)) {
            return number;
        }
        return PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * The number formatted for display in the phone's country; as given when it can't be
     * formatted.
     */
    public static String format(String number) {
        if (isSpecialNumber(number) || !isPhoneNumber(number)) {
            return number;
        }
        String res = PhoneNumberUtils.formatNumber(normalize(number), Telephony.getCountryIso());
        return res != null ? res : number;
    }

    /**
     * The canonical form of a number, which numbers of one caller share whatever way they were
     * written: E.164 where the number can be read in the phone's country ("8 912 345-67-89" in
     * Russia gives "+79123456789"), else the normalized number.
     */
    public static String formatRaw(String number) {
        if (isSpecialNumber(number) || !isPhoneNumber(number)) {
            return number;
        }
        String res = PhoneNumberUtils.formatNumberToE164(number, Telephony.getCountryIso());
        return res != null ? res : normalize(number);
    }

    public static String toRawNumber(String number) {
        return formatRaw(number);
    }

    /**
     * The last seven digits reversed: a short lookup key that numbers written in national and in
     * international form share ("+79123456789" gives "9876543"). Null for a null number.
     */
    public static String toMinMatch(String number) {
        if (number == null) {
            return null;
        }
        String digits = PhoneNumberUtils.extractNetworkPortion(normalize(number));
        StringBuilder sb = new StringBuilder(MIN_MATCH);
        for (int i = digits.length() - 1; i >= 0 && sb.length() < MIN_MATCH; i--) {
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Same phone number, with national and international forms of one number counted as equal.
     * Two special numbers are the same only when equal.
     */
    public static boolean isSameNumber(String a, String b) {
        if (isSpecialNumber(a) || isSpecialNumber(b) || !isPhoneNumber(a) || !isPhoneNumber(b)) {
            return a == null ? b == null : a.equals(b);
        }
        return PhoneNumberUtils.compare(formatRaw(a), formatRaw(b));
    }

    /**
     * Hides a number or text for the log: only the last two characters stay ("+79123456789" gives
     * "**********89").
     */
    public static String mask(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append(i < text.length() - 2 ? '*' : text.charAt(i));
        }
        return sb.toString();
    }

    public static String maskForLog(String text) {
        return mask(text);
    }

    /**
     * Masker of stored columns: each character is written as four letters of its hex code
     * ("g" stands for 0 up to "v" for 15). The same text always gives the same stored value and
     * the order of texts is kept, so masked columns can still be grouped, compared and sorted.
     * Values without the prefix (stored unmasked) are read as they are.
     */
    public static final class TextMasker implements Masker {
        private static final String PREFIX = "~m~";

        @Override
        public String mask(String value) {
            if (value == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(PREFIX.length() + value.length() * 4).append(PREFIX);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                for (int shift = 12; shift >= 0; shift -= 4) {
                    sb.append((char) ('g' + ((c >> shift) & 0xF)));
                }
            }
            return sb.toString();
        }

        @Override
        public String unmask(String value) {
            if (value == null || !value.startsWith(PREFIX)) {
                return value;
            }
            StringBuilder sb = new StringBuilder((value.length() - PREFIX.length()) / 4);
            for (int i = PREFIX.length(); i + 3 < value.length(); i += 4) {
                int c = 0;
                for (int j = 0; j < 4; j++) {
                    c = (c << 4) | (value.charAt(i + j) - 'g');
                }
                sb.append((char) c);
            }
            return sb.toString();
        }
    }
}
