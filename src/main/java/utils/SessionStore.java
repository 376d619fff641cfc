/*
 * One shared instance reads and writes the session id and its start, end, pause and resume times
 * as separate keys of one preferences file. Every call fetches the preferences again through
 * SdkCore.getContext, so that context must be set before any use.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.SdkCore;

/**
 * Session id and times, kept in SharedPreferences of SdkCore's context so the previous run's
 * session survives a restart.
 */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        // All session keys live in this one private preferences file.
        return SdkCore.getContext().getSharedPreferences("friday_session", Context.MODE_PRIVATE);
    }

    public String getSessionId() {
        return prefs().getString("session_id", null);
    }

    public void setSessionId(String sessionId) {
        // apply writes to disk in the background, and the new value can be read back at once.
        prefs().edit().putString("session_id", sessionId).apply();
    }

    public long getStartTime() {
        // Every time getter returns 0 for a key that was never stored.
        return prefs().getLong("start_time", 0);
    }

    public void setStartTime(long time) {
        prefs().edit().putLong("start_time", time).apply();
    }

    public long getEndTime() {
        return prefs().getLong("end_time", 0);
    }

    public void setEndTime(long time) {
        prefs().edit().putLong("end_time", time).apply();
    }

    public long getPauseTime() {
        return prefs().getLong("pause_time", 0);
    }

    public void setPauseTime(long time) {
        prefs().edit().putLong("pause_time", time).apply();
    }

    public long getResumeTime() {
        return prefs().getLong("resume_time", 0);
    }

    public void setResumeTime(long time) {
        prefs().edit().putLong("resume_time", time).apply();
    }
}
