/*
 * Exercises BelneRioUpdateAgent against the shared local test server under Robolectric. It covers
 * checks and their statuses, the download type each entry point asks of the download service,
 * downloads with their notification and install, delta patches, and the plain settings. Every
 * agent comes from the agent helper, which makes bindService answer with a given binder and
 * records update results into statuses and download events into events. Those two lists are what
 * the assertions read. call and waitFor run the main looper until a new status or event shows up,
 * so asynchronous work is awaited.
 */
package com.evrebex.myou.update;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.IDownloadInterface;
import com.evrebex.myou.IDownloadListener;
import com.evrebex.myou.R;
import com.evrebex.myou.update.model.Update;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.update.DownloadError;
import io.sigpipe.jbsdiff.Diff;
import server.LocalServer;
import support.TestServer;
import utils.AppInfo;
import utils.Logger;
import utils.PolicyStore;
import utils.ToastUtil;
import y1.SdkVersion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.UpdateFixtures.fetchUpdate;
import static support.UpdateFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class UpdateAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer server = TestServer.get();
    /**
     * Copy-on-write lists, so the test thread can read them while callbacks add to them.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Records each download event as a short line. */
    private class Events implements BelneRioDownloadListener {
        public void onDownloadSuccess(String path, Update update) { events.add("success " + path); }
        public void onDownloadStart(Update update) { events.add("start"); }
        public void onDownloadUpdate(int progress, Update update) { events.add("progress " + progress); }
        public void onDownloadFailed(int code, String message, Update update) { events.add("failed " + code); }
        public void onReadyInstall(Update update) { events.add("ready"); }
        public void onShowUpdateDialog(Update update) { events.add("dialog"); }
        /**
         * Records nothing, so it never appears in events.
         */
        public void basicTypes(int i, long l, boolean b, float f, double d, String s) { }
    }

    @Before
    public void setUp() {
        // Each check sends this key, as checkUrlCarriesTheAppDeviceAndParams asserts;
        // answersMapToStatuses sends a wrong key on purpose.
        BelneRioConfig.setAppKey(TestServer.APP_KEY);
    }

    @After
    public void tearDown() {
        // The Android N path is static and settingsDoWhatTheirNamesSay sets it to /n. Without this
        // reset, getDownloadPath would keep returning /n/ in later tests.
        UpdateSettings.setAndroidNDownloadPath(null);
    }

    /** An agent whose bind is answered with the given binder, as the system would. */
    private BelneRioUpdateAgent agent(IBinder binder) {
        // With the binder registered for DownLoadService, the agent's bindService gets it back
        // once the main looper runs. That is when the agent counts as bound.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownLoadService.class), binder);
        BelneRioUpdateAgent agent = new BelneRioUpdateAgent(app, false);
        // Wifi-only is off so checks go ahead on Robolectric's default connection, which
        // noNetworkOrNoWifiStopsTheCheck shows does not count as wifi.
        agent.setUpdateOnlyWifi(false);
        agent.setUpdateListener(new BelneRioUpdateListener() {
            public void onUpdateReturned(int status, Update update) { statuses.add("returned " + status); }
            public void onUpdateError(int code) { statuses.add("error " + code); }
        });
        agent.setDownloadListener(new Events());
        return agent;
    }

    private BelneRioUpdateAgent agent() {
        // Robolectric creates DownLoadService and hands over the binder its onBind returns, so
        // these agents use the service itself.
        return agent(Robolectric.setupService(DownLoadService.class).onBind(null));
    }

    /**
     * The count is taken before the run, so a status delivered during run itself still ends the
     * wait.
     */
    private void call(Runnable update) throws InterruptedException {
        int before = statuses.size();
        update.run();
        waitFor(() -> statuses.size() > before);
    }

    /**
     * Only GET requests for the package's URL path are counted. This lets a test tell whether a
     * download went to the network or a file already on disk was used.
     */
    private long downloads(Update update) {
        String path = URI.create(update.downloadUrl).getPath();
        return server.received(path).stream().filter(r -> r.method.equals("GET")).count();
    }

    /**
     * Returns an empty string when there are no events yet, so startsWith conditions in waitFor
     * simply keep waiting.
     */
    private String last() {
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test
    public void startsADownloadAskedForBeforeTheServiceIsBound() throws Exception {
        Update update = fetchUpdate();
        long before = downloads(update);
        // The download is asked for before the main looper has delivered the bind. It must still
        // run exactly once: start comes first, there is one more GET, and an ACTION_VIEW activity
        // starts for the install.
        agent().startDownload(update);
        waitFor(() -> last().startsWith("success"));
        assertEquals("start", events.get(0));
        assertEquals(before + 1, downloads(update));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aPackageDamagedBeforeItsCheckIsReportedAsFailed() throws Exception {
        Update update = fetchUpdate();
        File file = new File(UpdateSettings.getDownloadPath(app) + update.fullFileMd5);
        BelneRioUpdateAgent agent = agent();
        shadowOf(Looper.getMainLooper()).idle(); // bound
        agent.startDownload(update, false);
        // Polls up to 1000 times at 10 ms without idling the looper, then overwrites the file with
        // 10 zero bytes. The agent must report LOCAL_FILE_INVALID and delete the file.
        for (int i = 0; i < 1000 && !file.exists(); i++) {
            Thread.sleep(10); // the main looper holds the task's events meanwhile
        }
        Files.write(file.toPath(), new byte[10]);
        waitFor(() -> last().startsWith("failed"));
        assertEquals("failed " + DownloadError.LOCAL_FILE_INVALID.getCode(), last());
        assertFalse(file.exists());
    }

    @Test
    public void checkUrlCarriesTheAppDeviceAndParams() throws Exception {
        // ANDROID_ID and the saved policy id are set so they can be found again as the deviceId
        // and policyId params.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PolicyStore.savePolicyId(app, "policy-9");
        BelneRioUpdateAgent agent = agent();
        agent.addUpdateParam("channel", "beta");
        // A param that is added and then removed must not be sent, so gone is expected to be null.
        // channel is removed in finally whether or not the check returns.
        agent.addUpdateParam("gone", "x");
        agent.removeUpdateParam("gone");
        try {
            call(agent::updateOnlyCheck);
        } finally {
            agent.removeUpdateParam("channel");
        }
        List<LocalServer.Recorded> checks = server.received("/api/v1/update/");
        // The server is shared across tests, so the last recorded check is this one.
        LocalServer.Recorded check = checks.get(checks.size() - 1);
        // versionCode is expected to be 0, the version the test app reports here.
        assertEquals(Arrays.asList(TestServer.APP_KEY, "com.evrebex.myou", "0", "android_app", "device-1",
                "02:00:00:00:00:00", "policy-9", SdkVersion.getVersion(), "beta", null),
                Arrays.asList(check.param("appKey"), check.param("packageName"), check.param("versionCode"),
                        check.param("platform"), check.param("deviceId"), check.param("deviceMac"),
                        check.param("policyId"), check.param("sdkVersion"), check.param("channel"), check.param("gone")));
        assertEquals("[returned 0]", statuses.toString());
        // updateOnlyCheck yields exactly one status, 0, and no download events at all.
        assertEquals("check only: no download", "[]", events.toString());
    }

    @Test
    public void noNetworkOrNoWifiStopsTheCheck() throws Exception {
        BelneRioUpdateAgent agent = agent();
        // Three checks. With wifi-only on, error 2 comes back without any wait. With it off, the
        // check reaches the server and returns 0. With no active network, error 4 follows. Only
        // the middle check goes through call, so the first and last statuses must be added
        // synchronously.
        agent.setUpdateOnlyWifi(true);
        agent.update(); // on mobile data
        agent.setUpdateOnlyWifi(false);
        call(agent::update);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        agent.update();
        assertEquals("[error 2, returned 0, error 4]", statuses.toString());
    }

    @Test
    public void answersMapToStatuses() throws Exception {
        HttpServer odd = LocalServer.create(0);
        // For versionCode 500, odd answers 500. Any other request is left hanging, so the
        // versionCode 1 check sent to odd ends only by its time-out.
        odd.createContext("/", ex -> { // answers 500 for version 500, never answers the rest
            if (ex.getRequestURI().getQuery().contains("versionCode=500")) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        odd.start();
        int closed;
        // Opening and closing a ServerSocket on port 0 yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // A file placed in the download directory beforehand must be gone once the last check runs
        // with clearCacheWhenNoUpdate on.
        File stale = new File(UpdateSettings.getDownloadPath(app), "stale");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        BelneRioUpdateAgent agent = agent();
        try {
            BelneRioConfig.setHostName("127.0.0.1:" + odd.getAddress().getPort());
            agent.update(TestServer.APP_KEY, "p", "1");
            agent.update(TestServer.APP_KEY, "p", "500");
            BelneRioConfig.setHostName("127.0.0.1:" + closed);
            agent.update(TestServer.APP_KEY, "p", "1");
            BelneRioConfig.setHostName(server.host());
            agent.update("wrong-key", "p", "1");
            agent.update(TestServer.APP_KEY, "p", "x");
            // TestServer.VERSION_CODE is the version the server offers, so this check meets an
            // ignored version.
            agent.setIgnoreVersion(TestServer.VERSION_CODE);
            call(() -> agent.update(TestServer.APP_KEY, "p", "1"));
            BelneRioConfig.setClearCacheWhenNoUpdate(true);
            agent.update(TestServer.APP_KEY, "p", "2");
            waitFor(() -> statuses.size() == 7); // the time-out takes 10 s
        } finally {
            // Host and the clear-cache flag are static settings, so they are put back here for the
            // tests that follow.
            BelneRioConfig.setHostName(server.host());
            BelneRioConfig.setClearCacheWhenNoUpdate(false);
            odd.stop(0);
        }
        // Statuses arrive in completion order, which varies, so they are sorted as strings. That
        // is why returned 10 sorts before returned 3.
        List<String> sorted = new ArrayList<>(statuses);
        Collections.sort(sorted);
        assertEquals("[returned 1, returned 10, returned 11, returned 13, returned 14, returned 3, returned 7]",
                sorted.toString());
        assertFalse("cleared when there is no update", stale.exists());
    }

    @Test
    public void modeAndPolicyChooseTheDownloadType() throws Exception {
        List<Integer> types = new CopyOnWriteArrayList<>();
        // This Stub only records the type given to startDownload, so nothing is downloaded and
        // types shows what each entry point asked for.
        BelneRioUpdateAgent agent = agent(new IDownloadInterface.Stub() {
            public void registerCallback(IDownloadListener cb) { }
            public void unregisterCallback(IDownloadListener cb) { }
            public void startDownload(int type, Update update) { types.add(type); }
            public void basicTypes(int i, long l, boolean b, float f, double d, String s) { }
        });
        try {
            call(agent::update);
            call(agent::forceUpdate);
            call(agent::silentUpdate);
            call(agent::updateOnlyDownload);
            // updateOnlyCheck adds no type. The seven calls map to 2, 0, 1, 3, nothing, 0 (server
            // forces the update) and 1 (server asks for a silent download).
            call(agent::updateOnlyCheck);
            server.forceUpdate = true;
            call(agent::update);
            server.forceUpdate = false;
            server.silentDown = true;
            call(agent::update);
        } finally {
            // The server flags are reset here even if a call times out, so later tests get plain
            // answers.
            server.forceUpdate = false;
            server.silentDown = false;
        }
        assertEquals(Arrays.asList(2, 0, 1, 3, 0, 1), types);
    }

    @Test
    public void downloadReachesTheListenerNotificationAndInstaller() throws Exception {
        Update update = fetchUpdate();
        String path = UpdateSettings.getDownloadPath(app) + update.fullFileMd5;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<String> shown = new ArrayList<>();
        BelneRioUpdateAgent agent = agent();
        // Each progress event also renders the download notification, found under
        // R.layout.download_layout, and keeps its progressText. The first entry must read
        // Downloading: 0%.
        agent.setDownloadListener(new Events() {
            @Override
            public void onDownloadUpdate(int progress, Update update) {
                super.onDownloadUpdate(progress, update);
                Notification n = shadowOf(manager).getNotification(R.layout.download_layout);
                shown.add(((TextView) n.contentView.apply(app, new FrameLayout(app))
                        .findViewById(R.id.progressText)).getText().toString());
            }
        });
        long before = downloads(update);
        // updateOnlyDownload asks for type 3, which downloads and reports but starts no install
        // activity.
        call(agent::updateOnlyDownload);
        waitFor(() -> last().startsWith("success"));
        assertEquals("start", events.get(0));
        assertEquals("progress 100", events.get(events.size() - 2));
        assertEquals("success " + path, last());
        assertEquals("Downloading: 0%", shown.get(0));
        assertNull("type 3 only reports", shadowOf(app).getNextStartedActivity());

        // With the package now on disk, silentUpdate yields only the dialog event. forceUpdate
        // reports success straight away and installs, and still only one GET has been made since
        // the count was taken.
        events.clear();
        call(agent::silentUpdate);
        assertEquals("[dialog]", events.toString());
        events.clear();
        call(agent::forceUpdate);
        assertEquals("[success " + path + "]", events.toString());
        assertEquals(Uri.fromFile(new File(path)), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("the package already there is used", before + 1, downloads(update));
    }

    /** Serves newer as the next version with a patch from base to it; the last event of the forced update. */
    private String forceDelta(byte[] base, byte[] newer) throws Exception {
        File pkg = File.createTempFile("newer", ".apk");
        File patch = File.createTempFile("newer", ".patch");
        Files.write(pkg.toPath(), newer);
        try (java.io.OutputStream out = Files.newOutputStream(patch.toPath())) {
            Diff.diff(base, newer, out);
        }
        server.setPackage(pkg, TestServer.VERSION_CODE + 1);
        server.setPatch(patch);
        try {
            BelneRioUpdateAgent agent = agent();
            call(agent::forceUpdate);
            // Both outcomes end the wait because the callers assert which one happened.
            waitFor(() -> last().startsWith("success") || last().startsWith("failed"));
        } finally {
            // Restores the 64 KiB package from seed 7 at VERSION_CODE, the same one TestServer
            // starts with.
            server.setPackage(TestServer.packageFile(64 * 1024, 7), TestServer.VERSION_CODE);
        }
        return last();
    }

    @Test
    public void deltaUpdatePatchesTheInstalledApk() throws Exception {
        byte[] old = Files.readAllBytes(AppInfo.getApkFile(app).toPath());
        // newer is the installed APK with one bit flipped at byte 10 and 100 zero bytes appended.
        byte[] newer = Arrays.copyOf(old, old.length + 100);
        newer[10] ^= 1;
        assertTrue(forceDelta(old, newer).startsWith("success"));
        // Passing requires a request under /download/patch/ and an installed file equal to newer
        // byte for byte, so the patch was applied to the installed APK.
        assertTrue(server.received().stream().anyMatch(r -> r.path.startsWith("/download/patch/")));
        File installed = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
        assertArrayEquals(newer, Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void aDeltaMadeForAnotherPackageIsReportedAsFailed() throws Exception {
        byte[] old = Files.readAllBytes(AppInfo.getApkFile(app).toPath());
        // The patch is built from a copy with byte 20 flipped. Applied to the real installed APK,
        // it changes byte 20 of the output away from the target, and the result must be
        // LOCAL_FILE_INVALID.
        byte[] other = old.clone();
        other[20] ^= 1;
        assertEquals("failed " + DownloadError.LOCAL_FILE_INVALID.getCode(),
                forceDelta(other, Arrays.copyOf(old, old.length + 100)));
    }

    @Test
    public void settingsDoWhatTheirNamesSay() throws Exception {
        BelneRioUpdateAgent agent = agent();
        File dir = new File(app.getFilesDir(), "packages");
        agent.setDownloadPath(dir.getPath());
        // The directory is stored with a trailing separator added.
        assertEquals(dir.getPath() + File.separator, UpdateSettings.getDownloadPath(app));
        assertTrue(dir.mkdirs());
        Update update = fetchUpdate();
        File pkg = new File(dir, "pkg");
        // Only pkg holds the 64 KiB seed-7 bytes the server offers; other holds 10 zero bytes.
        // getUpdateDownloaded must therefore pick by content, since neither name is fullFileMd5.
        Files.write(new File(dir, "other").toPath(), new byte[10]);
        Files.copy(TestServer.packageFile(64 * 1024, 7).toPath(), pkg.toPath());
        assertEquals(pkg, agent.getUpdateDownloaded(update));
        agent.startInstall(pkg);
        assertEquals(Uri.fromFile(pkg), shadowOf(app).getNextStartedActivity().getData());
        agent.clearCache();
        assertEquals(0, dir.list().length);

        // An ignore version of 0 reads back as -1, while 3 reads back unchanged.
        agent.setIgnoreVersion(0);
        assertEquals(-1, agent.getIgnoreVersion());
        agent.setIgnoreVersion(3);
        assertEquals(3, agent.getIgnoreVersion());
        // Once set, this static path replaces the directory set above, again with a separator
        // appended.
        BelneRioUpdateAgent.setAndroidNDownloadPath("/n");
        assertEquals("/n/", UpdateSettings.getDownloadPath(app));
        agent.setLog(true);
        assertTrue(Logger.isEnabled());
        agent.setLog(false);
        // With toasts off, ToastUtil.show posts nothing. The count is checked after toasts are
        // turned back on.
        agent.setToast(false);
        ToastUtil.show(app, "hidden");
        agent.setToast(true);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
