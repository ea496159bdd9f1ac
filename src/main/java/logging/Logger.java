/*
 * Static logging for the whole app: every level method funnels into write, which joins its
 * arguments with no separator, adds the stack trace of the first Throwable among them, and passes
 * the text to android.util.Log under one tag. init replaces the default tag with the package name
 * and switches on trace, enter and exit; until then those three log nothing.
 */
package logging;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger: every part logs through these static calls, which write to android.util.Log.
 * Arguments are joined into one message; a Throwable among them is logged with its stack trace.
 */
public final class Logger {

    private static String tag = "RemoteSupport";

    private static boolean traceEnabled = false;

    private Logger() {
    }

    /** Takes the tag from the app's package; traceEnabled turns on enter, exit and trace. */
    public static void init(Context context, boolean traceEnabled) {
        tag = context.getPackageName();
        Logger.traceEnabled = traceEnabled;
    }

    public static void log(Object... args) {
        write(Log.INFO, args);
    }

    public static void info(Object... args) {
        write(Log.INFO, args);
    }

    public static void debug(Object... args) {
        write(Log.DEBUG, args);
    }

    public static void logDebug(Object... args) {
        write(Log.DEBUG, args);
    }

    public static void verbose(Object... args) {
        write(Log.VERBOSE, args);
    }

    public static void logVerbose(Object... args) {
        write(Log.VERBOSE, args);
    }

    public static void warn(Object... args) {
        write(Log.WARN, args);
    }

    public static void logWarning(Object... args) {
        write(Log.WARN, args);
    }

    public static void error(Object... args) {
        write(Log.ERROR, args);
    }

    public static void logError(Object... args) {
        write(Log.ERROR, args);
    }

    public static void exception(Throwable t) {
        write(Log.ERROR, t);
    }

    public static void logException(Throwable t) {
        write(Log.ERROR, t);
    }

    public static void trace(Object... args) {
        if (traceEnabled) {
            write(Log.VERBOSE, args);
        }
    }

    public static void enter() {
        if (traceEnabled) {
            write(Log.VERBOSE, "enter " + caller());
        }
    }

    public static void exit() {
        if (traceEnabled) {
            write(Log.VERBOSE, "exit " + caller());
        }
    }

    /**
     * Index 0 is this method and 1 is enter or exit, so index 2 is the method that called them; a
     * shorter stack gives an empty name.
     */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "";
    }

    private static void write(int priority, Object... args) {
        StringBuilder message = new StringBuilder();
        Throwable thrown = null;
        for (Object arg : args) {
            // Only the first Throwable gets its trace; later ones appear only as their toString.
            // For ("failed: ", e) the message is "failed: " plus e's toString, then a newline and
            // e's trace.
            if (arg instanceof Throwable && thrown == null) {
                thrown = (Throwable) arg;
            }
            // A null argument is appended as the text null.
            message.append(arg);
        }
        if (thrown != null) {
            message.append('\n').append(Log.getStackTraceString(thrown));
        }
        Log.println(priority, tag, message.toString());
    }
}
