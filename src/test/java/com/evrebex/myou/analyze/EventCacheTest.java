/*
 * Round-trip tests for EventCache. Events added under a session id and start time are written by
 * saveToFile and read back by loadFromFile into a map keyed by event class name, plus the session
 * id and start time. Each test builds its own cache on a temporary folder. The tests also cover a
 * file cut short, a null text field, and a folder that does not exist.
 */
package com.evrebex.myou.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import event.AnalyzeEvent;
import event.CustomEvent;
import event.PageEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedEventsLoadBackAndATruncatedFileIsDeleted() throws Exception {
        File dir = folder.newFolder();
        EventCache cache = new EventCache(dir);
        HashMap<String, String> params = new HashMap<>();
        params.put("item", "7");
        PageEvent page = new PageEvent("Main", "2024-05-06 07:08:09");
        CustomEvent custom = new CustomEvent("2024-05-06 07:08:10", "buy", params, "sid");
        // Each addEvent carries the session id and session start time that saveToFile writes along
        // with the batch.
        cache.addEvent(page, "sid", "2024-05-06 07:00:00");
        cache.addEvent(custom, "sid", "2024-05-06 07:00:00");
        cache.saveToFile("sid", "2024-05-06 07:00:00");
        // saveToFile empties the in-memory cache once it has written.
        assertTrue(cache.getCache().isEmpty());
        // The folder is new, so the only file in it is the one just saved.
        File file = dir.listFiles()[0];

        Map<String, List<AnalyzeEvent>> events = new HashMap<>();
        StringBuilder id = new StringBuilder(), time = new StringBuilder();
        cache.loadFromFile(file, events, id, time);
        assertEquals("sid", id.toString());
        assertEquals("2024-05-06 07:00:00", time.toString());
        // Compared through toJson, since loading builds new event objects.
        assertEquals(page.toJson(), events.get(PageEvent.class.getName()).get(0).toJson());
        assertEquals(custom.toJson(), events.get(CustomEvent.class.getName()).get(0).toJson());

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Dropping the last 3 bytes makes the file unreadable, and loadFromFile is expected to
        // delete it rather than keep it.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 3));
        cache.loadFromFile(file, new HashMap<>(), new StringBuilder(), new StringBuilder());
        assertFalse(file.exists());
    }

    @Test
    public void aNullTextFieldIsSavedAsEmptyAndTheFileEnds() throws Exception {
        File dir = folder.newFolder();
        EventCache cache = new EventCache(dir);
        cache.addEvent(new PageEvent(null, "2024-05-06 07:08:09"), "sid", "2024-05-06 07:00:00");
        cache.saveToFile("sid", "2024-05-06 07:00:00");
        Map<String, List<AnalyzeEvent>> events = new HashMap<>();
        cache.loadFromFile(dir.listFiles()[0], events, new StringBuilder(), new StringBuilder());
        // A null page name comes back as "", and loading reaches the end of the file without
        // error.
        assertEquals("", ((PageEvent) events.get(PageEvent.class.getName()).get(0)).name);
    }

    @Test
    public void aMissingFolderDropsTheBatch() {
        // The folder is never created, so the write cannot succeed.
        EventCache cache = new EventCache(new File(folder.getRoot(), "missing"));
        cache.addEvent(new PageEvent("Main", "2024-05-06 07:08:09"), "sid", "2024-05-06 07:00:00");
        cache.saveToFile("sid", "2024-05-06 07:00:00");
        // Even when the write fails, the batch is dropped from memory rather than kept for a
        // retry.
        assertTrue(cache.getCache().isEmpty());
    }
}
