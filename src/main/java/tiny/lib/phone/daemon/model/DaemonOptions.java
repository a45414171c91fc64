/*
 * Holds the daemon's options and carries them in a Bundle, one key per field, with fromBundle
 * reading back what toBundle writes.
 */
package tiny.lib.phone.daemon.model;

import android.os.Bundle;

/**
 * The daemon's options. With useDefaults the daemon ignores settings. rilMode 0, 1 or 2 picks
 * how the daemon talks to the radio layer; 255 lets it choose.
 */
public final class DaemonOptions {

    public boolean useDefaults = true;

    /**
     * Final, so fromBundle fills the existing Settings instead of replacing it.
     */
    public final Settings settings = new Settings();

    public static final class Settings {
        public int rilMode = 255;
        public boolean firstPhoneOption;
        public boolean secondPhoneOption;
        public boolean thirdPhoneOption;
    }

    /**
     * Unset keys keep their defaults.
     */
    public static DaemonOptions fromBundle(Bundle bundle) {
        DaemonOptions options = new DaemonOptions();
        // These fallbacks repeat the field initializers, so changing a default means changing both
        // places.
        options.useDefaults = bundle.getBoolean("useDefaults", true);
        options.settings.rilMode = bundle.getInt("rilMode", 255);
        // A missing flag reads as false, the same as the field's own default.
        options.settings.firstPhoneOption = bundle.getBoolean("firstPhoneOption");
        options.settings.secondPhoneOption = bundle.getBoolean("secondPhoneOption");
        options.settings.thirdPhoneOption = bundle.getBoolean("thirdPhoneOption");
        return options;
    }

    /**
     * Key names must match those fromBundle reads, or values are lost on the round trip.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("useDefaults", useDefaults);
        bundle.putInt("rilMode", settings.rilMode);
        bundle.putBoolean("firstPhoneOption", settings.firstPhoneOption);
        bundle.putBoolean("secondPhoneOption", settings.secondPhoneOption);
        bundle.putBoolean("thirdPhoneOption", settings.thirdPhoneOption);
        return bundle;
    }
}
