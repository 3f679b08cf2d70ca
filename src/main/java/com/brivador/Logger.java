/*
 * The SDK's log: every line goes to android.util.Log under the tag "brivador" while DEBUG is on.
 * log joins its arguments with " | "; called with none it logs the calling method, and trace
 * logs the calling class and method.
 */
package com.brivador;

import android.util.Log;

public class Logger {
    private static final String TAG = "brivador";
    public static boolean DEBUG = true;

    public static void init() {
    }

    public static void log(Object... args) {
        if (!DEBUG) {
            return;
        }
        if (args.length == 0) {
            Log.d(TAG, caller(false));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        Log.d(TAG, sb.toString());
    }

    public static void trace() {
        if (DEBUG) {
            Log.d(TAG, caller(true));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void e(Throwable e) {
        e(TAG, e);
    }

    /**
     * The stack is [getStackTrace, caller, log or trace, the method that called it].
     */
    private static String caller(boolean withClass) {
        StackTraceElement el = Thread.currentThread().getStackTrace()[3];
        return (withClass ? el.getClassName() + "." : "") + el.getMethodName();
    }
}
