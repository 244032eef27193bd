/*
 * Provides many logging helpers that all end in one private print method, each passing a Log
 * priority, an optional Throwable, a message and format arguments. Tagged variants prefix the
 * message with "tag: ". debug, d, print, trace and logMessage go through log at DEBUG level, while
 * error, e and logError use ERROR. The private print fills in format arguments and adds exception
 * details to build the final text.
 */
package com.baidu.util;

import android.util.Log;

public final class Logger {

    public static void info(String message, Object... args) {
        print(Log.INFO, null, message, args);
    }

    public static void warn(String message, Object... args) {
        print(Log.WARN, null, message, args);
    }

    public static void error(Throwable ex) {
        // The message passed is null, so print takes it from the exception.
        print(Log.ERROR, ex, null);
    }

    public static void errorWithMessage(Throwable ex, String message, Object... args) {
        print(Log.ERROR, ex, message, args);
    }

    public static void log(String message) {
        print(Log.DEBUG, null, message);
    }

    public static void log(String tag, String message) {
        // The tag only becomes a "tag: " prefix; every call uses the same underlying priority
        // path.
        print(Log.DEBUG, null, tag + ": " + message);
    }

    public static void debug(String message) {
        log(message);
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }

    public static void d(String message) {
        log(message);
    }

    public static void e(String message) {
        print(Log.ERROR, null, message);
    }

    public static void error(String message) {
        e(message);
    }

    public static void info(String tag, String message) {
        print(Log.INFO, null, tag + ": " + message);
    }

    public static void print(String message) {
        log(message);
    }

    public static void trace(String message) {
        log(message);
    }

    public static void logError(String message) {
        e(message);
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static void logWithTag(String tag, String message) {
        log(tag, message);
    }

    // 只拼装日志内容，不做实际输出
    private static void print(int priority, Throwable ex, String message, Object... args) {
        // Formatting runs only when arguments are given, so a message containing '%' can be logged
        // safely through the single-argument helpers.
        if (args.length > 0) {
            message = String.format(message, args);
        }

        if (ex != null) {
            // The exception message stands in for a missing one; if it is null too, the text
            // begins with "null" and the stack trace follows after a newline.
            if (message == null) {
                message = ex.getMessage();
            }
            String logBody = Log.getStackTraceString(ex);
            message = String.format("%1$s\n%2$s", message, logBody);
        }
    }
}
