package tracker;

import analyze.AgentConfig;
import app.session.ResultCallback;
import app.session.Uploader;
import com.evrebex.myou.IoWorker;
import utils.AppLog;
import utils.HttpUtils;

import java.util.List;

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
        int status = HttpUtils.postJson(AgentConfig.getReportUrl(),
            CommonParams.buildBody(events).toString(), CommonParams.buildHeaders());
        AppLog.debug("report|code|" + status);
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

}
