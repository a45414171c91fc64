package tiny.lib.phone;

import fennevio.apps.rootcallblocker.R;

/**
 * The library's resources, which the app carries.
 */
public final class Res {

    private Res() {
    }

    public static final class drawable {
        public static final int ic_contact_picture_holo_light = R.drawable.ic_contact_picture_holo_light;

        private drawable() {
        }
    }
}
