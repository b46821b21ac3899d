/*
 * Logs an uncaught throwable's message and stack trace, then passes it to the default handler that
 * was installed when this object was created.
 */
package com.zenbevio.melteno;

import android.util.Log;

import androidx.annotation.NonNull;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final int CrashReportId = 1000;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public ExceptionHandler() {
        // Captured once, in the constructor; a default handler installed afterwards is never
        // called from here.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // String.valueOf turns a null message into the text "null" instead of passing null to
        // Log.e.
        Log.e("ExceptionHandler", String.valueOf(e.getMessage()));
        e.printStackTrace();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
