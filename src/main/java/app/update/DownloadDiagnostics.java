package app.update;

import com.evrebex.myou.BelneRioConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import utils.HttpUtils;

/**
 * Facts that go with a download error report.
 */
public class DownloadDiagnostics {

    private static JSONObject headInfo(String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            for (Map.Entry<String, List<String>> header : HttpUtils.getHeaders(url).entrySet()) {
                json.put(header.getKey(), String.join(",", header.getValue()));
            }
        } catch (JSONException e) {
            // names and values are strings
        }
        return json;
    }

    /** The response headers of a HEAD request for the package. */
    public static JSONObject getCdnHeadInfo(UpdateInfo update) {
        return headInfo(update == null ? null : update.downloadUrl);
    }

    /** The response headers of a HEAD request to the SDK's server. */
    public static JSONObject getServerHeadInfo() {
        return headInfo("https://" + BelneRioConfig.getHostName() + "/");
    }

    public static JSONObject getFileInfo(File file) {
        JSONObject json = new JSONObject();
        try {
            json.put("path", file == null ? null : file.getAbsolutePath());
            if (file != null) {
                json.put("exists", file.exists());
                json.put("length", file.length());
                json.put("lastModified", file.lastModified());
                json.put("canRead", file.canRead());
                json.put("canWrite", file.canWrite());
            }
        } catch (JSONException e) {
            // values are plain types
        }
        return json;
    }
}
