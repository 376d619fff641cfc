/*
 * Keeps one process-wide session, holding its id in memory and its start, end, pause and resume
 * times in SessionStore. Starting a session first tells the listener that the previous session
 * ended while the store still holds that session's values. It then overwrites those values and
 * reports the new start. A pause stamps the end time only if a start or resume came before it. As
 * a result, the duration (end minus start) stays negative from a start until the first pause.
 */
package app.session;

import analyze.AgentConfig;

import utils.AppLog;
import utils.Md5Utils;
import utils.SessionStore;

public class SessionManager {
    private volatile static SessionManager instance;
    private String currentSessionId = null;
    private SessionListener listener;

    private SessionManager() {
    }

    /**
     * The id is a hash of the MAC address, the uid and the current milliseconds. A null uid is
     * concatenated as the text null rather than failing.
     */
    private String createSessionId() {

        String macAddr = AgentConfig.getMacAddress();
        String uid = AgentConfig.getUid();
        long now = System.currentTimeMillis();

        if (uid == null) {
            AppLog.debug("Appkey is null or empty, please check AndroidManifest.xml");
        }

        return Md5Utils.hash(macAddr + uid + now);
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads.
     */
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

    //Start new session
    private String startNewSession() {
        // The ended callback must run before the store is overwritten, because it reads the
        // previous session's id and duration from the store.
        if (listener != null) {
            listener.onSessionEnded();
        }
        String sessionId = createSessionId();
        SessionStore store = SessionStore.getInstance();
        store.setSessionId(sessionId);
        store.setStartTime(System.currentTimeMillis());
        // An end time of 0 keeps the duration negative until a pause sets it.
        store.setEndTime(0);
        // A session start counts as a resume, so the first pause can end the session.
        store.setResumeTime(System.currentTimeMillis());
        AppLog.info("Start new session: " + sessionId);
        setSessionId(sessionId);
        if (listener != null) {
            listener.onSessionStarted();
        }
        return sessionId;
    }

    public String getLastSessionId() {
        return SessionStore.getInstance().getSessionId();
    }

    public long getSessionDuration() {
        SessionStore store = SessionStore.getInstance();
        long end = store.getEndTime();
        long beginning = store.getStartTime();
        // Example: start 1000 and a pause at 6000 give 5000. Before any pause, end is 0, which
        // gives -1000.
        return end - beginning;
    }

    String getSessionId() {
        return currentSessionId;
    }

    public void start() {
        startNewSession();
    }

    void pause() {
        SessionStore store = SessionStore.getInstance();

        long lastResumeTime = store.getResumeTime();
        // Zero means there was no start or resume since the last pause, because each pause clears
        // it. A second pause in a row therefore leaves the end time unchanged.
        if (lastResumeTime == 0) {
            AppLog.debug("onPause called before onResume");
            return;
        }

        long now = System.currentTimeMillis();
        store.setPauseTime(now);
        store.setResumeTime(0);
        store.setEndTime(now);
    }

    void resume() {
        // The next pause ends the session again.
        SessionStore.getInstance().setResumeTime(System.currentTimeMillis());
    }

    void setSessionId(String sessionId) {
        this.currentSessionId = sessionId;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }


    public interface SessionListener {
        void onSessionEnded();
        void onSessionStarted();
    }
}
