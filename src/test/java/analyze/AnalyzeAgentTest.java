/*
 * Robolectric tests drive AnalyzeAgent against a local server that records posts to /report, then
 * check what lands in the friday_cache and friday_crash folders and what gets posted. Writing and
 * reporting happen on other threads, so helpers poll the disk, wait on the server, or drain the
 * IoWorker queue. The seen counter holds the number of posts that existed before each test, so
 * assertions look only at newer ones.
 */
package analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.session.SdkCore;
import app.session.SessionReporter;
import com.evrebex.myou.IoWorker;
import crash.CrashHandler;
import tracker.CommonParams;
import tracker.EventCache;
import utils.FileUtils;
import utils.SessionStore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;
import server.LocalServer.Recorded;
import support.TestServer;

/**
 * AnalyzeAgent's state is static and the sandbox is reused, so every test of it lives here: the
 * first setUp configures and inits once (the report that follows is kept for the init test), and
 * each test starts from empty cache and crash folders.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeAgentTest {
    /**
     * Throwables that reach the handler installed before init, used to show that crashes are
     * passed on.
     */
    private static final List<Throwable> earlierHandler = new CopyOnWriteArrayList<>();
    /**
     * The handler in place before any test; it is put back after the class.
     */
    private static Thread.UncaughtExceptionHandler original;
    private static LocalServer server;
    /**
     * The first post after init, kept because later tests add more posts.
     */
    private static Recorded initReport;
    /**
     * Number of /report posts when the current test started.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        // The server is static, so a null server marks the first test, and setup runs only once.
        if (server == null) {
            server = TestServer.get();
            AgentConfig.setReportUrl(server.url("/report"));
            AgentConfig.setSessionTimeout(10 * 60 * 1000);
            AgentConfig.setCrashEnabled(true);
            AgentConfig.setPerformanceEnabled(true);
            // Read back later as $cp.extra_level in a posted body.
            AgentConfig.putExtra("extra_level", 3);
            original = Thread.getDefaultUncaughtExceptionHandler();
            // Installed before init so that it becomes the handler crashes are passed on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlierHandler.add(e));
            AnalyzeAgent.reportCrash("before init"); // only logs: a stored crash would go out first
            AnalyzeAgent.init(RuntimeEnvironment.getApplication());
            // The performance event crosses the dispatcher thread: report until it has gone out.
            for (int i = 0; i < 100 && server.received("/report").isEmpty(); i++) {
                // Each try waits up to 50 ms for a post, for up to 100 tries.
                AnalyzeAgent.startSession();
                server.await("/report", 1, 50);
            }
            initReport = server.received("/report").get(0);
            // Lets the worker finish that round before the first test empties the folders.
            drain();
        }
        // One test turns offline mode on, so it is reset here for the others to post.
        AgentConfig.setOfflineMode(false);
        // deleteDir empties the folders but keeps them, so the agent can keep writing into them.
        FileUtils.deleteDir(dir("friday_cache"));
        FileUtils.deleteDir(dir("friday_crash"));
        seen = server.received("/report").size();
    }

    @AfterClass
    public static void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static File dir(String name) {
        return new File(SdkCore.getContext().getFilesDir(), name);
    }

    /** The entries of each file in the folder, oldest name first, once entries are on disk. */
    private static List<List<String>> onDisk(String name, int entries) throws InterruptedException {
        // Polls every 20 ms up to 250 times, about 5 s, then returns whatever is there so the
        // assertion reports the failure. With entries 0 it returns on the first pass.
        for (int i = 0; ; i++) {
            File[] files = dir(name).listFiles();
            // Sorting by path puts the files in name order.
            Arrays.sort(files);
            List<List<String>> lines = new ArrayList<>();
            int total = 0;
            for (File f : files) {
                lines.add(EventCache.readLines(f));
                total += lines.get(lines.size() - 1).size();
            }
            if (total >= entries || i == 250) return lines;
            Thread.sleep(20);
        }
    }

    private static void events(int count, int size) {
        for (int i = 0; i < count; i++) {
            // Each event carries one param of size copies of "x", so size controls its length on
            // disk.
            AnalyzeAgent.reportEvent("e" + i, Collections.<String, Object>singletonMap("v", "x".repeat(size)));
        }
    }

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind the work already posted, so it runs only after that work.
        IoWorker.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private List<Recorded> posts(int count) throws InterruptedException {
        // Waits up to 5 s for seen + count posts; the equality check also catches extra posts.
        List<Recorded> all = server.await("/report", seen + count, 5000);
        assertEquals(seen + count, all.size());
        return all.subList(seen, all.size());
    }

    private void assertNothingPosted() throws InterruptedException {
        // Draining first lets any pending round finish, so a late post would still be counted.
        drain();
        assertEquals(seen, server.received("/report").size());
    }

    private static JSONArray sp(Recorded post) throws Exception {
        // $sp holds the posted events.
        return new JSONObject(post.body).getJSONArray("$sp");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // Gives access to private and static fields; pass null as owner for a static field.
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Queues a mark behind what the reporter's dispatcher holds; reports until the mark is out. */
    private List<String> reportThrough(SessionReporter reporter) throws Exception {
        // The mark goes behind what the dispatcher holds, so once the mark is posted, the earlier
        // events have gone out too.
        reporter.trackEvent("mark", null);
        List<String> events = new ArrayList<>();
        for (int i = 0; i < 100 && !events.toString().contains("\"id\":\"mark\""); i++) {
            reporter.flush();
            drain();
            // Rebuilt each round from all posts since seen, so no event is counted twice.
            events.clear();
            List<Recorded> all = server.received("/report");
            for (Recorded post : all.subList(seen, all.size())) {
                for (int j = 0; j < sp(post).length(); j++) events.add(sp(post).getString(j));
            }
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void initStartsSessionHooksAndPerformanceEvent() throws Exception {
        String sessionId = SessionStore.getInstance().getSessionId();
        // The stored session id is 32 characters long.
        assertEquals(32, sessionId.length());
        // A second init keeps the same session id.
        AnalyzeAgent.init(RuntimeEnvironment.getApplication());
        assertEquals(sessionId, SessionStore.getInstance().getSessionId());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Object agent = field(AnalyzeAgent.class, null, "agent");
        ScheduledFuture<?> periodic = (ScheduledFuture<?>) field(SessionReporter.class, agent, "reportTask");
        // The periodic report is scheduled more than 30 s away.
        assertTrue(periodic.getDelay(TimeUnit.MILLISECONDS) > 30 * 1000);
        // The init report holds only the performance event.
        assertEquals(1, sp(initReport).length());
        JSONObject perf = sp(initReport).getJSONObject(0);
        assertEquals("performance", perf.getString("id"));
        assertTrue(perf.getJSONObject("params").getInt("threads") > 0);
        assertTrue(perf.getJSONObject("params").getLong("used_memory") > 0);
    }

    @Test
    public void everyFifthEventWritesTheBatchAndFilesRollOverAt10KB() throws Exception {
        // The fifth event writes all five to one file. Each entry of about 1,500 characters grows
        // by a third in Base64, so five of them fill the first file.
        events(5, 1500);
        assertEquals(5, onDisk("friday_cache", 5).get(0).size());
        // These five small events are expected in a second file, because the first one is already
        // full.
        events(5, 1);
        List<List<String>> files = onDisk("friday_cache", 10);
        assertEquals(2, files.size());
        assertEquals(5, files.get(1).size());
        // events() starts its names at e0 again, so the last entry of the second batch is e4.
        assertEquals("e4", new JSONObject(files.get(1).get(4)).getString("id"));
        String raw = new String(Files.readAllBytes(dir("friday_cache").listFiles()[0].toPath()));
        // The raw file is Base64 entries, each ending in a comma, so the plain key "params" never
        // appears in it.
        assertTrue(raw.endsWith(",") && !raw.contains("params"));
    }

    @Test
    public void errorsAndCrashesGoAtOnceIntoCrashFiles() throws Exception {
        // The tag and text are expected to be written as an error entry straight into the crash
        // folder.
        AnalyzeAgent.trackEvent("tag", "text");
        // With 0 entries the first poll returns at once, so the crash file must already exist when
        // trackEvent returns.
        List<List<String>> crashes = onDisk("friday_crash", 0);
        JSONObject error = new JSONObject(crashes.get(0).get(0));
        assertEquals("tag", error.getString("error"));
        assertEquals("text", error.getString("details"));
        AnalyzeAgent.reportCrash("stack");
        assertTrue(onDisk("friday_crash", 0).toString().contains("\"details\":\"stack\""));
        // Nothing went into the regular cache.
        assertEquals(0, dir("friday_cache").listFiles().length);
    }

    @Test
    public void startSessionPostsTheCacheAndDeletesIt() throws Exception {
        events(5, 1);
        onDisk("friday_cache", 5);
        AnalyzeAgent.startSession();
        Recorded post = posts(1).get(0);
        assertEquals(5, sp(post).length());
        assertEquals("e0", sp(post).getJSONObject(0).getString("id"));
        assertEquals(3, new JSONObject(post.body).getJSONObject("$cp").getInt("extra_level"));
        assertEquals("sessionId=1", post.header("Cookie"));
        drain();
        // After the round, the posted cache file has been deleted.
        assertEquals(0, dir("friday_cache").listFiles().length);
    }

    @Test
    public void offlineModePostsNothing() throws Exception {
        AgentConfig.setOfflineMode(true);
        AnalyzeAgent.reportCrash("offline");
        AnalyzeAgent.startSession();
        assertNothingPosted();
    }

    @Test
    public void aFullCacheReportsByItself() throws Exception {
        // Five 11 KB events go past the cache limit, and a post follows without any session call.
        events(5, 11 * 1024);
        assertTrue(sp(posts(1).get(0)).getJSONObject(0).getString("id").startsWith("e"));
    }

    @Test
    public void endedSessionIsQueuedAsDurationAtTheNextStart() throws Exception {
        AnalyzeAgent.endSession();
        SessionStore store = SessionStore.getInstance();
        // The expected duration is the stored end time minus the stored start time.
        long length = store.getEndTime() - store.getStartTime();
        String event = new JSONObject().put("name", "app_duration").put("sessionId", store.getSessionId())
                .put("duration", length).toString();
        assertTrue(reportThrough(startedReporter()).contains(event));
    }

    /** What init does in a new process: the stored session is the previous run's. */
    private static SessionReporter startedReporter() {
        // A new reporter treats the stored session as the previous run's, as it would in a new
        // process.
        SessionReporter reporter = new SessionReporter();
        reporter.start();
        return reporter;
    }

    @Test
    public void uncaughtExceptionIsStoredReportedAndHandedOn() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom-6");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // The thread dies with boom. By the time join returns, the crash has gone through the
        // agent's handler and on to the earlier one.
        thread.join();
        assertTrue(earlierHandler.contains(boom));
        AnalyzeAgent.startSession();
        // The stored crash goes out with error JavaCrash and the stack trace as details.
        JSONObject crash = sp(posts(1).get(0)).getJSONObject(0);
        assertEquals("JavaCrash", crash.getString("error"));
        assertTrue(crash.getString("details").contains("IllegalStateException: boom-6"));
    }

    @Test
    public void crashFilesGoOutBeforeCacheFiles() throws Exception {
        events(5, 1);
        onDisk("friday_cache", 5);
        AnalyzeAgent.reportCrash("first");
        // Each startSession posts one file: the crash file first, then the cache file.
        AnalyzeAgent.startSession();
        AnalyzeAgent.startSession();
        List<Recorded> posts = posts(2);
        assertEquals("first", sp(posts.get(0)).getJSONObject(0).getString("details"));
        assertEquals(5, sp(posts.get(1)).length());
    }

    @Test
    public void emptyFileIsDeletedWithoutPostAndNoCrashFileFallsToCache() throws Exception {
        events(5, 1);
        onDisk("friday_cache", 5);
        // An empty crash file placed next to the cache.
        File empty = new File(dir("friday_crash"), "crash-1");
        assertTrue(empty.createNewFile());
        AnalyzeAgent.startSession();
        // The empty crash file is deleted without a post, and the cache waits for the next round.
        assertNothingPosted();
        assertFalse(empty.exists());
        AnalyzeAgent.startSession();
        assertEquals(5, sp(posts(1).get(0)).length());
    }

    @Test
    public void onlyAPausedSessionYieldsADuration() throws Exception {
        AnalyzeAgent.endSession();
        long end = SessionStore.getInstance().getEndTime();
        Thread.sleep(5);
        // A second endSession with no resume in between keeps the first end time.
        AnalyzeAgent.endSession();
        assertEquals(end, SessionStore.getInstance().getEndTime());
        AnalyzeAgent.startSession(); // a resume: the next pause moves the end again
        AnalyzeAgent.endSession();
        assertTrue(SessionStore.getInstance().getEndTime() > end);
        // This reporter uses up the paused session and leaves behind a new one that is never
        // ended.
        startedReporter();
        // The second reporter must post no duration for this never-ended session.
        String neverPaused = SessionStore.getInstance().getSessionId();
        List<String> events = reportThrough(startedReporter());
        assertTrue(events.toString().contains("mark"));
        assertFalse(events.toString().contains(neverPaused));
    }

    @Test
    public void timezoneSignInTheBody() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String[] offset : new String[][] {{"GMT+08:00", "+8"}, {"GMT-05:00", "-5"}}) {
                ((Map<?, ?>) field(CommonParams.class, null, "deviceCache")).clear();
                TimeZone.setDefault(TimeZone.getTimeZone(offset[0]));
                JSONObject cp = CommonParams.buildBody(Collections.<String>emptyList()).getJSONObject("$cp");
                // The timezone is a signed hour string: +8 for GMT+08:00 and -5 for GMT-05:00.
                assertEquals(offset[1], cp.getString("timezone"));
            }
        } finally {
            // Restores the default zone and clears cached values so later tests see the real zone.
            TimeZone.setDefault(zone);
            ((Map<?, ?>) field(CommonParams.class, null, "deviceCache")).clear();
        }
    }

    @Test
    public void customDataOverridesAFixedHeader() throws Exception {
        // A custom-data entry with the header's name is expected to replace the value the agent
        // sets.
        AgentConfig.getCustomData().put("X-Friday-Ver", "custom");
        try {
            AnalyzeAgent.reportCrash("header");
            AnalyzeAgent.startSession();
            assertEquals("custom", posts(1).get(0).header("X-Friday-Ver"));
        } finally {
            AgentConfig.getCustomData().remove("X-Friday-Ver");
        }
    }
}
