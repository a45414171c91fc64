package tiny.lib.misc.root;

import java.io.IOException;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.RootRunner;

/**
 * Holds the app's root shell: it is opened on the first need (su may ask the user) and kept
 * until release().
 */
public final class RootChecker {

    private static final RootChecker instance = new RootChecker();

    private RootRunner runner;

    private RootChecker() {
    }

    public static RootChecker getInstance() {
        return instance;
    }

    /**
     * True when a root shell is open or can be opened.
     */
    public synchronized boolean hasRoot() {
        try {
            acquireRoot();
            return true;
        } catch (IOException e) {
            Logger.warn("RootChecker", "hasRoot(): %s", e.getMessage());
            return false;
        }
    }

    public synchronized void acquireRoot() throws IOException {
        if (runner == null) {
            runner = RootRunner.open();
        }
    }

    public synchronized void release() {
        if (runner != null) {
            runner.close();
            runner = null;
        }
    }

    /**
     * Runs the command as root. Without root, or when the shell dies, the result fails (exit
     * code -1) and the shell is dropped.
     */
    public synchronized RootRunner.Result execute(String command) {
        try {
            acquireRoot();
            return runner.run(command);
        } catch (IOException e) {
            Logger.warn("RootChecker", "execute(%s): %s", command, e.getMessage());
            release();
            return new RootRunner.Result(-1, String.valueOf(e.getMessage()));
        }
    }
}
