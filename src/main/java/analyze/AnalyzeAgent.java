/*
 * Static entry point that starts a single lazily created SessionReporter and routes events and
 * session changes to it. init runs only once: it sets up SdkCore, starts the reporter, and may
 * install the crash handler and performance monitor according to AgentConfig. Every other public
 * method logs a warning and returns until init has run.
 */
package analyze;

import android.content.Context;

import app.session.SdkCore;
import app.session.SessionReporter;

import crash.CrashHandler;

import perf.PerfMonitor;

import utils.AppLog;

import java.util.Map;

public class AnalyzeAgent {
    private static SessionReporter agent = null;
    private static boolean initialized = false;

    private static SessionReporter getAgent() {
        if (agent == null) {
            agent = new SessionReporter();
        }
        return agent;
    }

    public static void init(Context context) {
        if (initialized) {
            AppLog.info("FridayAnalyzeAgent has been initialized");
            return;
        }
        // Set before any setup work, so a repeated call is rejected even if the first one failed
        // partway through.
        initialized = true;

        SdkCore.init(context);
        getAgent().start();

        if (AgentConfig.isCrashEnabled()) {
            // Replaces any default uncaught-exception handler already installed for the process.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        }

        if (AgentConfig.isPerformanceEnabled()) {
            PerfMonitor.getInstance().start();
        }
    }

    public static void reportCrash(String stackBuffer) {
        if (!initialized) {
            AppLog.warn("FridayAnalyzeAgent had not been initialized.");
            return;
        }

        // Crashes go through the same path as events, tagged "JavaCrash".
        trackEvent("JavaCrash", stackBuffer);
    }

    public static void trackEvent(String tag, String event) {
        if (!initialized) {
            AppLog.warn("FridayAnalyzeAgent had not been initialized.");
            return;
        }

        if (getAgent() != null) {
            // This method forwards to the reporter's reportError, while reportEvent forwards to
            // the reporter's trackEvent.
            getAgent().reportError(tag, event);
        }
    }

    public static void reportEvent(String key, Map<String, Object> values) {
        if (!initialized) {
            AppLog.warn("FridayAnalyzeAgent had not been initialized.");
            return;
        }
        if (getAgent() != null) {
            getAgent().trackEvent(key, values);
        }
    }

    public static void endSession() {
        if(!initialized) {
            AppLog.warn("FridayAnalyzeAgent had not been initialized.");
            return;
        }
        if (getAgent() != null) {
            getAgent().pause();
        }
    }

    public static void startSession() {
        if(!initialized) {
            AppLog.warn("FridayAnalyzeAgent had not been initialized.");
            return;
        }

        if (getAgent() != null) {
            // Resume runs before flush, so the flush happens with the session already marked
            // active again.
            getAgent().resume();
            getAgent().flush();
        }
    }

}
