/*
 * Exercises BelneRioAnalyzeAgent's lifecycle against Robolectric. It covers calls made before
 * onResume, starting a session and chaining the crash handler, holding events in memory until a
 * threshold, saving on pause, flushing only when a network is up, header values, and
 * onKillProcess. The tests share agent state, preferences, the IoWorker thread and a static cache
 * folder, so each depends on what the earlier ones left behind. loadSaved reads every cache file,
 * checks each against the current session, then deletes it, so a later call sees only newer files.
 * drain is how a test waits for work posted to IoWorker before checking files.
 */
package com.evrebex.myou.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.IoWorker;
import com.evrebex.myou.SharedPrefsHelper;

import event.AnalyzeEvent;
import event.CustomEvent;
import event.ErrorEvent;
import event.PageEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import support.TestServer;

/**
 * The agent initializes once per sandbox, so these run in name order: a_ before any onResume.
 * The core keeps the files dir of the test that initialized it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BelneRioAnalyzeAgentTest {
    /**
     * Static because the core keeps the files dir of whichever test resumed first; every later
     * test must look there, not at its own context's dir.
     */
    private static File cacheDir;
    private Context ctx;

    @Before
    public void setUp() {
        // Only the URLs matter here; the tests assert that no analyze upload reaches the server.
        TestServer.get(); // the analyze URLs point at the local server (the upload never gets there)
        ctx = RuntimeEnvironment.getApplication();
        BelneRioConfig.setAppKey(TestServer.APP_KEY);
        BelneRioConfig.setLog(true);
    }

    /**
     * Searches the log lines Robolectric captured for the "BelneRio" tag.
     */
    static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BelneRio")) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    private void resume() {
        // Set only on the first resume, so it stays the folder the core was initialized with.
        if (cacheDir == null) cacheDir = ctx.getFilesDir();
        BelneRioAnalyzeAgent.onResume(ctx);
    }

    /**
     * Posts a latch countdown to IoWorker and waits up to 5 seconds for it to run. The tests rely
     * on this meaning that earlier work posted there has been handled.
     */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        IoWorker.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private File[] cacheFiles() {
        // Only files whose names start with "cache-" count as saved event batches.
        return cacheDir.listFiles((d, name) -> name.startsWith("cache-"));
    }

    /** All saved events by class, each file checked to hold the current session. */
    private Map<String, List<AnalyzeEvent>> loadSaved() {
        SharedPreferences prefs = SharedPrefsHelper.getPrefs(ctx);
        // The start time is stored as epoch millis (-1 if absent) but written into cache files as
        // text, so it is formatted the same way for comparison.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(prefs.getLong("session_start_time", -1));
        Map<String, List<AnalyzeEvent>> all = new HashMap<>();
        for (File file : cacheFiles()) {
            Map<String, List<AnalyzeEvent>> events = new HashMap<>();
            StringBuilder id = new StringBuilder(), start = new StringBuilder();
            // loadFromFile fills the event map by class name and appends the file's session id and
            // start time to the two builders.
            new EventCache(cacheDir).loadFromFile(file, events, id, start);
            assertEquals(prefs.getString("session_id", null), id.toString());
            assertEquals(time, start.toString());
            events.forEach((k, v) -> all.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            // Deleting each file after reading makes the next loadSaved return only events saved
            // after this call.
            file.delete();
        }
        return all;
    }

    @Test
    public void a_callsBeforeResumeOnlyLog() {
        // Before the first onResume, sendEvents, onEvent and an empty event id each only log.
        BelneRioAnalyzeAgent.sendEvents(ctx);
        BelneRioAnalyzeAgent.onEvent("open");
        BelneRioAnalyzeAgent.onEvent("");
        assertTrue(logged("You must call onResume first"));
        assertTrue(logged("did you call BelneRioAnalyzeAgent.onResume?"));
        assertTrue(logged("eventId is empty"));
    }

    @Test
    public void b_resumeStartsSessionFlushesAndInstallsCrashHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // The recorder stands in for the handler present before the agent's, so the test can see
        // whether the agent passes crashes on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            resume();
            SharedPreferences prefs = SharedPrefsHelper.getPrefs(ctx);
            // onResume records a start time greater than zero.
            assertTrue(prefs.getLong("a_start_time", 0) > 0);
            // A new session with the network up reaches flushCache, which stops at formatName("").
            assertTrue(logged("AnalyzeCache.formatName"));
            RuntimeException crash = new RuntimeException("boom");
            // Calls whatever default handler is now installed, which the test expects to be the
            // agent's.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            drain();
            // The agent must hand the very same throwable on to the previous handler.
            assertSame(crash, handedOn[0]);
            // After a crash the start time is reset to 0.
            assertEquals(0, prefs.getLong("a_start_time", -1));
            ErrorEvent error = (ErrorEvent) loadSaved().get(ErrorEvent.class.getName()).get(0);
            // The saved error text starts with the exception's class name and message.
            assertTrue(error.error.startsWith("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void c_eventsAreHeldThenSaved() throws Exception {
        resume();
        // Saving and then loading clears any events left from earlier tests, so the counts below
        // start from zero.
        BelneRioAnalyzeAgent.onSave(ctx);
        loadSaved();
        // 19 events stay in memory and no cache file is written yet.
        for (int i = 0; i < 19; i++) BelneRioAnalyzeAgent.onEvent("tick");
        drain();
        assertEquals(0, cacheFiles().length);
        // The 20th event triggers a write: exactly one cache file appears.
        BelneRioAnalyzeAgent.onEvent("click", "ok");
        drain();
        assertEquals(1, cacheFiles().length);
        HashMap<String, String> params = new HashMap<>();
        params.put("item", "7");
        BelneRioAnalyzeAgent.onEvent("buy", params);
        BelneRioAnalyzeAgent.onError("oops");
        BelneRioAnalyzeAgent.onEvent("last");
        // onPause saves what is still held and records a session end time.
        BelneRioAnalyzeAgent.onPause(ctx);
        drain();
        assertTrue(SharedPrefsHelper.getPrefs(ctx).getLong("session_end_time", 0) > 0);
        Map<String, List<AnalyzeEvent>> saved = loadSaved();
        List<AnalyzeEvent> custom = saved.get(CustomEvent.class.getName());
        // 22 custom events: 19 "tick", plus "click", "buy" and "last". The error is stored apart,
        // as an ErrorEvent.
        assertEquals(22, custom.size());
        Map<String, Object> paramsById = new HashMap<>();
        for (AnalyzeEvent e : custom) paramsById.put(((CustomEvent) e).id, ((CustomEvent) e).params);
        // The two-argument onEvent stores its value as a one-entry map keyed by the event id.
        assertEquals(Collections.singletonMap("click", "ok"), paramsById.get("click"));
        assertEquals(params, paramsById.get("buy"));
        assertEquals("oops", ((ErrorEvent) saved.get(ErrorEvent.class.getName()).get(0)).error);
        // No page view was ever recorded, so no PageEvent class key exists.
        assertFalse("no page view", saved.containsKey(PageEvent.class.getName()));
    }

    @Test
    public void d_sendEventsFlushesOnlyWithNetwork() throws Exception {
        resume();
        BelneRioAnalyzeAgent.onEvent("held");
        ShadowLog.clear();
        BelneRioAnalyzeAgent.sendEvents(ctx);
        assertTrue(logged("AnalyzeCache.formatName"));
        BelneRioAnalyzeAgent.onSave(ctx); // flushCache stopped before taking the held event
        // Only "held" is found, which shows the stopped flush neither uploaded nor dropped it.
        assertEquals(1, loadSaved().get(CustomEvent.class.getName()).size());
        assertTrue(TestServer.get().received("/api/v1/analyze").isEmpty());
        ShadowLog.clear();
        // With no active network, sendEvents does not reach flushCache at all.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BelneRioAnalyzeAgent.sendEvents(ctx);
        assertFalse(logged("AnalyzeCache.formatName"));
    }

    @Test
    public void e_headerValuesAreKeptAndEmptyOnesRefused() throws Exception {
        // Empty values are refused: the "refused" key never appears, and setCustomOSVersion("")
        // leaves "OS-9" in place.
        BelneRioAnalyzeAgent.addHeadParam("channel", "store");
        BelneRioAnalyzeAgent.addHeadParam("refused", "");
        BelneRioAnalyzeAgent.setCustomDeviceModel("Model-X");
        BelneRioAnalyzeAgent.setCustomOSVersion("OS-9");
        BelneRioAnalyzeAgent.setCustomOSVersion("");
        AnalyzeConfig.enableEncrypt(true);
        assertTrue(AnalyzeConfig.isEncrypt());
        // Encryption is switched back off so later tests and the header build run without it.
        AnalyzeConfig.enableEncrypt(false);
        // buildHeaderJson is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method build = AnalyzeRequest.class.getDeclaredMethod("buildHeaderJson", Context.class);
        build.setAccessible(true);
        JSONObject header = (JSONObject) build.invoke(null, ctx);
        assertEquals("store", header.get("channel"));
        assertEquals("Model-X", header.get("custom_device_model"));
        assertEquals("OS-9", header.get("custom_os_version"));
        assertEquals(TestServer.APP_KEY, header.get("appkey"));
        assertFalse(header.has("refused"));
    }

    @Test
    public void f_killProcessStopsRecordingUntilTheNextResume() throws Exception {
        resume();
        // After onKillProcess, events are ignored and onSave writes no file.
        BelneRioAnalyzeAgent.onKillProcess(ctx);
        BelneRioAnalyzeAgent.onEvent("after_kill");
        BelneRioAnalyzeAgent.onSave(ctx);
        assertEquals(0, cacheFiles().length);
        // A fresh resume starts recording again, so only "resumed" is saved.
        resume();
        BelneRioAnalyzeAgent.onEvent("resumed");
        BelneRioAnalyzeAgent.onSave(ctx);
        List<AnalyzeEvent> saved = loadSaved().get(CustomEvent.class.getName());
        assertEquals(1, saved.size());
        assertEquals("resumed", ((CustomEvent) saved.get(0)).id);
    }
}
