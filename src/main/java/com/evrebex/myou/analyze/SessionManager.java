/*
 * Decides whether an app start continues the previous analytics session or begins a new one, and
 * keeps all of its state in SharedPreferences. startSession marks the app active by writing
 * a_start_time and clearing a_end_time, and endSession does the reverse. A session continues when
 * the last start or end lies within AnalyzeConfig.continueSessionMillis of now. Otherwise a new
 * hashed session id is stored, and the previous id and its start time move to the launch_ keys.
 */
package com.evrebex.myou.analyze;

import android.content.Context;
import android.content.SharedPreferences;

import utils.Logger;
import utils.Md5Utils;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.SharedPrefsHelper;

import java.text.SimpleDateFormat;

public class SessionManager {
    /**
     * Process-wide instance; it holds no state besides the date formatter.
     */
    private static SessionManager instance;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SessionManager() {
    }

    private String generateSessionId(Context context) {
        String deviceId = BelneRioConfig.getDeviceId(context);
        String appKey = BelneRioConfig.getAppKey(context);
        long currentTimeMillis = System.currentTimeMillis();
        if (appKey == null) {
            throw new RuntimeException("Appkey is null or empty, please check AndroidManifest.xml");
        }
        // Adding the current millis gives a different id on each call for the same device and key.
        // A null app key throws before hashing, and a null device id is concatenated as "null".
        return Md5Utils.hash(deviceId + appKey + currentTimeMillis);
    }


    static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }


    /**
     * 判断会话是否到期
     */
    private boolean isSessionExpired(SharedPreferences preferences) {

        long startTime = preferences.getLong("a_start_time", 0);
        long endTime = preferences.getLong("a_end_time", 0);
        long currentTimeMillis = System.currentTimeMillis();
        // The session continues if the app was marked started within the window or, failing that,
        // last ended within it. When both values are 0, as on a first run, the difference is the
        // whole epoch time, so the session counts as expired.
        if ((startTime != 0) && ((currentTimeMillis - startTime) < AnalyzeConfig.continueSessionMillis)) {
            return false;
        } else if ((currentTimeMillis - endTime) < AnalyzeConfig.continueSessionMillis) {
            return false;
        }
        return true;
    }

    private String createNewSession(Context context, SharedPreferences preferences) {
        String sessionId = generateSessionId(context);
        SharedPreferences.Editor editor = preferences.edit();
        // "empty" and -1 mark that there is no earlier session. Only an earlier session with both
        // an id and a start time is copied to the launch_ keys.
        String oldSessionId = preferences.getString("session_id", "empty");
        long oldSessionStartTime = preferences.getLong("session_start_time", -1);
        if (!"empty".equals(oldSessionId) && oldSessionStartTime != -1) {
            editor.putString("launch_session_id", oldSessionId);
            editor.putString("launch_datetime", dateFormat.format(oldSessionStartTime));
        }
        editor.putString("session_id", sessionId);
        editor.putLong("session_start_time", System.currentTimeMillis());
        editor.putLong("session_end_time", 0);
        // commit writes synchronously, so the new id is in preferences before this method returns.
        editor.commit();
        Logger.info("Start new session: " + sessionId);
        return sessionId;

    }

    void endSession(Context context) {
        SharedPreferences preferences = SharedPrefsHelper.getPrefs(context);
        if (preferences == null) {
            return;
        }
        // While analytics is enabled, ending a session that is not marked as started changes
        // nothing. When analytics is disabled, the end time is always written.
        if (preferences.getLong("a_start_time", 0) == 0 && AnalyzeConfig.enabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        // Zeroing a_start_time and stamping a_end_time lets the next startSession continue this
        // session if it comes within the window.
        editor.putLong("a_start_time", 0);
        editor.putLong("a_end_time", currentTimeMillis);
        editor.putLong("session_end_time", currentTimeMillis);
        editor.commit();
    }

    /**
     * Returns true only when this call created a new session id.
     */
    boolean startSession(Context context) {
        SharedPreferences preferences = SharedPrefsHelper.getPrefs(context);
        if (preferences == null) {
            return false;
        }
        boolean newSession = false;
        if (isSessionExpired(preferences)) {
            createNewSession(context, preferences);
            newSession = true;
        } else {
            // If the window has not expired but no id is stored, a new session is still started.
            String sessionId = preferences.getString("session_id", null);
            if (sessionId == null) {
                Logger.info("Can't get old session.");
                createNewSession(context, preferences);
                newSession = true;
            } else {
                Logger.info("Extend current session: " + sessionId);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Written on every start, new or continued, so the next window check measures from this
        // start.
        editor.putLong("a_start_time", System.currentTimeMillis());
        editor.putLong("a_end_time", 0);
        editor.commit();
        return newSession;
    }
}
