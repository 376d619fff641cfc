/*
 * Exposes a static entry point that apps call from lifecycle callbacks and event sites, forwarding
 * work to a shared AnalyzeCache and SessionManager. The first onPause, onResume or onSave lazily
 * fetches both singletons and can install a crash handler. onEvent and onError do nothing until
 * that has happened, and sendEvents refuses to run before it. onResume starts or continues a
 * session, copies the stored session id into the cache and flushes cached events on a new session
 * when online; onPause ends the session and saves asynchronously. Each public method logs and
 * returns on bad input or caught exceptions rather than throwing to the caller.
 */
package com.evrebex.myou.analyze;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import utils.ExceptionUtils;
import utils.Logger;
import utils.NetworkUtils;

import com.evrebex.myou.SharedPrefsHelper;

import v1.CrashHandler;

import java.util.HashMap;

public class BelneRioAnalyzeAgent {

    /**
     * Null until initialize runs; onEvent and onError use this null check as their test for
     * initialization.
     */
    private static AnalyzeCache analyzeCore;
    private static SessionManager sessionTracker;
    /**
     * Set only by initialize and never cleared, so the singletons are fetched once per process,
     * even after onKillProcess resets the cache.
     */
    private static boolean initialized;
    /**
     * Read only inside initialize, so changing it after the first onPause, onResume or onSave has
     * no effect on whether the handler is installed.
     */
    private static boolean catchUncaughtException = true;

    private static void initialize(Context context) {
        // Passing the application context keeps the cache singleton from referencing the caller's
        // short-lived context.
        analyzeCore = AnalyzeCache.getInstance(context.getApplicationContext());
        sessionTracker = SessionManager.getInstance();
        if (catchUncaughtException) {
            // This replaces the process-wide default handler for every thread that has no handler
            // of its own.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(context));
        }
        initialized = true;
    }

    /**
     * Both key and value must be non-empty; the pair is stored in AnalyzeRequest as a custom
     * parameter, and any exception from that is logged and swallowed.
     */
    public static void addHeadParam(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            Logger.error("param is empty,key="+key+", value="+value);
            return;
        }
        try {
            AnalyzeRequest.setCustomParam(key, value);
        } catch (Exception e) {
            Logger.error("error happened in addHeadParam");
        }
    }

    public static void setCatchUncaughtException(boolean enabled) {
        try {
            catchUncaughtException = enabled;
        } catch (Exception e) {
            Logger.error("调用setCatchUncaughtException 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Requires a non-empty message and an initialized cache; the error is recorded, and the
     * in-memory events are saved asynchronously right away rather than at the next pause.
     */
    public static void onError(String err) {
        try {
            if (TextUtils.isEmpty(err) || analyzeCore == null) {
                if (TextUtils.isEmpty(err)) {
                    Logger.error("Exception message is null");
                } else if (analyzeCore == null) {
                    Logger.error("错误统计失败,是否已经调用MengYouAnalyzeAgent.onResume?");
                }
                return;
            }
            analyzeCore.recordError(err);
            analyzeCore.saveEventsAsync();
        } catch (Exception e) {
            Logger.error("调用onError 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Order matters here: events are first written synchronously through onSave, which also
     * initializes if needed, and only then is the session ended and the cache reset, so recorded
     * events reach disk before the reset.
     */
    public static void onKillProcess(Context context) {
        Logger.info("已强制杀掉进程");
        try {
            if (context == null) {
                Logger.error("unexpected null context in onKillProcess");
                return;
            }
            onSave(context);
            if (sessionTracker != null) {
                sessionTracker.endSession(context);
            }
            if (analyzeCore != null) {
                analyzeCore.reset();
            }
        } catch (Exception e) {
            Logger.error("调用onKillProcess 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public static void onPause(Context context) {
        try {
            if (context == null) {
                Logger.error("unexpected null context in onPause");
                return;
            }
            // Lazy initialization lets onPause be the first call; the session and cache singletons
            // must exist before the two calls below.
            if (!initialized) {
                initialize(context);
            }
            sessionTracker.endSession(context);
            analyzeCore.saveEventsAsync();
        } catch (Exception e) {
            Logger.error("调用onPause 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public static void onResume(Context context) {
        try {
            if (context == null) {
                Logger.error("unexpected null context in onResume");
                return;
            }
            if (!initialized) {
                initialize(context);
            }
            // startSession reports whether a new session began rather than an existing one
            // continuing; only a new session triggers the flush below.
            boolean isSessionStart = sessionTracker.startSession(context);
            SharedPreferences sharedPreferences = SharedPrefsHelper.getPrefs(context);
            String sessionId = sharedPreferences.getString("session_id", null);
            // -1 stands for a missing start time; it is applied only when a session id is also
            // stored.
            Long sessionTime = sharedPreferences.getLong("session_start_time", -1);
            if (!TextUtils.isEmpty(sessionId)) {
                analyzeCore.setSessionId(sessionId);
                analyzeCore.setSessionTime(sessionTime);
            }
            // Resumes that continue an existing session do not flush, and an offline session start
            // leaves the events cached for a later sendEvents or session start.
            if (isSessionStart && NetworkUtils.isNetworkAvailable(context)) {
                analyzeCore.flushCache(context);
            }
        } catch (Exception e) {
            Logger.error("调用onResume 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Blocking write of the in-memory events to disk, unlike the asynchronous save in onPause and
     * onError; onKillProcess relies on it before the process ends.
     */
    public static void onSave(Context context) {
        try {
            if (context == null) {
                Logger.error("unexpected null context in onPause");
                return;
            }
            if (!initialized) {
                initialize(context);
            }
            analyzeCore.saveEventsToDiskSync();
        } catch (Exception e) {
            Logger.error("调用onSave 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * A non-empty value is wrapped as a one-entry map keyed by the event code: onEvent("login",
     * "wechat") records params {login=wechat}. An empty or null value records the event with null
     * params.
     */
    public static void onEvent(String eventCode, String value) {
        try {
            if (TextUtils.isEmpty(eventCode)) {
                Logger.error("eventId is empty");
                return;
            }
            if (analyzeCore == null) {
                Logger.error("did you call BelneRioAnalyzeAgent.onResume?");
                return;
            }
            if (TextUtils.isEmpty(value)) {
                analyzeCore.recordCustomEvent(eventCode, null);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(eventCode, value);
                analyzeCore.recordCustomEvent(eventCode, params);
            }

        } catch (Exception e) {
            Logger.error("调用onEvent 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public static void onEvent(String eventCode) {
        try {
            if (TextUtils.isEmpty(eventCode)) {
                Logger.error("eventId is empty");
                return;
            }
            if (analyzeCore == null) {
                Logger.error("did you call BelneRioAnalyzeAgent.onResume?");
                return;
            }
            analyzeCore.recordCustomEvent(eventCode, null);
        } catch (Exception e) {
            Logger.error("调用onEvent 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * params is passed on as given, including a null or empty map.
     */
    public static void onEvent(String eventCode, HashMap<String, String> params) {
        try {
            if (TextUtils.isEmpty(eventCode)) {
                Logger.error("eventId is empty");
                return;
            }
            if (analyzeCore == null) {
                Logger.error("did you call BelneRioAnalyzeAgent.onResume?");
                return;
            }
            analyzeCore.recordCustomEvent(eventCode, params);
        } catch (Exception e) {
            Logger.error("调用onEvent 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Unlike the lifecycle methods this does not initialize lazily; it flushes only after onPause,
     * onResume or onSave has run, and only when the network is available.
     */
    public static void sendEvents(Context context) {
        try {
            if (context == null) {
                Logger.error("unexpected null context in sendEvents");
                return;
            }
            if (!initialized) {
                Logger.error("You must call onResume first");
                return;
            }
            if (NetworkUtils.isNetworkAvailable(context)) {
                analyzeCore.flushCache(context);
            }
        } catch (Exception e) {
            Logger.error("调用sendEvents 接口出错");
            Logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Empty input is rejected before AnalyzeRequest is touched; otherwise the override is stored
     * there and exceptions are only logged.
     */
    public static void setCustomDeviceModel(String deviceModel) {
        if (TextUtils.isEmpty(deviceModel)) {
            Logger.error("deviceModel is empty");
            return;
        }
        try {
            AnalyzeRequest.setCustomDeviceModel(deviceModel);
        } catch (Exception e) {
            Logger.error("error happened in setCVTouchDeviceModel");
        }
    }

    public static void setCustomOSVersion(String osVersion) {
        if (TextUtils.isEmpty(osVersion)) {
            Logger.error("osVersion is empty");
            return;
        }
        try {
            AnalyzeRequest.setCustomOsVersion(osVersion);
        } catch (Exception e) {
            Logger.error("error happened in setCVTouchOSVersion");
        }
    }
}
