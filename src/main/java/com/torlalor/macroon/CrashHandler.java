/*
 * Uncaught-exception handler that saves a crash report in the private AppData preferences under
 * key app_crash, made of a fixed heading, DebugLog.getReportInfo() and the printed stack trace.
 */
package com.torlalor.macroon;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final App app;
    public CrashHandler(App app) {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Store the crash report with the stack trace in the app preferences
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String report = "App Crash (1.23):\n\n" + DebugLog.getReportInfo() + "\n\n" + writer.toString();
        // commit() writes synchronously, so the report is stored before the handler returns on the
        // crashing thread.
        this.app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putString("app_crash", report).commit();
    }
}
