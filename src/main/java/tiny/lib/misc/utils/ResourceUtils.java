package tiny.lib.misc.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The id of the resource type/name in the context's package, or 0 when there is none.
     */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The content of a raw resource as UTF-8 text, or null when it cannot be read.
     */
    public static String getString(Context context, int rawResId) {
        try {
            InputStream in = context.getResources().openRawResource(rawResId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
