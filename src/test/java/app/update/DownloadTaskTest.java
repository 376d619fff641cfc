/*
 * Robolectric tests that run UpdateDownloader against the local test server and record, in order,
 * the listener's start, success and error events. The first test resumes from a partial temp file
 * and checks the Range request. The second downloads with ETags switched off. The third feeds a
 * wrong md5, then a wrong size, and checks that each is refused and reported to the error
 * endpoint. Every test in this class shares the events list, which keeps growing across downloads
 * within one test, so several downloads in a test can be checked against a single expected
 * sequence.
 */
package app.update;

import android.app.Application;

import com.evrebex.myou.update.model.Update;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import downloader.UpdateDownloader;
import server.LocalServer;
import support.TestServer;
import utils.Md5Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.UpdateFixtures.fetchUpdate;
import static support.UpdateFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer server = TestServer.get();
    private final File dest = new File(app.getCacheDir(), "package");
    /**
     * Listener callbacks append to this list while waitFor polls it from the test thread, so it
     * uses a list that tolerates concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void download(Update update) throws InterruptedException {
        // The size before the call lets the wait below end only on events from this download, not
        // ones left by an earlier call in the same test.
        int before = events.size();
        UpdateDownloader.getInstance(app).download(app, update, dest, new DownloadListener() {
            public void onStart() { events.add("start"); }
            // Progress is not recorded, so the list holds only start and terminal outcomes.
            public void onProgress(long currentBytes, long totalBytes) { }
            public void onSuccess(File file) { events.add("success"); }
            // Errors are stored by enum name, so a whole run compares as a string such as "[start,
            // CDN_FILE_ERROR]".
            public void onError(DownloadError error, String message) { events.add(error.name()); }
        });
        // Waits until a new event arrives and the last one is not "start", that is, a success or
        // an error has been reported.
        waitFor(() -> events.size() > before && !events.get(events.size() - 1).equals("start"));
    }

    @Test
    public void continuesAPartialDownload() throws Exception {
        Update update = fetchUpdate();
        // The first 1000 of these 64 KiB become the partial file, so they must match what the
        // server sends for the rest to join correctly.
        byte[] bytes = Files.readAllBytes(TestServer.packageFile(64 * 1024, 7).toPath());
        // what an interrupted run leaves: the first bytes and the package's ETag
        Files.write(new File(dest + "." + update.fileMd5 + ".ota.tmp").toPath(), Arrays.copyOf(bytes, 1000));
        // The stored ETag is the md5 in quotes, and the downloader compares it to decide that the
        // partial file can be continued.
        app.getSharedPreferences("etag", 0).edit().putString("ETag", "\"" + update.fileMd5 + "\"").commit();
        download(update);
        assertEquals("[start, success]", events.toString());
        List<LocalServer.Recorded> gets = server.received(URI.create(update.downloadUrl).getPath());
        // With 1000 bytes already on disk, the last GET to the package path must ask for the
        // remainder, "bytes=1000-".
        assertEquals("bytes=1000-", gets.get(gets.size() - 1).header("Range"));
        // The md5 only matches if the kept 1000 bytes and the ranged response were joined into the
        // whole package.
        assertTrue(Md5Utils.verify(update.fileMd5, dest));
        assertFalse("others may not write the folder",
                Files.getPosixFilePermissions(app.getCacheDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void downloadsFromAServerThatSendsNoETag() throws Exception {
        // eTag is shared state on the server used by every test, so the finally block restores it
        // even if the download throws.
        server.eTag = false;
        try {
            download(fetchUpdate());
        } finally {
            server.eTag = true;
        }
        assertEquals("[start, success]", events.toString());
    }

    @Test
    public void refusesAndReportsAWrongMd5OrSize() throws Exception {
        Update update = fetchUpdate();
        int reports = server.received("/api/v1/update/error").size();
        String md5 = update.fileMd5;
        // A well-formed but wrong md5 is expected to end as LOCAL_FILE_INVALID.
        update.fileMd5 = "0123456789abcdef0123456789abcdef";
        download(update);
        update.fileMd5 = md5;
        // The md5 is correct again and the size is one byte too large, which is expected to end as
        // CDN_FILE_ERROR with no second "start".
        update.fileSize++;
        download(update);
        assertEquals("[start, LOCAL_FILE_INVALID, CDN_FILE_ERROR]", events.toString());
        // Neither refused download may leave a file at the destination.
        assertFalse(dest.exists());
        // Two error posts must arrive after the count taken at the start, in the same order as the
        // two downloads.
        List<LocalServer.Recorded> posts = server.await("/api/v1/update/error", reports + 2, 5000);
        assertEquals(DownloadError.LOCAL_FILE_INVALID.getCode(), new JSONObject(posts.get(reports).body).getInt("code"));
        assertEquals(DownloadError.CDN_FILE_ERROR.getCode(), new JSONObject(posts.get(reports + 1).body).getInt("code"));
    }
}
