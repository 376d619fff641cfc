/*
 * Thin wrappers over android.util.Log that log on every call, unlike Logger, which stays silent
 * until it is enabled.
 */
package utils;

import android.util.Log;

import analyze.AgentConfig;

/**
 * Log of the analytics agent, under AgentConfig.sdkTag.
 */
public class AppLog {

    public static void debug(String msg) {
        Log.d(AgentConfig.sdkTag, msg);
    }

    public static void info(String msg) {
        Log.i(AgentConfig.sdkTag, msg);
    }

    public static void warn(String msg) {
        Log.w(AgentConfig.sdkTag, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(AgentConfig.sdkTag, msg, t);
    }

    /**
     * Unlike error, this puts the stack trace into the message text as one string instead of
     * passing the throwable to Log.e.
     */
    public static void exception(String msg, Throwable t) {
        Log.e(AgentConfig.sdkTag, msg + "\n" + ExceptionUtils.getStackTrace(t));
    }
}
