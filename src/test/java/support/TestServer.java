package support;

import com.evrebex.myou.BelneRioConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import server.LocalServer;

/**
 * One local server per test run. AnalyzeConfig and MonitorUploader read the host setting when they
 * load, so the host is pointed at this server before any test uses them.
 */
public final class TestServer {
    public static final String APP_KEY = "test-app-key";
    public static final int VERSION_CODE = 2;
    private static LocalServer server;

    private TestServer() {
    }

    public static synchronized LocalServer get() {
        if (server == null) {
            try {
                server = new LocalServer(packageFile(64 * 1024, 7), VERSION_CODE, APP_KEY).start(0);
                LocalServer.trust();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            BelneRioConfig.setHostName(server.host());
        }
        return server;
    }

    /** A package of the given size, its bytes drawn from the seed. */
    public static File packageFile(int size, long seed) throws IOException {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        File file = File.createTempFile("package", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
