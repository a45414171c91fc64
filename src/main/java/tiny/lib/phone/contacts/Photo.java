package tiny.lib.phone.contacts;

import android.graphics.Bitmap;

/**
 * A contact's picture. Implementations compare equal for the same picture, so a photo can key a
 * cache.
 */
public interface Photo {

    boolean hasPhoto();

    /**
     * Decodes the picture; null when there is none.
     */
    Bitmap getPhoto();

    /**
     * The picture's content uri as a string; null when the photo has no uri.
     */
    String getUriString();
}
