/*
 * Every public overload funnels into write with a priority, an optional tag, method, message and
 * throwable. Overloads without a tag pass null, and the Class overloads pass the class's simple
 * name. write drops calls below the configured DebugConstants.LOG_LEVEL, builds one text of the
 * form "method: message" followed by any stack trace, and prints it with Log.println under the
 * tag.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Logging front for the app: each call names its tag and, optionally, the method it comes from,
 * and is written to the Android log when the configured log level lets it through.
 */
public final class CCLogger {

    private CCLogger() {
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, null, message, null);
    }

    public static void verbose(String tag, String method, String message) {
        write(Log.VERBOSE, tag, method, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, null, message, null);
    }

    public static void debug(String tag, String method, String message) {
        write(Log.DEBUG, tag, method, message, null);
    }

    /**
     * There is no tag here, so write logs under "CCLogger".
     */
    public static void log(String message) {
        write(Log.INFO, null, null, message, null);
    }

    /**
     * source must not be null, because its simple name is read before write runs.
     */
    public static void log(Class<?> source, String method, String message) {
        write(Log.INFO, source.getSimpleName(), method, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, null, message, null);
    }

    public static void log(String tag, String method, String message) {
        write(Log.INFO, tag, method, message, null);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, null, message, null);
    }

    public static void warn(String tag, String method, String message) {
        write(Log.WARN, tag, method, message, null);
    }

    /**
     * No message is given, so the text is just "method: " followed by a new line and the stack
     * trace.
     */
    public static void warn(String tag, String method, Throwable throwable) {
        write(Log.WARN, tag, method, null, throwable);
    }

    public static void warn(String tag, String method, String message, Throwable throwable) {
        write(Log.WARN, tag, method, message, throwable);
    }

    public static void error(String message) {
        write(Log.ERROR, null, null, message, null);
    }

    public static void error(Class<?> source, String method, String message) {
        write(Log.ERROR, source.getSimpleName(), method, message, null);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, null, message, null);
    }

    public static void error(String tag, String method, String message) {
        write(Log.ERROR, tag, method, message, null);
    }

    public static void error(String tag, String method, Throwable throwable) {
        write(Log.ERROR, tag, method, null, throwable);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        write(Log.ERROR, tag, method, message, throwable);
    }

    private static void write(int priority, String tag, String method, String message, Throwable throwable) {
        // A call is dropped only when it is below LOG_LEVEL and also below WARN, so warnings and
        // errors always print. For example, with a LOG_LEVEL of Log.ERROR (6), an INFO call (4) is
        // dropped, but a WARN call (5) still prints because 5 < Log.WARN is false.
        if (priority < DebugConstants.LOG_LEVEL && priority < Log.WARN) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // The method prefix, the message and the trace are each optional. For example, method
        // "doCreate" with message "url" gives "doCreate: url". With neither method nor message,
        // the text is only a new line and the trace.
        if (method != null) {
            text.append(method).append(": ");
        }
        if (message != null) {
            text.append(message);
        }
        if (throwable != null) {
            text.append('\n').append(Log.getStackTraceString(throwable));
        }
        // Log.println writes the whole text as one entry at the given priority, with the stack
        // trace already appended by hand.
        Log.println(priority, tag == null ? "CCLogger" : tag, text.toString());
    }
}
