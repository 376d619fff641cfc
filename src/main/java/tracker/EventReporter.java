package tracker;

import analyze.AgentConfig;
import app.session.ResultCallback;
import app.session.Uploader;
import com.evrebex.myou.IoWorker;
import utils.AppLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Posts what the uploader hands out to the report URL. A round runs on the background worker, so
 * reads, posts and deletes never run on the caller's thread or two at a time.
 */
public class EventReporter implements ResultCallback {
  private final Uploader uploader;

  public EventReporter(Uploader uploader) {
    this.uploader = uploader;
  }

  public void initialize() {
    uploader.setCallback(this);
  }

  public void report() {
    IoWorker.getInstance().post(new Runnable() {
      public void run() {
        uploader.start();
      }
    });
  }

  /**
   * 1001 carries the entries of the handed-out file; 1002 means no file, 1003 an empty one. The
   * handed-out files are deleted afterwards in every case, whether the post went out or not.
   */
  @Override
  public void onResult(int code, List<String> events) {
    if (code == 1001 && !AgentConfig.isOfflineMode()) {
      try {
        post(CommonParams.buildBody(events).toString(), CommonParams.buildHeaders());
      } catch (Exception e) {
        AppLog.exception("report", e);
      }
    }
    uploader.stop();
  }

  @Override
  public void onCacheFull() {
    report();
  }

  private static void post(String body, Map<String, String> headers) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(AgentConfig.getReportUrl()).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      for (Map.Entry<String, String> header : headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
      OutputStream out = conn.getOutputStream();
      out.write(body.getBytes(StandardCharsets.UTF_8));
      out.close();
      AppLog.debug("report|code|" + conn.getResponseCode());
    } finally {
      conn.disconnect();
    }
  }
}
