/*
 * Ties the session lifecycle to event reporting through one EventCache, which is both the sink of
 * an EventDispatcher and the source of an EventReporter. As the SessionManager listener, it queues
 * a duration event for each ended session and flushes the cache when a new session starts. Custom
 * events go through the dispatcher's queue, while errors go straight to the cache on the calling
 * thread. An optional scheduled task reports at a fixed rate.
 */
package app.session;

import android.text.TextUtils;

import analyze.AgentConfig;

import event.CustomEvent;
import event.DurationEvent;
import event.ErrorEvent;

import tracker.EventCache;
import tracker.EventReporter;

import utils.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SessionReporter implements SessionManager.SessionListener {
    private SessionManager sessionManager;
    private ScheduledExecutorService scheduler;
    private EventCache store;
    private EventDispatcher dispatcher;
    private EventReporter reporter;
    private Future reportTask;
    private int count = 0;
    private ConcurrentHashMap<String, Object> attributes;

    public SessionReporter() {

        store = new EventCache();
        dispatcher = new EventDispatcher(store);
        reporter = new EventReporter(store);
        reporter.initialize();

        attributes = new ConcurrentHashMap<>();
    }


    private SessionManager getSessionManager()
    {
        if (sessionManager == null)
        {
            sessionManager = SessionManager.getInstance();
        }
        return sessionManager;
    }

    private void schedulePeriodicReport(ScheduledExecutorService scheduler,
                                        final long interval) {
        // Fixed-rate schedule that uses the interval as its initial delay, so the first report
        // waits one full interval. For example, 30000 ms reports at 30 s, 60 s, and so on.
        reportTask = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                AppLog.debug("run report interval = " + interval);
                flush();
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onSessionEnded()
    {
        if (!AgentConfig.isAutoTrack()) {
            return;
        }
        long duration = getSessionManager().getSessionDuration();
        String lastSessionId = getSessionManager().getLastSessionId();
        // Skips a session with no stored id or a non-positive duration. The duration is
        // non-positive when a session ends before any pause set its end time.
        if (TextUtils.isEmpty(lastSessionId)) {
            AppLog.debug("last session null");
            return;
        }
        if (duration <= 0) {
            AppLog.debug("last duration <= 0");
            return;
        }
        DurationEvent event = new DurationEvent("app_duration", lastSessionId, duration);
        // Queued, so the event reaches the cache on the dispatcher's worker thread, possibly after
        // the flush in onSessionStarted.
        dispatcher.enqueue(event);
    }

    @Override
    public void onSessionStarted() {
        store.flushEvents();
    }

    public void start() {
        // The listener must be set before start, or the first session start would not reach
        // onSessionEnded and onSessionStarted.
        getSessionManager().setListener(this);
        getSessionManager().start();

        long interval = AgentConfig.getSessionTimeout();
        // A non-positive session timeout disables periodic reporting. The value is used as
        // milliseconds.
        if (interval > 0) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            schedulePeriodicReport(scheduler, interval);
        }
    }

    public void reportError(String error, String details) {
        AppLog.debug("onError|" + error + "|" + details);
        ErrorEvent event = new ErrorEvent(error, details, getSessionManager().getSessionId());
        // dispatch bypasses the queue, so the error is handed to the cache before this method
        // returns.
        dispatcher.dispatch(event);
    }

    public void trackEvent(String eventName, Map<String, Object> attributes) {
        // The session id is null if no session has been started yet.
        CustomEvent event = new CustomEvent(eventName, attributes, getSessionManager().getSessionId());
        dispatcher.enqueue(event);
    }

    public void pause() {
        getSessionManager().pause();
    }

    public void resume() {
        getSessionManager().resume();
    }

    public void flush()
    {
        reporter.report();
    }
}
