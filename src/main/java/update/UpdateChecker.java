/*
 * Checks for an app update with one HTTP GET, run on an AsyncTask in the thread pool so the
 * network call stays off the calling thread. The background step sorts the response by status
 * class and parses the body with Gson into either an Update or a BelneRioError. Results are kept
 * in the task's fields rather than returned. onPostExecute then reads those fields on the main
 * thread and calls at most one UpdateCallback method.
 */
package update;

import android.os.AsyncTask;

import utils.ExceptionUtils;
import utils.Logger;

import com.evrebex.myou.update.model.BelneRioError;
import com.evrebex.myou.update.model.Update;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UpdateChecker {
    private UpdateCallback listener;

    public UpdateChecker(UpdateCallback listener) {
        this.listener = listener;
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks until read returns -1. If an I/O error
     * occurs, it returns whatever was read so far, which may be empty. Closing the reader also
     * closes the stream it wraps.
     */
    private String readStream(InputStream stream) {
        Reader reader = null;
        final char[] buffer = new char[1024];
        final StringBuilder content = new StringBuilder();
        int read;
        try {
            reader = new InputStreamReader(stream, "UTF-8");
            while ((read = reader.read(buffer, 0, buffer.length)) >= 0) {
                content.append(buffer, 0, read);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    /**
     * A new task is created for each checkUpdate call, so these result fields are never shared
     * between checks; the background step writes them and onPostExecute reads them.
     */
    private class RequestTask extends AsyncTask<URL, String, Object> {
        private boolean timedOut;
        private Update update;
        private BelneRioError error;

        @Override
        protected Object doInBackground(URL[] params) {
            InputStream stream = null;
            String content = "";
            HttpURLConnection conn = null;
            int responseCode = -1;
            try {
                // Only the first URL is used; checkUpdate always passes exactly one.
                URL url = params[0];
                Logger.debug("request : \n " + url);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds (10 s to read, 15 s to connect). Either one
                // raises SocketTimeoutException, which is handled as a timeout below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                responseCode = conn.getResponseCode();
                Logger.debug("responseCode" + responseCode);
                // Groups statuses by hundreds: 200 or 204 gives 2, 404 gives 4, while 301, 500 and
                // -1 (no valid status line) fall to default.
                switch (responseCode / 100) {
                    case 2:
                        stream = new BufferedInputStream(conn.getInputStream());
                        content = readStream(stream);
                        try {
                            // Gson returns null for an empty body, which leaves both update and
                            // error null, so no callback fires. Malformed JSON instead becomes an
                            // error carrying the status and raw body.
                            this.update = new Gson().fromJson(content, Update.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            this.error = new BelneRioError(responseCode, content);
                        }
                        break;
                    case 4:
                        // Client-error bodies are read from the error stream, since getInputStream
                        // throws for 4xx statuses.
                        stream = new BufferedInputStream(conn.getErrorStream());
                        content = readStream(stream);
                        try {
                            // The server's JSON error is passed through as is; if it does not
                            // parse, the status and raw text are wrapped instead.
                            this.error = new Gson().fromJson(content, BelneRioError.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            this.error = new BelneRioError(responseCode, content);
                        }
                        break;

                    default:
                        // Other statuses carry only the code, with no body read.
                        this.error = new BelneRioError(responseCode, "");
                        break;
                }

            } catch (IllegalStateException e) {
                Logger.error("IllegalStateException" + ExceptionUtils.getStackTrace(e));
                this.error = new BelneRioError(-1, "IllegalStateException");
            } catch (SocketTimeoutException e) {
                Logger.error("IllegalStateException" + ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
                this.timedOut = true;
            } catch (MalformedURLException e) {
                Logger.error("IllegalStateException" + ExceptionUtils.getStackTrace(e));
                // Non-timeout failures get code -1 and the exception's class name as their
                // message.
                this.error = new BelneRioError(-1, "MalformedURLException");
            } catch (IOException e) {
                Logger.error("IllegalStateException" + ExceptionUtils.getStackTrace(e));
                this.error = new BelneRioError(-1, "IOException");
            } finally {
                // Runs on success and failure alike; content is still "" if no body was read.
                Logger.debug("response : \n httpCode=" + responseCode + ", content=" + content);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result travels through the task's fields, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(update);
            if (listener != null) {
                // Checked in this order: a parsed update wins, then any error, then a timeout. A
                // timeout is reported as onNoUpdate, not onError.
                if (update != null) { // 更新可用
                    listener.onUpdateAvailable(update);
                } else if (error != null) {
                    listener.onError(error);
                } else if (timedOut) { // 连接超时
                    listener.onNoUpdate();
                }

            }
        }

    }

    public void checkUpdate(URL url) {
        // The thread-pool executor lets several checks run in parallel instead of queuing on the
        // serial default executor.
        new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * All three methods are called from onPostExecute, so they run on the main thread.
     */
    public interface UpdateCallback {
        void onUpdateAvailable(Update update);

        void onNoUpdate();

        void onError(BelneRioError error);
    }

}
