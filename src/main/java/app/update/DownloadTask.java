/*
 * Downloads an update file over HTTP on a background thread into a temporary file named after the
 * target plus the expected MD5 and ".ota.tmp", then checks the MD5 and renames the temporary file
 * onto the target. onPreExecute derives the temporary path. doInBackground validates inputs,
 * reuses a target whose MD5 already matches, prepares the temporary file, deletes other ".ota.tmp"
 * files, checks free space and compares the server's Content-Length with the expected size before
 * calling runDownload. runDownload sends a Range request guarded by the saved ETag, keeps or
 * truncates the partial data, streams the body and retries network exceptions after a pause.
 * Listener callbacks are posted to the supplied Handler, and most errors are also sent to
 * ErrorReporter with a JSON snapshot.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.evrebex.myou.SharedPrefsHelper;

import utils.ExceptionUtils;
import utils.FileUtils;
import utils.HttpUtils;
import utils.Logger;
import utils.Md5Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, String, Object> {

	/**
	 * Limits consecutive network failures: the counter is reset once a response code arrives, so
	 * ten retries are allowed per unbroken run of failures.
	 */
	private static final int sMAX_NUM_RETRIES = 10;
	private static final int sRETRY_TIME = 10 * 1000; // milliseconds
	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	private static final int sDEFAULT_TIMEOUT = 2500; // milliseconds
	/**
	 * 65536 bytes read per loop iteration.
	 */
	private static final int sBUFFER_SIZE = 4096 * 16;
	private static final String sREQUEST_METHOD = "GET";
	/**
	 * Serves both as the preferences key and as the response header name.
	 */
	private static final String sETAG_KEY = "ETag";

	private int mCurrentRetryCount;
	/**
	 * Stays -1 until doInBackground reads Content-Length; later used for the expected
	 * Content-Range and the free-space check after an IOException.
	 */
	private long mCDNFileTotalLength;
	private int mHttpResponseCode;
	private boolean mTaskCompleted;

	private SharedPreferences mEtagSharedPreferences;
	private SharedPreferences mStateSharedPreferences;
	private String mOldETag;
	private File mTargetFile;
	/**
	 * Set only in onPreExecute, so it is null until then.
	 */
	private File mTempFile;
	private Handler mHandler;
	private UpdateInfo mUpdate;
	private DownloadListener mListener;
	/**
	 * Checked after each buffer is written; when true the loop reports PAUSE and leaves the
	 * partial data in place so a later run can resume.
	 */
	private boolean mCancel;

	public DownloadTask(Context context, Handler handler, UpdateInfo updateInfo, File targetFile, DownloadListener
			listener) {
		mHandler = handler;
		mUpdate = updateInfo;
		mTargetFile = targetFile;
		mCancel = false;
		mListener = listener;
		mEtagSharedPreferences = context.getSharedPreferences("etag", Context.MODE_PRIVATE);
		mStateSharedPreferences = SharedPrefsHelper.getPrefs(context);
		mTaskCompleted = false;
		mHttpResponseCode = -1;
		mCDNFileTotalLength = -1;
		mCurrentRetryCount = 0;
		mOldETag = readSavedETag();
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void disconnect(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Any exception while reading the first Content-Length value, such as a missing header or a
	 * non-numeric value, is logged and yields -1, which doInBackground treats as a network error.
	 */
	private long fetchContentLength(String url) {
		Map<String, List<String>> headers = HttpUtils.getHeaders(url);
		try {
			String contentLength = headers.get("Content-Length").get(0);
			return Long.parseLong(contentLength);
		} catch (Exception e) {
			Logger.warn(ExceptionUtils.getStackTrace(e));
		}
		return -1;

	}

	/**
	 * If a put fails, the partial object and the stack trace are stored under
	 * "monitorErrorMessage"; a failure of that second put is ignored.
	 */
	private String buildErrorReport(String message) {
		JSONObject jsonObject = new JSONObject();
		JSONObject taskInfo = buildTaskInfo();
		JSONObject cdnHeadInfo = DownloadDiagnostics.getCdnHeadInfo(mUpdate);
		JSONObject serverHeadInfo = DownloadDiagnostics.getServerHeadInfo();
		JSONObject fileInfo = DownloadDiagnostics.getFileInfo(mTempFile);
		try {
			jsonObject.put("default", message);
			jsonObject.put("taskInfo", taskInfo);
			jsonObject.put("cdnHeadInfo", cdnHeadInfo);
			jsonObject.put("baiduMyouHeadInfo", serverHeadInfo);
			jsonObject.put("fileInfo", fileInfo);
			jsonObject.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		} catch (Exception e) {
			try {
				jsonObject.put("monitorErrorMessage", jsonObject.toString() + ExceptionUtils.getStackTrace(e));
			} catch (JSONException e1) {

			}
		}
		return jsonObject.toString();
	}

	/**
	 * Returns "" rather than null, so the If-Range header and the endsWith comparison in
	 * runDownload always get a string.
	 */
	private String readSavedETag() {
		if (mEtagSharedPreferences != null) {
			return mEtagSharedPreferences.getString(sETAG_KEY, "");
		}
		return "";
	}

	/**
	 * The listener receives only the error's own message; the detailed message goes to the report
	 * and the log.
	 */
	private void reportError(final DownloadError error, String message) {
		if (mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onError(error, error.getMessage());
				}
			});
		}
		/**
		 * pauses and already running downloads are not reported
		 */
		if (error != DownloadError.ALREADY_DOWNLOADING && error != DownloadError.PAUSE) {
			String errorReport = buildErrorReport(message);
			ErrorReporter.report(mStateSharedPreferences, mUpdate.downloadUrl, error.getCode(), errorReport, sREQUEST_METHOD);
		}
		Logger.warn("download failure:" + error.getCode() + "," + message);
	}

	/**
	 * The progress value is the absolute byte count in the temporary file, including any resumed
	 * part, paired with the expected total mUpdate.fileSize.
	 */
	private void reportProgress(final long progress) {
		if (mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onProgress(progress, mUpdate.fileSize);
				}
			});
		}
		Logger.info("downloaded:" + progress + ",total=" + mUpdate.fileSize);
	}

	private void reportStart() {
		if (mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onStart();
				}
			});
		}
		Logger.debug("start download:" + mUpdate.downloadUrl);
	}

	private void reportSuccess() {
		if (mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The ETag is cleared on the handler thread just before onSuccess, so the next
					// download does not send this file's tag.
					SharedPreferences.Editor editor = mEtagSharedPreferences.edit();
					editor.remove(sETAG_KEY);
					editor.commit();
					mListener.onSuccess(mTargetFile);
				}
			});
		}
		Logger.debug("download success:" + mTargetFile.getAbsolutePath());
	}

	private void saveETag(String eTag) {
		if (mEtagSharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = mEtagSharedPreferences.edit();
		editor.putString(sETAG_KEY, eTag);
		editor.commit();
	}

	/**
	 * The first ten consecutive failures only increment the counter and return true; the eleventh
	 * reports NETWORK_ERROR with the stack trace and stops.
	 */
	private boolean shouldRetry(Exception e) {
		if (mCurrentRetryCount < sMAX_NUM_RETRIES) {
			++mCurrentRetryCount;
			return true;
		}
		String stackTrace = ExceptionUtils.getStackTrace(e);
		reportError(DownloadError.NETWORK_ERROR, stackTrace);
		return false;
	}

	private void runDownload() {
		HttpURLConnection httpURLConnection = null;
		RandomAccessFile randomAccessFile = null;
		InputStream inputStream = null;
		boolean retry = false;
		try {
			randomAccessFile = new RandomAccessFile(mTempFile, "rw");
			// The current temporary file length is the resume offset; with 300 bytes on disk the
			// request asks for "bytes=300-".
			long downloadedSize = mTempFile.length();
			// The ETag is read here, before saveETag below overwrites it, so the comparison
			// further down sees the previous value.
			mOldETag = readSavedETag();
			httpURLConnection = (HttpURLConnection) new URL(mUpdate.downloadUrl).openConnection();
			httpURLConnection.setReadTimeout(sDEFAULT_TIMEOUT);
			httpURLConnection.setConnectTimeout(sDEFAULT_TIMEOUT);
			httpURLConnection.setRequestMethod(sREQUEST_METHOD);
			httpURLConnection.setInstanceFollowRedirects(true);
			// With If-Range, the server returns only the requested range when the tag still
			// matches, and otherwise the whole body.
			httpURLConnection.setRequestProperty("If-Range", mOldETag);
			httpURLConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
			httpURLConnection.connect();
			mHttpResponseCode = httpURLConnection.getResponseCode();
			mCurrentRetryCount = 0;
			// This is the body length of this response, not of the whole file.
			long remainDownload = httpURLConnection.getContentLength();
			String newETag = httpURLConnection.getHeaderField(sETAG_KEY);
			saveETag(newETag);
			boolean isSupportRanges = HttpUtils.supportsRange(httpURLConnection);
			if (isSupportRanges) {
				String rangeHeader = httpURLConnection.getHeaderField("Content-Range");
				if (!TextUtils.isEmpty(rangeHeader)) {
					// With 300 bytes kept and a file length of 1000, the header must contain
					// "bytes 300-999"; a header such as "bytes 300-999/1000" passes.
					String assumeHeader = "bytes " + downloadedSize + "-" + (mCDNFileTotalLength - 1);
					if (TextUtils.indexOf(rangeHeader, assumeHeader) == -1) {
						String message = "The " +
								"Content-Range Header is invalid " +
								"Assume[" + assumeHeader + "] vs Real[" + rangeHeader + "], " +
								"If exists, please remove the temporary file [" + mTempFile + "].";
						reportError(DownloadError.LOCAL_FILE_INVALID, message);
						mTempFile.delete();
						return;
					}
				}
			}
			if (isSupportRanges) {
				// A changed tag means the stored bytes belong to another version, so the file is
				// truncated. With no saved tag, "" ends with a new non-empty tag only if that tag
				// is empty, so the file is reset.
				if (newETag != null && !mOldETag.endsWith(newETag)) {
					randomAccessFile.setLength(0L);
					downloadedSize = 0;
				}
			} else {
				//当不支持断点时，将直接下载新数据
				randomAccessFile.setLength(0L);
				downloadedSize = 0;
			}
			Logger.debug("已下载：" + downloadedSize + ",还剩：" + remainDownload);
			// The kept bytes plus this response must equal the expected size, for example 300 +
			// 700 = 1000, or 0 + 1000 after a reset. Any other sum deletes the temporary file so
			// the next run starts from zero.
			if (downloadedSize + remainDownload != mUpdate.fileSize) {
				String message = "downloadedSize + remainDownload != totalSize," +
						downloadedSize + "," + remainDownload + "," + mUpdate.fileSize + ", " +
						"If exists, " +
						"please remove the temporary file [" + mTempFile + "].";
				reportError(DownloadError.LOCAL_FILE_INVALID, message);
				mTempFile.delete();
				return;
			}
			// Writes continue after the kept bytes, or from the start after truncation.
			randomAccessFile.seek(downloadedSize);
			switch (mHttpResponseCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
					break;
				default:
					reportError(DownloadError.HTTP_CODE_ERROR, DownloadError.HTTP_CODE_ERROR.getMessage());
					return;
			}
			inputStream = httpURLConnection.getInputStream();
			Logger.warn(HttpUtils.isGzip(httpURLConnection) + "," + (inputStream instanceof GZIPInputStream));
			// The body is wrapped in GZIPInputStream only when the connection reports gzip and the
			// stream is not already one.
			if (HttpUtils.isGzip(httpURLConnection)) {
				if (!(inputStream instanceof GZIPInputStream)) {
					inputStream = new GZIPInputStream(inputStream);
				}
			} else {
				inputStream = new BufferedInputStream(inputStream);
			}
			int length;
			byte[] buffer = new byte[sBUFFER_SIZE];
			reportStart();
			while ((length = inputStream.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				downloadedSize += length;
				reportProgress(downloadedSize);
				if (mCancel) {
					reportError(DownloadError.PAUSE, DownloadError.PAUSE.getMessage());
					return;
				}
			}
			// The file is closed before the MD5 check and rename so all writes are complete, and
			// the field is set to null so the finally block skips it.
			closeQuietly(randomAccessFile);
			randomAccessFile = null;
			if (!Md5Utils.verify(mUpdate.fileMd5, mTempFile)) {
				String message = "md5 not match, the temporary file [" + mTempFile + "] is removed.";
				reportError(DownloadError.LOCAL_FILE_INVALID, message);
				mTempFile.delete();
				return;
			}
			// After the rename the target is writable only by its owner and readable and
			// executable by everyone.
			if (mTempFile.renameTo(mTargetFile)) {
				mTargetFile.setWritable(true, true);
				mTargetFile.setReadable(true, false);
				mTargetFile.setExecutable(true, false);
				reportSuccess();
			} else {
				reportError(DownloadError.RENAME_FAILURE, DownloadError.RENAME_FAILURE.getMessage());
			}
		} catch (SocketTimeoutException | SocketException | UnknownHostException e) {
			retry = shouldRetry(e);
		} catch (InterruptedIOException e) {
			String stackTrace = ExceptionUtils.getStackTrace(e);
			Logger.warn(stackTrace);
			reportError(DownloadError.PAUSE, DownloadError.PAUSE.getMessage());
		} catch (IOException e) {
			String stackTrace = ExceptionUtils.getStackTrace(e);
			Logger.warn(stackTrace);
			long freeSpace = FileUtils.getFreeSpace(mTempFile.getParent());
			// Compares free space with the bytes still missing. With a file length of 1000, 300
			// bytes kept and 500 bytes free, there is room, so the error is reported as
			// UNKNOWN_ERROR.
			if (freeSpace < mCDNFileTotalLength - mTempFile.length()) {
				reportError(DownloadError.SPACE_NOT_ENOUGH, stackTrace);
			} else {
				String message = "[DownloadTask.IOException]" + stackTrace;
				reportError(DownloadError.UNKNOWN_ERROR, message);
			}
		} catch (Exception e) {
			String stackTrace = ExceptionUtils.getStackTrace(e);
			Logger.warn(stackTrace);
			String message = "[DownloadTask.Exception]" + stackTrace;
			reportError(DownloadError.UNKNOWN_ERROR, message);
		} finally {
			Logger.info("结束文件下载");
			closeQuietly(randomAccessFile);
			closeQuietly(inputStream);
			disconnect(httpURLConnection);
		}
		// network failures are retried after the resources above are released
		if (retry) {
			try {
				Logger.warn("网络异常,10秒后重试第" + mCurrentRetryCount + "次,最多重试10次");
				Thread.sleep(sRETRY_TIME);
				runDownload();
			} catch (InterruptedException exception) {
				String stackTrace = ExceptionUtils.getStackTrace(exception);
				Logger.warn(stackTrace);
				// An interrupted sleep ends the retries and is reported as a pause.
				reportError(DownloadError.PAUSE, DownloadError.PAUSE.getMessage());
			}
		}

	}

	@Override
	protected Object doInBackground(String... params) {
		try {
			if (mUpdate == null) {
				reportError(DownloadError.PARAM_NULL, "mUpdate is null");
				return null;
			}
			if (mTargetFile == null || mTempFile == null) {
				reportError(DownloadError.PARAM_NULL, "mSrcFile or mTargetFile is null");
				return null;
			}
			if (mListener == null) {
				reportError(DownloadError.PARAM_NULL, "mListener is null");
				return null;
			}
			if (mHandler == null) {
				reportError(DownloadError.HANDLER_IS_NULL, "mHandler is null");
				return null;
			}
			// A target that already matches the MD5 completes the task without any network access.
			if (mTargetFile.exists()) {
				if (Md5Utils.verify(mUpdate.fileMd5, mTargetFile)) {
					reportSuccess();
					return null;
				} else {
					// A failed delete is only reported; the download still goes ahead and the
					// later rename would have to replace the file.
					if (!mTargetFile.delete()) {
						Logger.warn("md5 not match,delete failure:" + mTargetFile.getAbsolutePath());
						String log = buildErrorReport(mTargetFile.getAbsolutePath());
						ErrorReporter.report(mStateSharedPreferences, mUpdate.downloadUrl, DownloadError
								.DELETE_LOCAL_FILE_FAIL.getCode(), log, sREQUEST_METHOD);
					} else {
						Logger.warn("md5 not match,delete success:" + mTargetFile.getAbsolutePath());
					}
				}
			}
			/**
			 * create file if not exist
			 */
			if (!mTempFile.exists()) {
				if (!mTempFile.getParentFile().exists()) {
					if (!FileUtils.mkdirs(mTempFile.getParentFile())) {
						reportError(DownloadError.MKDIR_FAILURE, mTempFile.getParent());
						return null;
					}
				}
				try {
					if (!mTempFile.createNewFile()) {
						Logger.warn("新建文件失败:" + mTempFile.getAbsolutePath());
						reportError(DownloadError.CREATE_FILE_FAILURE, mTempFile.getAbsolutePath());
						return null;
					}
				} catch (IOException e) {
					String stackTrace = ExceptionUtils.getStackTrace(e);
					Logger.warn("新建文件失败:" + mTempFile.getAbsolutePath());
					reportError(DownloadError.CREATE_FILE_FAILURE, stackTrace);
					return null;
				}
			}
			// The parent directory and the temporary file are made world-readable and
			// world-executable, and writable only by the owner, before the access checks below.
			mTempFile.getParentFile().setReadable(true, false);
			mTempFile.getParentFile().setWritable(true, true);
			mTempFile.getParentFile().setExecutable(true, false);
			mTempFile.setWritable(true, true);
			mTempFile.setReadable(true, false);
			mTempFile.setExecutable(true, false);
			if (!mTempFile.canRead()) {
				reportError(DownloadError.File_CANNOT_READ, DownloadError.File_CANNOT_READ.getMessage());
				return null;
			}
			if (!mTempFile.canWrite()) {
				reportError(DownloadError.FILE_CANNOT_WRITE, DownloadError.FILE_CANNOT_WRITE.getMessage());
				return null;
			}
			// Deletes the leftovers of other versions, for example "update.zip.old.ota.tmp" when
			// the current MD5 is "abc", while keeping "update.zip.abc.ota.tmp" for resuming.
			File[] files = mTempFile.getParentFile() != null ? mTempFile.getParentFile().listFiles() : null;
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					if (!name.endsWith(mUpdate.fileMd5 + ".ota.tmp")) {
						if (name.endsWith(".ota.tmp")) {
							if (!file.delete()) {
								String message = buildErrorReport(file.getAbsolutePath());
								ErrorReporter.report(mStateSharedPreferences, mUpdate.downloadUrl, DownloadError
										.DELETE_LOCAL_FILE_FAIL.getCode(), message, sREQUEST_METHOD);
							}
						}
					}
				}
			}
			// Only the bytes still missing must fit: a 1000-byte file with 300 bytes on disk needs
			// 700 bytes free.
			long freeSpace = FileUtils.getFreeSpace(mTempFile.getParent());
			/**
			 * 检查剩余空间是否足够
			 */
			if (freeSpace < (mUpdate.fileSize - mTempFile.length())) {
				reportError(DownloadError.SPACE_NOT_ENOUGH, DownloadError.SPACE_NOT_ENOUGH.getMessage());
				return null;
			}
			/**
			 * 检查 CDN 文件大小
			 */
			mCDNFileTotalLength = fetchContentLength(mUpdate.downloadUrl);
			if (mCDNFileTotalLength == -1) {
				reportError(DownloadError.NETWORK_ERROR, DownloadError.CDN_FILE_ERROR.getMessage());
				return null;
			}
			// The size reported by the server must equal the expected size, or no transfer is
			// attempted.
			if (mCDNFileTotalLength != mUpdate.fileSize) {
				reportError(DownloadError.CDN_FILE_ERROR, DownloadError.CDN_FILE_ERROR.getMessage());
				return null;
			}

		} catch (Exception e) {
			String stackTrace = ExceptionUtils.getStackTrace(e);
			reportError(DownloadError.UNKNOWN_ERROR, stackTrace);
			return null;
		}
		// runDownload is called outside the try block, so its own exception handling and retries
		// apply.
		runDownload();
		return null;
	}

	/**
	 * Becomes true only after onPostExecute, whatever the outcome of the download.
	 */
	boolean isCompleted() {
		return mTaskCompleted;
	}

	/**
	 * Builds a diagnostic snapshot of the constants and the current state; the "mSrcFile" key
	 * holds the target path.
	 */
	JSONObject buildTaskInfo() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskInfoTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			jsonObject.put("mCurrentRetryCount", mCurrentRetryCount);
			jsonObject.put("sMAX_NUM_RETRIES", sMAX_NUM_RETRIES);
			jsonObject.put("sRETRY_TIME", sRETRY_TIME);
			jsonObject.put("sDEFAULT_TIMEOUT", sDEFAULT_TIMEOUT);
			jsonObject.put("sBUFFER_SIZE", sBUFFER_SIZE);
			jsonObject.put("sREQUEST_METHOD", sREQUEST_METHOD);
			jsonObject.put("sETAG_KEY", sETAG_KEY);
			jsonObject.put("mHandler", mHandler == null ? "null" : "not null");
			jsonObject.put("mSrcFile", mTargetFile == null ? "null" : mTargetFile.getAbsoluteFile());
			jsonObject.put("mListener", mListener == null ? "null" : "not null");
			jsonObject.put("mCancel", mCancel);
			jsonObject.put("mETagSp", mEtagSharedPreferences == null ? "null" : "not null");
			jsonObject.put("mHttpResponseCode", mHttpResponseCode);
			jsonObject.put("mOldETag", mOldETag);
			jsonObject.put("mCDNFileTotalLength", mCDNFileTotalLength);
			jsonObject.put("mTaskCompleted", mTaskCompleted);
		} catch (Exception e) {
			try {
				String stackTrace = ExceptionUtils.getStackTrace(e);
				jsonObject.put("taskInfo", jsonObject.toString() + stackTrace);
			} catch (JSONException e1) {

			}
		}
		return jsonObject;
	}

	@Override
	protected void onPostExecute(Object o) {
		mTaskCompleted = true;
	}

	@Override
	protected void onPreExecute() {
		ErrorReporter.init();
		if (mEtagSharedPreferences != null) {
			mOldETag = mEtagSharedPreferences.getString(sETAG_KEY, "");
		}
		if (mTargetFile != null) {
			mTempFile = new File(mTargetFile.toString() + "." + mUpdate.fileMd5 + ".ota.tmp");
		}
	}
}
