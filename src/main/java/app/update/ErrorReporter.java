package app.update;

import android.content.SharedPreferences;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.IoWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import utils.ExceptionUtils;
import utils.HttpUtils;
import utils.Logger;

/**
 * Posts download failures to the SDK's server, on the IoWorker thread.
 */
public class ErrorReporter {
    private static volatile String reportUrl;

    /** Takes the report URL from the host setting; called as a download starts. */
    public static void init() {
        reportUrl = "https://" + BelneRioConfig.getHostName() + "/api/v1/update/error";
    }

    /**
     * @param prefs  the SDK prefs, where BelneRioConfig keeps the app key
     * @param method the request method of the failed download
     */
    public static void report(SharedPreferences prefs, String url, int code, String report, String method) {
        final String target = reportUrl;
        if (target == null) {
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("appKey", prefs == null ? null : prefs.getString("app_key", null));
            body.put("url", url);
            body.put("code", code);
            body.put("method", method);
            body.put("report", report);
        } catch (JSONException e) {
            return;
        }
        IoWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = HttpUtils.postJson(target, body.toString(), Collections.<String, String>emptyMap());
                    Logger.debug("error report sent: " + status);
                } catch (IOException e) {
                    Logger.warn(ExceptionUtils.getStackTrace(e));
                }
            }
        });
    }
}
