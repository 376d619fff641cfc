/*
 * Closes a resource without letting an IOException escape; a failure is only logged through
 * Logger.
 */
package utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.warn("close failed: " + e);
        }
    }
}
