/*
 * Writes each uncaught throwable's stack trace, cause and class as log messages to the path given
 * to initLogs, then passes the throwable to the handler that was the default when this instance
 * was created.
 */
package com.quarizo.mobile.planning;

import com.galvono.KiwiViewer.KiwiNative;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UncaughtException implements Thread.UncaughtExceptionHandler{
    /**
     * Null until initLogs sets it, so call initLogs before installing this handler.
     */
    private String localPath;

    // save the old handler
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    public void initLogs (String logPath) {
        localPath=logPath;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The stack trace is printed into an in-memory StringWriter so it can be logged as one
        // string.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();

        KiwiNative.addLogMessage("EXCEPTION - Stack - "+stacktrace,localPath);
        KiwiNative.addLogMessage("EXCEPTION - Cause:"+e.getCause()+" Class:"+e.getClass(),localPath);

        // hand over to the previous handler
        defaultUEH.uncaughtException(t, e);
    }
}
