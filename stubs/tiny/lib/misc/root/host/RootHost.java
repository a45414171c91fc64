// Stand-in for the device's root side, which these machines lack: the su binary (a small shell), the root phone daemon and the registry of root services. Root is granted or refused by the system property "rcb.host.root" ("grant", "refuse" = default, "absent" = no su at all).
package tiny.lib.misc.root.host;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.phone.daemon.protocol.DaemonRequests;

/**
 * The client reaches the root side only through exec("su"), getService/addService and
 * getSystemContext; on a device these are Runtime.exec, ServiceManager and the system context of an
 * app_process. Everything else here is for tests: handing the daemon call and message events, and
 * reading what the app asked of the daemon and of the root shell.
 */
public final class RootHost {

    public static final String PROPERTY_ROOT = "rcb.host.root";
    public static final String PROPERTY_SIMS = "rcb.host.sims";

    static final int DAEMON_VERSION = 3;
    static final int PHONE_SERVICE_VERSION = 1;

    private static final Map<String, IBinder> services = new HashMap<String, IBinder>();
    private static final Map<String, List<Intent>> subscriptions = new HashMap<String, List<Intent>>();
    private static final List<Intent> requests = new ArrayList<Intent>();
    private static final List<String> commands = new ArrayList<String>();
    private static Bundle options = new Bundle();
    private static String subscribedPackage;

    private RootHost() {
    }

    // region seam

    /**
     * Only "su" exists here.
     */
    public static Process exec(String... command) throws IOException {
        String root = System.getProperty(PROPERTY_ROOT, "refuse");
        // Runtime.exec can start any program on the path, but here every command other than "su"
        // fails as if the file were missing, and "su" fails the same way when the property is
        // "absent".
        if (!"su".equals(command[0]) || "absent".equals(root)) {
            throw new IOException("Cannot run program \"" + command[0] + "\": error=2, No such file or directory");
        }
        return new Shell("grant".equals(root));
    }

    public static synchronized IBinder getService(String name) {
        return services.get(name);
    }

    public static synchronized void addService(String name, IBinder binder) {
        services.put(name, binder);
    }

    /**
     * ActivityThread.currentApplication() gives this process's own Application, not the system
     * context that an app_process running as root would get on a device.
     */
    public static Context getSystemContext() {
        return ActivityThread.currentApplication();
    }

    // endregion

    // region for tests

    /**
     * Hands the daemon a call: every target subscribed to the call event is started with the
     * extras the daemon reports. Returns how many were started; none while the daemon is down.
     */
    public static int callEvent(String number, int state, boolean outgoing, int slot) {
        Bundle extras = new Bundle();
        extras.putString("number", number);
        extras.putInt("state", state);
        extras.putBoolean("outgoing", outgoing);
        extras.putInt("e_slot_number", slot);
        return fireEvent(DaemonRequests.EVENT_CALL, extras);
    }

    /**
     * Hands the daemon one SMS part, its PDU as a hex string.
     */
    public static int smsEvent(boolean outgoing, boolean cdma, boolean report, int slot, String pduHex) {
        Bundle extras = new Bundle();
        extras.putBoolean("outgoing", outgoing);
        extras.putBoolean("ISCDMA", cdma);
        extras.putBoolean("ISREPORT", report);
        extras.putInt("e_slot_number", slot);
        extras.putString("DATA", pduHex);
        return fireEvent(DaemonRequests.EVENT_SMS, extras);
    }

    /**
     * What the app sent to the daemon besides the daemon's own bookkeeping (call actions, SMS
     * parts to inject), in order.
     */
    public static synchronized List<Intent> requests() {
        return new ArrayList<Intent>(requests);
    }

    /**
     * Command lines the root shell ran, in order.
     */
    public static synchronized List<String> commands() {
        return new ArrayList<String>(commands);
    }

    public static synchronized Bundle options() {
        return new Bundle(options);
    }

    public static synchronized String subscribedPackage() {
        return subscribedPackage;
    }

    /**
     * Stops the daemon and the root services and forgets everything.
     */
    public static synchronized void reset() {
        services.clear();
        subscriptions.clear();
        requests.clear();
        commands.clear();
        options = new Bundle();
        subscribedPackage = null;
    }

    // endregion

    private static int fireEvent(String event, Bundle extras) {
        List<Intent> targets;
        synchronized (RootHost.class) {
            if (services.get(DaemonRequests.DAEMON_SERVICE) == null || !subscriptions.containsKey(event)) {
                return 0;
            }
            targets = new ArrayList<Intent>(subscriptions.get(event));
        }
        for (Intent target : targets) {
            getSystemContext().startService(new Intent(target).putExtras(extras));
        }
        return targets.size();
    }

    /**
     * The daemon and its phone service: one binder under both names, answering request intents.
     */
    private static final class Daemon extends Binder {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != DaemonRequests.TRANSACTION_REQUEST) {
                return false;
            }
            Intent request = Intent.CREATOR.createFromParcel(data);
            reply.writeBundle(handle(request));
            return true;
        }

        private static Bundle handle(Intent request) {
            Bundle result = new Bundle();
            String action = String.valueOf(request.getAction());
            synchronized (RootHost.class) {
                switch (action) {
                    case DaemonRequests.ACTION_GET_VERSION:
                        result.putInt(DaemonRequests.EXTRA_VERSION, DAEMON_VERSION);
                        break;
                    case DaemonRequests.ACTION_PHONE_SERVICE_VERSION:
                        result.putInt(DaemonRequests.EXTRA_VERSION, PHONE_SERVICE_VERSION);
                        break;
                    case DaemonRequests.ACTION_GET_SIM_COUNT:
                        result.putInt(DaemonRequests.EXTRA_SIM_COUNT, Integer.getInteger(PROPERTY_SIMS, 1));
                        break;
                    case DaemonRequests.ACTION_SUBSCRIBE:
                        String event = request.getStringExtra(DaemonRequests.EXTRA_EVENT);
                        if (!subscriptions.containsKey(event)) {
                            subscriptions.put(event, new ArrayList<Intent>());
                        }
                        List<Intent> targets = subscriptions.get(event);
                        Intent target = request.getParcelableExtra(DaemonRequests.EXTRA_TARGET);
                        for (Intent known : targets) {
                            if (known.filterEquals(target)) {
                                return result;
                            }
                        }
                        targets.add(target);
                        break;
                    case DaemonRequests.ACTION_PHONE_SERVICE_SUBSCRIBE:
                        subscribedPackage = request.getStringExtra(DaemonRequests.EXTRA_PACKAGE);
                        break;
                    case DaemonRequests.ACTION_GET_OPTIONS:
                        result.putAll(options);
                        break;
                    case DaemonRequests.ACTION_SET_OPTIONS:
                        options = new Bundle(request.getExtras());
                        break;
                    default:
                        requests.add(request);
                        break;
                }
            }
            return result;
        }
    }

    /**
     * A root shell: runs one command per line. Knows id, echo (with $?), am force-stop, reboot,
     * the daemon's start and restart, and app_process, which runs the class's main on a thread
     * of its own, as the root process would.
     */
    private static final class Shell extends Process {

        private final Pipe stdin = new Pipe();
        private final Pipe stdout = new Pipe();
        private final Pipe stderr = new Pipe();
        private final Thread thread;
        private volatile int exitCode;

        Shell(final boolean granted) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    exitCode = granted ? loop() : refuse();
                    stdin.close();
                    stdout.close();
                    stderr.close();
                }
            }, "su");
            thread.setDaemon(true);
            thread.start();
        }

        private int refuse() {
            print(stderr, "Permission denied");
            return 1;
        }

        private int loop() {
            int last = 0;
            String line;
            while ((line = stdin.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("exit")) {
                    break;
                }
                if (line.startsWith("echo ")) {
                    // A real shell expands every variable and quote in echo's arguments, but here
                    // only "$?" is replaced, with the last command's exit code, and the rest is
                    // printed as typed.
                    print(stdout, line.substring(5).replace("$?", String.valueOf(last)));
                    continue;
                }
                synchronized (RootHost.class) {
                    commands.add(line);
                }
                last = run(line);
            }
            return last;
        }

        private int run(String line) {
            List<String> args = new ArrayList<String>(Arrays.asList(line.split("\\s+")));
            // A trailing "&" is only dropped and nothing goes to the background, so commands run
            // one after another on this thread.
            if (args.get(args.size() - 1).equals("&")) {
                args.remove(args.size() - 1);
            }
            int app = args.indexOf("app_process");
            if (app >= 0 && args.size() > app + 2) {
                // On a device app_process starts a new process with its own runtime, but here the
                // class's main runs on a thread of this process, sharing its static state,
                // including this class's maps. The arguments before the class name are ignored.
                startProcess(args.get(app + 2), args.subList(app + 3, args.size()).toArray(new String[0]));
                return 0;
            }
            String command = args.get(0);
            if (command.equals("id")) {
                print(stdout, "uid=0(root) gid=0(root)");
                return 0;
            }
            // These succeed without doing anything: nothing reboots and no package is stopped.
            if (command.equals("reboot") || (command.equals("am") && args.size() == 3 && args.get(1).equals("force-stop"))) {
                return 0;
            }
            if (command.equals(DaemonRequests.DAEMON_COMMAND) && args.size() == 2
                    && (args.get(1).equals("start") || args.get(1).equals("restart"))) {
                synchronized (RootHost.class) {
                    if (args.get(1).equals("restart") || services.get(DaemonRequests.DAEMON_SERVICE) == null) {
                        Daemon daemon = new Daemon();
                        services.put(DaemonRequests.DAEMON_SERVICE, daemon);
                        services.put(DaemonRequests.PHONE_SERVICE, daemon);
                    }
                }
                return 0;
            }
            // Every command not matched above fails with 127, where a real root shell would run
            // it.
            print(stderr, command + ": not found");
            return 127;
        }

        private static void startProcess(final String mainClass, final String[] args) {
            Thread process = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "app_process " + mainClass);
            process.setDaemon(true);
            process.start();
        }

        private static void print(Pipe pipe, String line) {
            try {
                pipe.sink.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }

        @Override
        public OutputStream getOutputStream() {
            return stdin.sink;
        }

        @Override
        public InputStream getInputStream() {
            return stdout;
        }

        @Override
        public InputStream getErrorStream() {
            return stderr;
        }

        @Override
        public int waitFor() throws InterruptedException {
            thread.join();
            return exitCode;
        }

        @Override
        public int exitValue() {
            if (thread.isAlive()) {
                throw new IllegalThreadStateException("process hasn't exited");
            }
            return exitCode;
        }

        @Override
        public void destroy() {
            // Process.destroy kills a real process, but here it only closes stdin. The loop then
            // ends once it has read the lines already written, and any thread started by
            // app_process keeps running.
            stdin.close();
        }
    }

    /**
     * A pipe whose ends any thread may use; writing after either end is closed fails.
     */
    private static final class Pipe extends InputStream {

        private byte[] buffer = new byte[256];
        private int head;
        private int tail;
        private boolean closed;

        final OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) {
                        throw new IOException("Broken pipe");
                    }
                    if (tail == buffer.length) {
                        // A kernel pipe has a fixed capacity and blocks its writer when full, but
                        // this buffer grows without limit, so a write never blocks.
                        buffer = Arrays.copyOf(buffer, buffer.length * 2);
                    }
                    buffer[tail++] = (byte) b;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        @Override
        public synchronized int read() throws IOException {
            while (head == tail && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return head < tail ? buffer[head++] & 0xff : -1;
        }

        /**
         * Waits only for the first byte, then takes what is there.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int first = read();
            if (first == -1) {
                return -1;
            }
            b[off] = (byte) first;
            int n = Math.min(len - 1, tail - head);
            System.arraycopy(buffer, head, b, off + 1, n);
            head += n;
            return n + 1;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        String readLine() {
            StringBuilder line = new StringBuilder();
            try {
                int c;
                while ((c = read()) != -1 && c != '\n') {
                    line.append((char) c);
                }
                return c == -1 && line.length() == 0 ? null : line.toString();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
