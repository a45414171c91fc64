/*
 * Image view that shows a contact's photo, loading it off the UI thread when needed. setContact
 * compares the contact and its photo URI with what was last loaded and reloads only on a change.
 * loadPicture records both values, then shows one of three things. With no contact or photo it
 * shows the default image, and with a bitmap in the cache that is not recycled it shows that.
 * Otherwise it posts a load to a shared worker handler. The worker's result is posted back to the
 * view and applied only if the view still holds the same contact, so a slow load cannot overwrite
 * a newer one.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import fennevio.apps.rootcallblocker.utils.cache.BitmapCache;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.utils.PhoneBookUtils;

/**
 * Asynchronously loads {@link Contact} picture into an {@link ImageView}.
 */
public class ContactPicture extends ImageView {
    /**
     * Static, so every instance queues its loads on this one handler.
     */
    private final static Handler workerHandler = BackgroundExecutor.createHandler("ContactPicture-thread", null);

    private Contact contact;
    /**
     * Holds the photo URI string of the loaded contact, not a name. setContact compares against it
     * to detect a changed photo.
     */
    private String contactName;

    public ContactPicture(final Context context) {
        super(context);
    }

    public ContactPicture(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactPicture(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (final Exception e) {
            Logger.warning("ContactPicture", "onDraw()", e, new Object[0]);

            // Reload the picture when drawing fails
            loadPicture(contact);
        }
    }

    public void setContact(final Contact newContact) {

        // Reloads when the contact differs or none was set yet. For example, the same contact
        // whose photo URI went from null to a value falls through to the URI check below.
        if (contact != null && !contact.equals(newContact) || contact == null)
            loadPicture(newContact);
        else if (contact.equals(newContact)) {
            final String photoName = newContact.getPhoto() != null ? newContact.getPhoto().getUriString() : null;
            // Reloads the same contact only when its photo URI differs from the one stored.
            if (contactName == null && photoName != null || contactName != null && !contactName.equals(photoName))
                loadPicture(newContact);
        }


    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {

        // A null bitmap is replaced by the default photo, so the view never shows an empty image.
        if (bitmap == null)
            setImageBitmap(PhoneBookUtils.getDefaultPhotoBitmap());
        else
            super.setImageBitmap(bitmap);
    }

    private void loadPicture(final Contact newContact) {
        if (newContact == null) {
            contactName = null;
            contact = null;

            setImageBitmap(PhoneBookUtils.getDefaultPhotoBitmap());

            return;
        }

        contact = newContact;
        contactName = contact.getPhoto() != null ? contact.getPhoto().getUriString() : null;

        if (contactName == null) {
            setImageBitmap(PhoneBookUtils.getDefaultPhotoBitmap());
            return;
        }

        // getIfPresent only looks in the cache. A hit that is not recycled is shown at once, with
        // no background work.
        final Bitmap cachedBmp = BitmapCache.BitmapCacheHolder.getInstance().getIfPresent(contact.getPhoto());
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            setImageBitmap(cachedBmp);
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // get may load into the cache. If it returns a recycled bitmap, the photo is
                    // read again and re-cached.
                    Bitmap pImage = BitmapCache.BitmapCacheHolder.getInstance().get(newContact.getPhoto());

                    if (pImage != null && pImage.isRecycled()) {
                        pImage = newContact.getPhoto().getPhoto();
                        if (pImage != null)
                            BitmapCache.BitmapCacheHolder.getInstance().put(newContact.getPhoto(), pImage);
                    }

                    // Falls back to the default photo when loading produced nothing usable.
                    final Bitmap afinalImage = pImage == null || pImage.isRecycled() ? PhoneBookUtils.getDefaultPhotoBitmap() : pImage;

                    // View.post runs the update on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if setContact moved on to another contact while
                            // this load ran.
                            if (contact != null && contact.equals(newContact)) {
                                setImageBitmap(afinalImage);
                                invalidate();
                            }
                        }
                    });
                } catch (final Exception e) {
                    Logger.error("ContactPicture", "run()", e, new Object[0]);
                }
            }
        });
    }

}
