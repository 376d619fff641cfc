/*
 * Runs the SDK end to end against a LocalServer over HTTPS, first through the plugin's method and
 * event channels and then through the analytics agents and the monitor. The server has to be
 * started and its host and report URL set before the plugin or agents are touched, because
 * BelneRioConfig notes that URLs are built from the host when classes first load. The update flow
 * is driven by the event sinks: a dialog event triggers startDownload, and a download-success
 * event sets the shared downloaded flag. The test polls that flag while idling the main looper,
 * and at the end it prints every POST the server recorded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import analyze.AgentConfig;
import analyze.AnalyzeAgent;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import belnerio.flutter.BelneRioPlugin;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.analyze.BelneRioAnalyzeAgent;
import com.evrebex.myou.monitor.BelneRioMonitor;
import com.evrebex.myou.monitor.model.HttpMonitorEntity;
import com.evrebex.myou.update.DownLoadService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

/**
 * The README's example. Robolectric is the Android host and does the host's part only: it hands the
 * bound download service to the agent, as Android would. The local server stands in for the SDK's
 * servers. The SDK is used first as a Flutter app uses it, through the plugin's channels, then as an
 * Android app uses its analytics agents and monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The same key goes to the server, to the init call and to BelneRioConfig.setAppKey, so every
     * part of the run uses one app key.
     */
    private static final String APP_KEY = "example-app-key";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Written by the event sink and read by the polling loop in run(), so it is volatile.
     */
    private volatile boolean downloaded;

    @Test
    public void run() throws Exception {
        // The generator is seeded with 1, so the 262144 bytes of the package are identical on
        // every run.
        byte[] bytes = new byte[256 * 1024];
        new Random(1).nextBytes(bytes);
        File apk = File.createTempFile("example-v2", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), bytes);
        LocalServer server = new LocalServer(apk, 2, APP_KEY).start(0);
        LocalServer.trust(); // the server's certificate is self-signed
        // This must happen before the plugin and agents are first used, because their URLs are
        // built from the host at load time.
        BelneRioConfig.setHostName(server.host());
        // The retry loop below checks this same /report path.
        AgentConfig.setReportUrl(server.url("/report"));
        System.out.println("server at " + server.host());

        // Robolectric hands this service's onBind binder to any bindService call for
        // DownLoadService, so the plugin gets the service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownLoadService.class),
                Robolectric.setupService(DownLoadService.class).onBind(null));
        new BelneRioPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        // Sinks are registered before init and update are called, so no update or download event
        // is missed.
        messenger.listen("event/com.evrebex.myou/update", null, print("update event"));
        messenger.listen("event/com.evrebex.myou/download", null, print("download event"));
        Map<String, Object> init = new HashMap<>();
        init.put("appKey", APP_KEY);
        init.put("monitorAppKey", "example-monitor-key");
        call("init", init);
        call("setUpdateListener", null);
        call("setDownloadListener", null);
        call("setUpdateOnlyWifi", false);
        call("update", null);
        // Waits at most 60 seconds. Idling the main looper runs the tasks posted to it, and that
        // is where download events arrive. If the time runs out, the run continues anyway.
        for (long end = System.currentTimeMillis() + 60000; !downloaded && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // This key is read by BelneRioConfig.getAppKey on the analytics path.
        BelneRioConfig.setAppKey(APP_KEY);
        BelneRioAnalyzeAgent.onResume(app);
        BelneRioAnalyzeAgent.onEvent("example_click", "button");
        BelneRioAnalyzeAgent.onPause(app);
        BelneRioMonitor.send(app, new HttpMonitorEntity(server.url("/api/v1/update/"), 200, "", 35, "GET"));

        AnalyzeAgent.init(app);
        AnalyzeAgent.reportEvent("example_event", Collections.<String, Object>singletonMap("screen", "home"));
        // The event reaches the cache on the dispatcher's thread; report until it has gone out.
        for (int i = 0; i < 100 && server.received("/report").isEmpty(); i++) {
            // Runs at most 100 rounds, each waiting on /report with a limit of 50.
            AnalyzeAgent.startSession();
            server.await("/report", 1, 50);
        }
        server.await("/api/v1/monitor", 1, 5000);
        // Runs any main-thread tasks that are still queued before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only POST bodies are printed; other requests are skipped.
        for (LocalServer.Recorded r : server.received()) {
            if (r.method.equals("POST")) {
                System.out.println("server received " + r.method + " " + r.path + " " + r.body);
            }
        }
        server.stop();
    }

    /**
     * Every call goes to the one update method channel, and the result or notImplemented is
     * printed under the method's name.
     */
    private void call(String method, Object arguments) {
        messenger.invokeMethod("method/com.evrebex.myou/update", method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println(method + " answered " + result);
            }

            public void notImplemented() {
                System.out.println(method + " is not implemented");
            }
        });
    }

    private EventChannel.EventSink print(String channel) {
        return new EventChannel.EventSink() {
            public void success(Object event) {
                System.out.println(channel + ": " + event);
                // For events that are not maps, method is null, so they are only printed.
                Object method = event instanceof Map ? ((Map<?, ?>) event).get("method") : null;
                if ("onShowUpdateDialog".equals(method)) {
                    // The user accepts the update the dialog offers.
                    call("startDownload", ((Map<?, ?>) event).get("update"));
                } else if ("onDownloadSuccess".equals(method)) {
                    downloaded = true;
                }
            }

            public void error(String code, String message, Object details) {
                System.out.println(channel + " error " + code + ": " + message);
            }

            public void endOfStream() {
                System.out.println(channel + " ended");
            }
        };
    }
}
