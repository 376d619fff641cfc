package support;

import android.os.Looper;

import com.evrebex.myou.update.model.Update;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** What the updater's tests share. */
public final class UpdateFixtures {
    private UpdateFixtures() {
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The update the test server offers an app of version 0. */
    public static Update fetchUpdate() throws IOException {
        URL url = new URL(TestServer.get().url("/api/v1/update/?versionCode=0&appKey=" + TestServer.APP_KEY));
        try (InputStream in = url.openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), UTF_8), Update.class);
        }
    }
}
