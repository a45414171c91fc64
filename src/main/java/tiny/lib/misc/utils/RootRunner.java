/*
 * open() starts su through RootHost and proves root with id before returning the runner. Each
 * run() sends the command plus an echo of END_MARKER and the exit status, then reads output lines
 * up to that marker; all commands share one process and its streams, and close() ends it.
 */
package tiny.lib.misc.utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import tiny.lib.misc.root.host.RootHost;

/**
 * A root shell session: su is started once and runs the commands one after another. Opening it
 * posts EVENT_NO_ROOT_EXISTS on the event bus when there is no su, and EVENT_NO_ROOT_ALLOWED when
 * su refuses.
 */
public final class RootRunner {

    public static final String EVENT_NO_ROOT_ALLOWED = "JavaRootRunner.EVENT_NO_ROOT_ALLOWED";
    public static final String EVENT_NO_ROOT_EXISTS = "JavaRootRunner.EVENT_NO_ROOT_EXISTS";

    /**
     * Written after each command; the shell echoes it with the command's exit code.
     */
    private static final String END_MARKER = "--RootRunner-end--";

    public interface Listener extends EventBus.Listener {
    }

    public static final class Result {
        public final int exitCode;
        public final String output;

        public Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }
    }

    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    private RootRunner(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream());
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * The listener hears the given events on the main thread.
     */
    public static void addListener(Listener listener, String... events) {
        EventBus.register(listener, events);
    }

    public static RootRunner open() throws IOException {
        Process process;
        try {
            // A failure to start su is read as no su on the device.
            process = RootHost.exec("su");
        } catch (IOException e) {
            EventBus.post(EVENT_NO_ROOT_EXISTS);
            throw e;
        }
        RootRunner runner = new RootRunner(process);
        Result id;
        try {
            // An IOException, such as the shell ending early, counts as refusal.
            id = runner.run("id");
        } catch (IOException e) {
            id = null;
        }
        // Only a root shell prints uid=0, as in "uid=0(root) gid=0(root)".
        if (id == null || !id.output.contains("uid=0")) {
            // Closed first so no su process is left behind.
            runner.close();
            EventBus.post(EVENT_NO_ROOT_ALLOWED);
            throw new IOException("root access refused");
        }
        return runner;
    }

    /**
     * Synchronized so one caller's write and read don't interleave with another's on the shared
     * streams.
     */
    public synchronized Result run(String command) throws IOException {
        input.write(command + "\n");
        // $? is the last command's exit status: after "false" the shell prints "--RootRunner-end--
        // 1", giving exitCode 1.
        input.write("echo " + END_MARKER + " $?\n");
        input.flush();
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = output.readLine()) != null) {
            // The marker may follow output lacking a newline: "abc--RootRunner-end-- 0" gives
            // output "abc", code 0.
            int end = line.indexOf(END_MARKER);
            if (end >= 0) {
                out.append(line, 0, end);
                return new Result(Integer.parseInt(line.substring(end + END_MARKER.length()).trim()), out.toString());
            }
            out.append(line).append('\n');
        }
        // The shell's output ended before the marker.
        throw new EOFException("root shell ended");
    }

    public void close() {
        try {
            // If the shell has already ended the write fails, which is ignored; destroy() runs
            // either way.
            input.write("exit\n");
            input.flush();
        } catch (IOException ignored) {
            // the shell has already ended
        }
        process.destroy();
    }
}
