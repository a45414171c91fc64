package tiny.lib.misc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageUtils {

    private ImageUtils() {
    }

    public static Bitmap decodeStream(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }

    /**
     * For old platforms whose decoder gives up when skip() skips less than asked: the stream is
     * wrapped so that skip() goes on until it has skipped everything or reached the end.
     */
    public static Bitmap decodeStreamLegacy(InputStream in) {
        return BitmapFactory.decodeStream(new FullSkipInputStream(in));
    }

    private static final class FullSkipInputStream extends FilterInputStream {

        FullSkipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n) {
                long step = in.skip(n - skipped);
                if (step == 0) {
                    if (read() < 0) {
                        break;
                    }
                    step = 1;
                }
                skipped += step;
            }
            return skipped;
        }
    }
}
