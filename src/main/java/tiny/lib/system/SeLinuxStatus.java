package tiny.lib.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SELinux state as the kernel shows it in selinuxfs.
 */
public final class SeLinuxStatus {

    private static final File ENFORCE = new File("/sys/fs/selinux/enforce");

    private SeLinuxStatus() {
    }

    public static boolean isPresent() {
        return ENFORCE.exists();
    }

    /**
     * False when the state cannot be read.
     */
    public static boolean isEnforcing() {
        try (FileInputStream in = new FileInputStream(ENFORCE)) {
            return in.read() == '1';
        } catch (IOException e) {
            return false;
        }
    }
}
