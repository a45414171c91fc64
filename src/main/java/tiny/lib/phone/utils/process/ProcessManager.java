package tiny.lib.phone.utils.process;

import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.utils.RootRunner;

/**
 * Acts on other apps' processes through the root shell.
 */
public final class ProcessManager {

    public static final class Holder {
        public static final ProcessManager INSTANCE = new ProcessManager();
        public static final ProcessManager instance = INSTANCE;

        private Holder() {
        }
    }

    private ProcessManager() {
    }

    /**
     * Throws IllegalStateException when the package could not be stopped.
     */
    public void forceStopPackage(String packageName) {
        RootRunner.Result result = RootChecker.getInstance().execute("am force-stop " + packageName);
        if (!result.isSuccess()) {
            throw new IllegalStateException("am force-stop " + packageName + " failed: " + result.output);
        }
    }
}
