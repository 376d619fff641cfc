/*
 * Wraps a map as a JSONObject and measures text by its UTF-8 byte count.
 */
package utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class JsonUtil {

    public static JSONObject toJson(Map<String, ?> map) {
        return new JSONObject(map);
    }

    /**
     * Size in UTF-8 bytes.
     */
    public static long size(String text) {
        // Counts bytes, not characters: "é" gives 2 and "aé" gives 3.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
