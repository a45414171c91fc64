package tiny.lib.misc.vibration;

/**
 * A vibration of repeatCount pulses of vibrateLength ms, separated by pauseLength ms. Its string
 * form is "enabled,vibrateLength,pauseLength,repeatCount" with enabled as 1 or 0, for example
 * "1,250,200,2".
 */
public class VibrationPattern {

    public boolean enabled;
    public int vibrateLength;
    public int pauseLength;
    public int repeatCount;

    public VibrationPattern() {
    }

    /**
     * Parses the string form; a string with fewer than four parts (such as "") leaves the
     * pattern disabled and empty.
     */
    public VibrationPattern(String pattern) {
        String[] parts = pattern.split(",");
        if (parts.length >= 4) {
            enabled = "1".equals(parts[0].trim());
            vibrateLength = Integer.parseInt(parts[1].trim());
            pauseLength = Integer.parseInt(parts[2].trim());
            repeatCount = Integer.parseInt(parts[3].trim());
        }
    }

    public String toPatternString() {
        return (enabled ? "1" : "0") + "," + vibrateLength + "," + pauseLength + "," + repeatCount;
    }

    /**
     * Off/on durations for Vibrator and Notification.Builder.setVibrate: no delay, then the
     * pulses with pauses between them. Empty when disabled.
     */
    public long[] getPattern() {
        if (!enabled || repeatCount <= 0) {
            return new long[0];
        }
        long[] result = new long[repeatCount * 2];
        for (int i = 0; i < repeatCount; i++) {
            result[i * 2] = i == 0 ? 0 : pauseLength;
            result[i * 2 + 1] = vibrateLength;
        }
        return result;
    }
}
