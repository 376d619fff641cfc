/*
 * Small HttpURLConnection helpers: a HEAD probe that collects headers, checks on an already open
 * connection's encoding and range support, and a JSON POST. Each method that opens a connection
 * also disconnects it itself.
 */
package utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpUtils {

    /**
     * The response headers of a HEAD request, names case-insensitive; empty when it fails.
     */
    public static Map<String, List<String>> getHeaders(String url) {
        // The case-insensitive map lets callers look up "content-length" or "Content-Length"
        // alike, whatever case the server sent.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            // Reading the response code makes the response get read, which fills in the header
            // fields below.
            conn.getResponseCode();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key. It is skipped because
                // the case-insensitive comparator cannot take a null key.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException e) {
            Logger.warn(ExceptionUtils.getStackTrace(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return headers;
    }

    public static boolean isGzip(HttpURLConnection conn) {
        // A missing Content-Encoding header gives null, and so false.
        return "gzip".equalsIgnoreCase(conn.getContentEncoding());
    }

    /**
     * True when the server answered a range (Content-Range) or announces byte ranges.
     */
    public static boolean supportsRange(HttpURLConnection conn) {
        // Either header is enough: a partial answer to a range request carries Content-Range,
        // while a full answer may only announce Accept-Ranges: bytes.
        return conn.getHeaderField("Content-Range") != null
                || "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
    }

    /**
     * Posts a JSON body with the given headers, which may replace the content type; returns the
     * response code.
     */
    public static int postJson(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type in headers replaces it.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the stream ends the body before the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status code is returned, including errors such as 500. Only I/O failures throw.
            return conn.getResponseCode();
        } finally {
            // Disconnects even when writing or reading fails.
            conn.disconnect();
        }
    }
}
