/*
 * A single volatile switch gates every method, so setEnabled on any thread takes effect for
 * logging on all threads.
 */
package utils;

import android.util.Log;

/**
 * SDK log over android.util.Log, silent until setEnabled(true).
 */
public class Logger {
    private static final String TAG = "BelneRio";
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(String msg) {
        // String.valueOf makes a null message log as the text "null".
        if (enabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        // Uses the fixed tag; the two-argument form lets a caller choose another tag.
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, String.valueOf(msg));
    }
}
