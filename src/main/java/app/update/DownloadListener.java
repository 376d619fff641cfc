package app.update;

import java.io.File;

/**
 * A download's events, delivered on the handler's thread.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long currentBytes, long totalBytes);

    void onSuccess(File file);

    void onError(DownloadError error, String errorMessage);
}
