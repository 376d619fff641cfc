/*
 * Drives BelneRioPlugin through a BinaryMessenger the way the Flutter engine and Dart would: it
 * attaches the plugin, calls methods on the platform and update channels, and listens on the
 * update event channel. The answers list collects each method's result in call order. One test
 * checks the answers given without any agent set up. The other binds the download service, inits
 * with the test app key, registers the listener and runs an update, then expects an update event
 * whose JSON carries the server's version code.
 */
package belnerio.flutter;

import android.app.Application;
import android.content.ComponentName;
import android.os.Build;

import com.evrebex.myou.update.DownLoadService;
import com.evrebex.myou.update.model.Update;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import support.TestServer;
import support.UpdateFixtures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BelneRioPluginTest {
    /**
     * Method channel names. The update channel is the platform channel name with "/update"
     * appended.
     */
    private static final String PLATFORM = "method/com.evrebex.myou", UPDATE = PLATFORM + "/update";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Holds each method result in the order the calls were answered, including nulls.
     */
    private final List<Object> answers = new ArrayList<>();

    /** Attaches a plugin as the engine does: the application context and a messenger. */
    private void attach() {
        // The binding gets the application context and the test messenger, as it would from the
        // engine.
        new BelneRioPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    }

    /** Calls the method as Dart does and records each answer. */
    private void call(String channel, String method, Object arguments) {
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { answers.add(result); }
            // Unknown methods are recorded as the string "notImplemented" so they can be told
            // apart from a null result.
            public void notImplemented() { answers.add("notImplemented"); }
        });
    }

    @Test
    public void answersWithoutTheAgent() {
        attach();
        // Before any init, getIgnoreVersion and update both answer null. An unknown method answers
        // notImplemented, and getPlatformVersion answers "Android " plus the OS release.
        call(PLATFORM, "getIgnoreVersion", null);
        call(UPDATE, "update", null);
        call(PLATFORM, "noSuchMethod", null);
        call(PLATFORM, "getPlatformVersion", null);
        assertEquals(Arrays.asList(null, null, "notImplemented", "Android " + Build.VERSION.RELEASE), answers);
    }

    @Test
    public void updateEventArrivesOnTheEventChannel() throws Exception {
        // Starts the local server before the plugin builds anything that points at it.
        TestServer.get();
        // The system hands the download service's binder to bindService; Robolectric is told to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownLoadService.class),
                Robolectric.setupService(DownLoadService.class).onBind(null));
        // Events come from the plugin on another thread while waitFor reads them, hence the
        // synchronized list.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        attach();
        call(UPDATE, "init", Map.of("appKey", TestServer.APP_KEY));
        // The sink is registered before setUpdateListener, so the update event has somewhere to
        // go.
        messenger.listen("event/com.evrebex.myou/update", null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) { events.add("error " + code); }
            public void endOfStream() { events.add("end"); }
        });
        // setUpdateListener, setUpdateOnlyWifi and update each answer null; the result comes later
        // as an event.
        call(UPDATE, "setUpdateListener", null);
        // Robolectric's network is connected but not Wi-Fi: Wi-Fi only would answer error 2.
        call(UPDATE, "setUpdateOnlyWifi", false);
        // The app reports version code 0, below the server's package.
        call(UPDATE, "update", null);
        UpdateFixtures.waitFor(() -> !events.isEmpty());
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        // Status 0 and an "update" field holding Update JSON whose versionCode is the server's.
        assertEquals(0, event.get("updateStatus"));
        assertEquals(TestServer.VERSION_CODE, new Gson().fromJson((String) event.get("update"), Update.class).versionCode);
        // One null answer each for init, setUpdateListener, setUpdateOnlyWifi and update.
        assertEquals(Arrays.asList(null, null, null, null), answers);
    }
}
