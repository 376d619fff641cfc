/*
 * Tests BelneRioMonitor's posts to the monitor endpoint of the local test server. A list or a
 * single HTTP or WebSocket entity is sent through Volley, and the recorded request's JSON body is
 * checked. Null and empty input must only log, and entities with an empty address must be refused.
 * Answers are delivered on the main looper, so settle idles it until the shared request queue is
 * empty. It runs after every test, and once inside the list test before checking that a successful
 * post cleared the list.
 */
package com.evrebex.myou.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.monitor.model.BasicMonitorEntity;
import com.evrebex.myou.monitor.model.HttpMonitorEntity;
import com.evrebex.myou.monitor.model.WebSocketMonitorEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.LocalServer;
import support.TestServer;
import volley.SharedRequestQueue;

@RunWith(RobolectricTestRunner.class)
public class BelneRioMonitorTest {
    /**
     * Path the monitor posts are recorded under; counts taken before each send skip posts left by
     * earlier tests.
     */
    private static final String PATH = "/api/v1/monitor";
    private Context ctx;
    private LocalServer server;

    @Before
    public void setUp() {
        server = TestServer.get(); // before MonitorUploader loads and builds its URL
        ctx = RuntimeEnvironment.getApplication();
        // This key is expected back as "appkey" in the posted body.
        BelneRioConfig.setMonitorAppKey("monitor-key");
        BelneRioConfig.setLog(true);
    }

    /**
     * Volley delivers answers on the main looper, and a request to the same URL waits in the queue
     * until the one before it is delivered; each test leaves no request in flight.
     */
    @After
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idling the main looper delivers answers and lets queued requests go; the 5 second
        // deadline stops the loop if they never finish.
        while (SharedRequestQueue.getInstance().pendingCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, SharedRequestQueue.getInstance().pendingCount());
    }

    @Test
    public void listIsPostedAndClearedOnSuccess() throws Exception {
        int before = server.received(PATH).size();
        ArrayList<BasicMonitorEntity> list = new ArrayList<>(Arrays.asList(
                new HttpMonitorEntity("http://api.test/a", 500, "down", 120, "post"),
                new WebSocketMonitorEntity("ws://api.test/s", 101, "", 8)));
        BelneRioMonitor.send(ctx, list);
        List<LocalServer.Recorded> got = server.await(PATH, before + 1, 5000);
        // Both entities travel in a single post's monitor_list.
        assertEquals(2, new JSONObject(got.get(before).body).getJSONArray("monitor_list").length());
        // The list is only cleared once the success answer has been delivered on the main looper.
        settle();
        assertTrue(list.isEmpty());
    }

    @Test
    public void entityPostAsTheServerRecordsIt() throws Exception {
        int before = server.received(PATH).size();
        // The single-entity overload posts a one-element monitor_list.
        BelneRioMonitor.send(ctx, new HttpMonitorEntity("http://api.test/a", 404, "not found", 35, "get"));
        LocalServer.Recorded post = server.await(PATH, before + 1, 5000).get(before);
        assertEquals("POST", post.method);
        assertEquals("application/json; charset=UTF-8", post.header("Content-Type"));
        JSONObject body = new JSONObject(post.body);
        assertEquals("monitor-key", body.getString("appkey"));
        assertEquals("android_app", body.getString("platform"));
        JSONObject entry = body.getJSONArray("monitor_list").getJSONObject(0);
        assertEquals("http", entry.getString("monitor_type"));
        assertEquals("http://api.test/a", entry.getString("service_address"));
        assertEquals(404, entry.getInt("status_code"));
        assertEquals("not found", entry.getString("error_message"));
        assertEquals(35, entry.getInt("time_cost"));
        // The method is given as "get" and posted as "GET".
        assertEquals("GET", entry.getString("http_method"));
        // date_time has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(entry.getString("date_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void nullOrEmptyOnlyLogsAndEmptyAddressIsRefused() {
        BelneRioMonitor.send(ctx, (BasicMonitorEntity) null);
        BelneRioMonitor.send(ctx, new ArrayList<BasicMonitorEntity>());
        // One log line for the null entity and one for the empty list, and nothing else logged
        // under the tag.
        assertEquals(2, ShadowLog.getLogsForTag("BelneRio").size());
        // Both entity types throw IllegalArgumentException on an empty address.
        assertThrows(IllegalArgumentException.class, () -> new WebSocketMonitorEntity("", 200, "", 1));
        assertThrows(IllegalArgumentException.class, () -> new HttpMonitorEntity("", 200, "", 1, "get"));
    }
}
