// Stand-in for the Dropbox and Google Drive servers and their sign-in, which these machines lack: the "cloud" is a local folder, named by the system property "rcb.host.cloud.dir" (default <app files dir>/cloud-standin), and the account is always signed in.
package tiny.lib.sync.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.context.AppContext;

/**
 * Keeps each uploaded file in the folder under its title. A file's id is its title written in
 * hex, so ids and titles differ as they do on Drive, and an id leads back to its file.
 */
public final class CloudStandIn {

    public static final String PROPERTY_DIR = "rcb.host.cloud.dir";

    private CloudStandIn() {
    }

    public static File getFolder() {
        String path = System.getProperty(PROPERTY_DIR);
        File folder = path != null ? new File(path) : new File(AppContext.context.getFilesDir(), "cloud-standin");
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        return folder;
    }

    /**
     * Every stored file, as Drive lists it: with id and title.
     */
    public static List<com.google.api.services.drive.model.File> listFiles() throws IOException {
        File[] stored = getFolder().listFiles();
        if (stored == null) {
            throw new IOException("cannot list " + getFolder());
        }
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        for (File file : stored) {
            if (file.isFile() && !file.getName().endsWith(".part")) {
                files.add(new com.google.api.services.drive.model.File().setId(idOf(file.getName())).setTitle(file.getName()));
            }
        }
        return files;
    }

    public static InputStream openByName(String name) throws FileNotFoundException {
        return new FileInputStream(new File(getFolder(), name));
    }

    public static InputStream openById(String id) throws FileNotFoundException {
        return openByName(nameOf(id));
    }

    /**
     * Stores length bytes of in (all of it when length is negative) under name, replacing a file
     * of that name. A failed upload leaves the stored file as it was.
     */
    public static void store(String name, InputStream in, long length) throws IOException {
        File target = new File(getFolder(), name);
        File part = new File(getFolder(), name + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    if (length >= 0) {
                        throw new IOException("stream ended " + left + " bytes short of " + length);
                    }
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            throw e;
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot store " + target);
        }
    }

    /**
     * Replaces the content of the file with this id.
     */
    public static void replace(String id, InputStream in, long length) throws IOException {
        String name = nameOf(id);
        if (!new File(getFolder(), name).isFile()) {
            throw new FileNotFoundException("no file with id " + id);
        }
        store(name, in, length);
    }

    private static String idOf(String name) {
        StringBuilder id = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }

    private static String nameOf(String id) throws FileNotFoundException {
        if (id.length() % 2 != 0 || !id.matches("[0-9a-f]*")) {
            throw new FileNotFoundException("no file with id " + id);
        }
        byte[] bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
