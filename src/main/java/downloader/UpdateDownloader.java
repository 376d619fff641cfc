package downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.update.DownloadListener;
import app.update.DownloadTask;
import app.update.UpdateInfo;

import java.io.File;

/**
 * Runs downloads one after another, each as a DownloadTask whose events arrive on the main thread.
 */
public class UpdateDownloader {
    private static UpdateDownloader instance;

    public static synchronized UpdateDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateDownloader();
        }
        return instance;
    }

    public void download(Context context, UpdateInfo update, File dest, DownloadListener listener) {
        new DownloadTask(context, new Handler(Looper.getMainLooper()), update, dest, listener).execute();
    }
}
