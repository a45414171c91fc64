/*
 * Every public overload funnels into the five-argument write, which picks the tag, builds the
 * text, prints it and appends a stamped copy to the recent-lines deque. That deque is the only
 * state shared between threads: write adds to it and sendReport reads it, each while holding the
 * deque's own lock. sendReport hands the message and those lines to a share chooser.
 */
package tiny.lib.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Static log facade over android.util.Log. A message is run through String.format only when
 * arguments are given, and a throwable's stack trace is appended to it. The last lines written
 * are kept in memory so that an error report can carry them.
 */
public final class Logger {

    /**
     * Tag for the calls that pass none.
     */
    public static String tag = "tiny.lib";

    /**
     * Capacity of the recent-lines deque; write drops the oldest line before adding once this many
     * are held, so a report carries at most 200 lines.
     */
    private static final int RECENT_LINES = 200;
    private static final ArrayDeque<String> recent = new ArrayDeque<String>(RECENT_LINES);
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized block in write,
     * so calls never overlap.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger() {
    }

    // region verbose

    public static void trace(String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    /**
     * A single String argument resolves to trace(String) instead, and exactly two Strings resolve
     * to trace(String tag, String msg); write's '%' check sorts out the second case.
     */
    public static void trace(String fmt, Object... args) {
        write(Log.VERBOSE, tag, fmt, null, args);
    }

    public static void trace(String tag, String msg) {
        // Called as trace("n=%s", "5"), this reaches write with "n=%s" as the tag, which write
        // turns into the format "n=%s" and the argument "5".
        write(Log.VERBOSE, tag, msg);
    }

    public static void verbose(String fmt, Object... args) {
        write(Log.VERBOSE, tag, fmt, null, args);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void verbose(String tag, String fmt, Object... args) {
        write(Log.VERBOSE, tag, fmt, null, args);
    }

    public static void verbose(String tag, String msg, Throwable t, Object... args) {
        write(Log.VERBOSE, tag, msg, t, args);
    }

    // endregion

    // region debug

    public static void debug(String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void debug(String tag, String msg, Throwable t, Object... args) {
        write(Log.DEBUG, tag, msg, t, args);
    }

    public static void d(String tag, Throwable t) {
        // The message is empty, so the logged text is the stack trace alone.
        write(Log.DEBUG, tag, "", t);
    }

    public static void d(String tag, String msg, Throwable t, Object... args) {
        write(Log.DEBUG, tag, msg, t, args);
    }

    public static void debugf(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void debugException(String tag, String msg, Throwable t, Object... args) {
        write(Log.DEBUG, tag, msg, t, args);
    }

    public static void log(String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void log(String tag, Throwable t) {
        write(Log.DEBUG, tag, "", t);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    public static void log(String tag, String msg, Throwable t, Object... args) {
        write(Log.DEBUG, tag, msg, t, args);
    }

    public static void logf(String fmt, Object... args) {
        write(Log.DEBUG, tag, fmt, null, args);
    }

    // endregion

    // region info

    public static void info(String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    // endregion

    // region warn

    public static void warn(String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String fmt, Object... args) {
        write(Log.WARN, tag, fmt, null, args);
    }

    public static void warn(String tag, Throwable t) {
        write(Log.WARN, tag, "", t);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void warn(String tag, String fmt, Object... args) {
        write(Log.WARN, tag, fmt, null, args);
    }

    public static void warn(String tag, String msg, Throwable t, Object... args) {
        write(Log.WARN, tag, msg, t, args);
    }

    public static void warnf(String tag, String fmt, Object... args) {
        write(Log.WARN, tag, fmt, null, args);
    }

    public static void warning(String tag, String fmt, Object... args) {
        write(Log.WARN, tag, fmt, null, args);
    }

    public static void warning(String tag, String msg, Throwable t, Object... args) {
        write(Log.WARN, tag, msg, t, args);
    }

    // endregion

    // region error

    public static void error(String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, "", t);
    }

    public static void error(String fmt, Throwable t, Object... args) {
        // The format goes out under the default tag, since this overload takes no tag.
        write(Log.ERROR, tag, fmt, t, args);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String fmt, Object... args) {
        write(Log.ERROR, tag, fmt, null, args);
    }

    public static void error(String tag, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tag, msg, t, args);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tag, msg, t, args);
    }

    public static void errorFormat(String tag, String fmt, Throwable t, Object... args) {
        write(Log.ERROR, tag, fmt, t, args);
    }

    public static void exception(String tag, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tag, msg, t, args);
    }

    public static void logException(String tag, Throwable t) {
        write(Log.ERROR, tag, "", t);
    }

    public static void logException(String tag, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tag, msg, t, args);
    }

    public static void logThrowable(String tag, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tag, msg, t, args);
    }

    public static void severe(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    // endregion

    // region report

    public static void report(Context context, String message) {
        // Same as sendReport.
        sendReport(context, message);
    }

    /**
     * Offers the message and the recent log lines to any app that can send text, through a
     * chooser started as a new task so that a non-activity context can start it too.
     */
    public static void sendReport(Context context, String message) {
        // The message comes first, then a blank line, then the recent lines, oldest first.
        StringBuilder text = new StringBuilder(message).append("\n\n");
        // Holding the lock that write uses keeps write from changing the deque while it is copied.
        synchronized (recent) {
            for (String line : recent) {
                text.append(line).append('\n');
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The subject is the package name joined to the message, for example "a.b: crashed".
        send.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + ": " + message);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());

        Intent chooser = Intent.createChooser(send, "Send report");
        // Needed because the context may be an Application or a service, which can only start an
        // activity as a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // endregion

    private static void write(int priority, String tag, String msg) {
        // Shortcut for a plain message: no throwable and no arguments, so the message is never
        // formatted.
        write(priority, tag, msg, null);
    }

    /**
     * Leading strings are a tag and a message, except when the first one holds a format
     * specifier (a format passed with String arguments lands in the tag overloads): then it is
     * the format, the rest are its arguments, and the default tag is used.
     */
    private static void write(int priority, String tag, String msg, Throwable t, Object... args) {
        // Example: warn("n=%d", "x") reaches here with tag "n=%d" and msg "x". All becomes ["x"],
        // msg becomes "n=%d" and tag becomes null, so the default tag is used. A real tag that
        // contains '%' is treated the same way.
        if (tag != null && tag.indexOf('%') >= 0) {
            // Args is null only when a caller passes null explicitly; that case still yields a
            // one-element array holding msg.
            Object[] all = new Object[(args == null ? 0 : args.length) + 1];
            all[0] = msg;
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            msg = tag;
            tag = null;
            args = all;
        }
        String text = msg == null ? "" : msg;
        // Without arguments the text is printed as given, so a literal '%' in a plain message is
        // safe.
        if (args != null && args.length > 0) {
            try {
                text = String.format(Locale.US, text, args);
            } catch (IllegalFormatException e) {
                // A bad format or a mismatched argument does not throw. For example, "%d" with "x"
                // logs "%d [x]".
                text = text + " " + Arrays.toString(args);
            }
        }
        if (t != null) {
            // An empty message yields just the trace, so there is no leading blank line.
            text = text.length() == 0 ? Log.getStackTraceString(t) : text + '\n' + Log.getStackTraceString(t);
        }
        if (tag == null) {
            // Applied after the swap above and after the tag overloads, so a null tag from a
            // caller also falls back to the default.
            tag = Logger.tag;
        }

        Log.println(priority, tag, text);

        synchronized (recent) {
            // Keeps the size at RECENT_LINES or less: one out, one in.
            if (recent.size() == RECENT_LINES) {
                recent.removeFirst();
            }
            // Each caller passes a priority from VERBOSE (2) to ERROR (6), so the index is 0 to 4;
            // for example, WARN (5) minus 2 is 3, which gives 'W'. Each line reads as the
            // month-day-time stamp, then the letter, a slash, the tag, a colon and the text.
            recent.addLast(timeFormat.format(new Date()) + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + text);
        }
    }
}
