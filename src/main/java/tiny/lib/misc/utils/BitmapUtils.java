/*
 * Static helper that hands a resource id straight to BitmapFactory.decodeResource and returns the
 * bitmap it decodes.
 */
package tiny.lib.misc.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }
}
