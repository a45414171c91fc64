/*
 * Gives lazy access to a contact's photo through the contact's content URI, which is built once
 * from the contact id. hasPhoto opens the photo stream only to learn whether one exists and caches
 * the answer in photoExists. getPhoto opens and decodes the stream again on every call. Both go
 * through openPhotoStream, which turns failures into null, so callers get false or null rather
 * than exceptions. Equality and hashing use the URI string.
 */
package tiny.lib.phone.contacts.provider;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;

import java.io.InputStream;

import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.ImageUtils;
import tiny.lib.phone.contacts.Photo;

public final class ContactPhoto implements Photo {
    private Uri uri;
    /**
     * Boxed so that null means not yet probed; after the first probe it keeps the answer for the
     * life of this object.
     */
    private Boolean photoExists;

    public ContactPhoto(int contactId) {
        // Id 0 leaves uri null; every lookup then finds no stream, so hasPhoto returns false and
        // getPhoto returns null.
        if (contactId != 0) {
            uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactPhoto) {
            if (uri == null && ((ContactPhoto) o).uri == null) {
                return true;
            }
            if (uri != null && ((ContactPhoto) o).uri != null) {
                return uri.toString().equals(((ContactPhoto) o).uri.toString());
            }
            return false;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (uri == null) {
            return "".hashCode();
        }
        return uri.toString().hashCode();
    }

    private static Bitmap loadBitmap(Uri contactUri) {
        Bitmap res;
        InputStream inputStream;
        try {
            inputStream = openPhotoStream(contactUri);
            if (inputStream == null) {
                return null;
            }
            // API level 15 and above decode with ImageUtils.decodeStream, older levels with the
            // legacy decoder.
            if (Build.VERSION.SDK_INT >= 15) {
                res = ImageUtils.decodeStream(inputStream);
            } else {
                res = ImageUtils.decodeStreamLegacy(inputStream);
            }
        } catch (Exception e) {
            return null;
        }
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
        return res;
    }

    private boolean probePhoto(Uri contactUri) {
        boolean res;
        if (photoExists != null) {
            return photoExists;
        }
        InputStream inputStream = openPhotoStream(contactUri);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            res = true;
        } else {
            res = false;
        }
        photoExists = res;
        return res;
    }

    @TargetApi(15)
    private static InputStream openPhotoStream(Uri contactUri) {
        InputStream inputStream = null;
        try {
            if (contactUri != null) {
                // The three-argument overload exists from API level 15; false asks for the regular
                // photo rather than the high-resolution one.
                if (Build.VERSION.SDK_INT >= 15) {
                    inputStream = Contacts.openContactPhotoInputStream(AppContext.context.getContentResolver(), contactUri, false);
                } else {
                    inputStream = Contacts.openContactPhotoInputStream(AppContext.context.getContentResolver(), contactUri);
                }
            }
        } catch (Exception e) {
        }
        return inputStream;
    }

    @Override
    public boolean hasPhoto() {
        return probePhoto(uri);
    }

    @Override
    public Bitmap getPhoto() {
        return loadBitmap(uri);
    }

    @Override
    public String getUriString() {
        return uri != null ? uri.toString() : null;
    }
}
