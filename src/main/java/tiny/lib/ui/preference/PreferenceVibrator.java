package tiny.lib.ui.preference;

import android.content.Context;
import android.os.Vibrator;

import tiny.lib.misc.vibration.VibrationPattern;

/**
 * Plays a vibration pattern once, as a preview.
 */
public final class PreferenceVibrator {

    private PreferenceVibrator() {
    }

    /**
     * A disabled or empty pattern does nothing.
     */
    public static void vibrate(Context context, VibrationPattern pattern) {
        long[] timings = pattern.getPattern();
        if (timings.length == 0) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1: no repeat
        vibrator.vibrate(timings, -1);
    }
}
