/*
 * Installs one shared instance as the process-wide default handler for uncaught exceptions, so
 * nothing is logged until init has run. On a crash it appends the time in milliseconds, the thread
 * name and the stack trace to the log file, then passes the same thread and throwable to the
 * handler that init replaced.
 */
package com.baidu.panocam;

import android.content.Context;
import android.util.Log;

import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Crash handler: an uncaught exception is written to crash.log in the app's cache folder, then
 * handed on to the handler that was there before.
 */
public class UpdateChecker implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final UpdateChecker instance = new UpdateChecker();
    private Thread.UncaughtExceptionHandler previous;

    public static UpdateChecker getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Skipping the swap when this is already the default stops a second init from storing this
        // handler as its own previous one, which would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(StorageManager.getInstance().getCacheDir());
            dir.mkdirs();
            // The writer opens in append mode, so each crash is added after the earlier ones.
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true));
            out.println(System.currentTimeMillis() + " " + thread.getName());
            ex.printStackTrace(out);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "crash log not written", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
