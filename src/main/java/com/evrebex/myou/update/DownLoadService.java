/*
 * Bound service that fetches, checks and hands over APK updates to clients registered through the
 * AIDL binder. Depending on the type, startDownload installs a package already on disk, asks for a
 * dialog, only reports the package, or downloads one. Downloads go through UpdateDownloader and
 * are checked by MD5; a delta update is first merged from a patch by BspatchTask, then the result
 * goes to installApk. Progress is shown in an ongoing notification, and each stage is sent to the
 * registered IDownloadListener callbacks.
 */
package com.evrebex.myou.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import helper.ApkInstaller;
import helper.NotificationHelper;

import downloader.UpdateDownloader;
import app.update.DownloadError;
import app.update.DownloadListener;

import utils.AppInfo;
import utils.Logger;
import utils.Md5Utils;
import utils.ShellUtils;
import utils.ToastUtil;

import com.evrebex.myou.IDownloadInterface;
import com.evrebex.myou.IDownloadListener;
import com.evrebex.myou.R;
import com.evrebex.myou.update.model.Update;
import com.evrebex.sdk.update.DeltaUpdate;

import java.io.File;

/**
 * 下载apk文件的服务
 */
public class DownLoadService extends Service {

    /**
     * Clients registered through the binder. RemoteCallbackList drops a client whose process dies,
     * and the whole list is killed in onDestroy.
     */
    private RemoteCallbackList<IDownloadListener> callbacks = new RemoteCallbackList<>();
    private IBinder binder = new DownloadBinder();
    private Notification notification;
    private NotificationManager notificationManager;


    /**
     * 下载文件的配置
     */
    private String downloadPath;
    /**
     * File names are appended to downloadPath as plain strings, so the path must end with a
     * separator for those files to land in this directory.
     */
    private File downloadDir;
    /**
     * Type last passed to startDownload. installApk reads it when a file is ready: it installs for
     * 0, shows the dialog for 1 and only reports success otherwise.
     */
    private int downloadType;

    /**
     * 下载显示的通知
     */
    private int notificationId;
    /**
     * Last percent shown. onProgress compares against it so the notification and callbacks update
     * only when the whole percent changes.
     */
    private int lastProgress;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadPath = UpdateSettings.getDownloadPath(this);
        Logger.info("download path is " + downloadPath);
        downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);
        // The layout resource id doubles as the notification id, so every notify and cancel call
        // refers to this one notification.
        notificationId = R.layout.download_layout;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder.setContent(new RemoteViews(getPackageName(), notificationId));
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
        // Ongoing, so the user cannot swipe the progress notification away.
        builder.setOngoing(true);
        notification = builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kill unregisters every callback, so no later broadcast reaches anyone.
        callbacks.kill();
        notificationManager.cancel(notificationId);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed while started. The
        // intent is ignored because work arrives through binder calls.
        return START_STICKY;
    }


    public final class DownloadBinder extends IDownloadInterface.Stub {

        @Override
        public void registerCallback(IDownloadListener cb) throws RemoteException {
            if (null != cb) {
                callbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(IDownloadListener cb) throws RemoteException {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

        @Override
        public void startDownload(int type, final Update update) throws RemoteException {

            Logger.info("Download server download type is : " + type + " and Update is " + update);
            downloadType = type;
            // The full package is named after its MD5, so this is where a finished or merged full
            // APK lives.
            final File file = new File(downloadPath + update.fullFileMd5);
            switch (type) {
                case 0:
                    // Type 0 installs a matching local package right away; otherwise it downloads
                    // one.
                    if (hasLocalPackage(update, downloadDir)) {
                        Logger.info("prepareToInstall Type.DOWNLOAD_INSTALL!");
                        installApk(file, update);
                        stopSelf();
                    } else {
                        downloadUpdate(update);
                    }
                    break;
                case 1:
                    // Type 1 asks clients to show the update dialog if a matching package is
                    // already present.
                    if (hasLocalPackage(update, downloadDir)) {
                        broadcastShowDialog(update);
                        stopSelf();
                    } else {
                        downloadUpdate(update);
                    }
                    break;
                case 2:
                    // Type 2 never checks the disk or downloads; it only asks for the dialog.
                    broadcastShowDialog(update);
                    stopSelf();
                    break;
                case 3:
                    // Type 3 only reports the local path to the clients; nothing is installed.
                    if (hasLocalPackage(update, downloadDir)) {
                        broadcastSuccess(update, file.getAbsolutePath());
                        stopSelf();
                    } else {
                        downloadUpdate(update);
                    }
                    break;
                // Unknown types do nothing and leave the service running, but downloadType has
                // already been set.
                default:
                    break;
            }
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }
    }

    private void installApk(File file, Update update) {

        // 提示安装
        if (file.exists()) {
            Logger.info("new apk path=" + file.getPath() + file.getName() + "size=" + file.length());
            // Modes 705 on the directory and 604 on the file let users other than the owner enter
            // the directory and read the APK.
            ShellUtils.execCommand(new String[]{"chmod", "705", file.getParent()});
            ShellUtils.execCommand(new String[]{"chmod", "604", file.getPath()});
            Logger.info("下载完成！" + file.getPath() + file.getName() + "size=" + file.length());
            // Success is reported before the type-specific step, so clients hear about the file
            // even when nothing else follows.
            broadcastSuccess(update, file.getAbsolutePath());
            switch (downloadType) {
                case 0:
                    ApkInstaller.install(getBaseContext(), file);
                    break;
                case 1:
                    broadcastShowDialog(update);
                    break;
                default:
                    break;
            }
        } else {
            Logger.error("文件不存在，下载失败");
        }
    }

    private void downloadUpdate(Update update) {
        // full 包的MD5是文件名
        Logger.info("request : \n " + update.downloadUrl);
        File dest;
        if (update.delta) {
            // A delta download is saved as the patch's MD5 plus ".patch" and merged later. A full
            // download goes straight to its final MD5 name.
            dest = new File(downloadPath + update.fileMd5 + ".patch");
        } else {
            dest = new File(downloadPath + update.fullFileMd5);
        }
        startDownload(update, dest);
    }

    /**
     * 判断下载目录有没有包
     *
     * @param update      更新包信息
     * @param downloadDir 下载目录
     * @return ture为有包，false没有相应的包
     */
    private boolean hasLocalPackage(Update update, File downloadDir) {

        // listFiles returns null when the directory is missing or cannot be read, which counts as
        // no package.
        if (downloadDir.listFiles() == null) {
            return false;
        }
        // Any file whose content matches fullFileMd5 counts, whatever its name. Each file's MD5 is
        // also calculated for the log line.
        for (File file : downloadDir.listFiles()) {
            Logger.info("Local file " + file.getAbsolutePath() + " md5 : " + Md5Utils.calculate(file) + ", update fullFileMd5 md5 : " + update.fullFileMd5);
            if (Md5Utils.verify(update.fullFileMd5, file)) {
                return true;
            }
        }
        return false;
    }

    private void updateNotificationProgress() {
        // The bar's maximum is 100, matching the percent kept in lastProgress.
        notification.contentView.setProgressBar(R.id.progressBar, 100, lastProgress, false);
        notification.contentView.setTextViewText(R.id.progressText, getString(R.string.downloadProgress) + lastProgress + "%");
        notification.contentView.setImageViewResource(R.id.notificationIcon, getApplicationInfo().icon);
        notificationManager.notify(notificationId, notification);
    }

    private void startDownload(final Update update, File dest) {

        UpdateDownloader.getInstance(getApplicationContext()).download(getApplicationContext(), update, dest, new DownloadListener() {

            @Override
            public void onStart() {
                broadcastStart(update);
                updateNotificationProgress();
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                if (totalBytes == 0) {
                    Logger.info("文件大小为0");
                }
                // Percent of bytes received: 512 of 2048 bytes gives 51200 / 2048 = 25. A zero
                // total counts as complete, and the result is capped at 100.
                int progress = totalBytes == 0 ? 100 : (int) ((currentBytes * 100) / totalBytes);
                progress = Math.min(progress, 100);
                Logger.info("Download " + progress + "%");
                if (lastProgress != progress) {
                    broadcastProgress(update, progress);
                    lastProgress = progress;
                    updateNotificationProgress();
                }
                lastProgress = progress;
            }

            @Override
            public void onSuccess(File file) {
                // 文件准备就绪时，校验MD5
                if (!Md5Utils.verify(update.fileMd5, file)) {
                    Logger.error("下载文件损坏");
                    file.delete();
                    broadcastFailed(update, DownloadError.LOCAL_FILE_INVALID.getCode(), DownloadError.LOCAL_FILE_INVALID.getMessage());
                } else if (update.delta) {
                    Logger.info("合并差分包 " + file.getPath());
                    // The merge runs as an AsyncTask. The second argument only has to exist, since
                    // doInBackground needs at least two strings.
                    new BspatchTask(update).execute(file.getPath(), "download");
                } else {
                    Logger.info("安装整包 " + file.getPath());
                    notificationManager.cancel(notificationId);
                    installApk(file, update);
                }
                // stopSelf is called on every outcome; in the delta case that is right after the
                // merge task starts.
                stopSelf();
            }

            @Override
            public void onError(DownloadError error, String errorMessage) {
                // The user sees the error code in a toast, while clients get the downloader's own
                // message.
                ToastUtil.show(DownLoadService.this, getString(R.string.downloadFailed) + error.getCode());
                notificationManager.cancel(notificationId);
                broadcastFailed(update, error.getCode(), errorMessage);
                stopSelf();
            }
        });
    }

    @Deprecated
    private class BspatchTask extends AsyncTask<String, String, File> {
        private Update update;

        public BspatchTask(Update update) {
            this.update = update;
        }

        @Override
        protected File doInBackground(String... strings) {
            File oldFile = AppInfo.getApkFile(DownLoadService.this);
            File patch;
            File newFile;
            // Returns null, and onPostExecute gives up, when the installed APK is not found, fewer
            // than two arguments arrive or there is no update.
            if (oldFile == null || strings.length < 2 || update == null) {
                return null;
            }
            patch = new File(strings[0]);
            newFile = new File(downloadPath + update.fullFileMd5);
            Logger.info("开始合并差分包，原包路径" + oldFile.getPath() + " 合并后生成路径：" + newFile.getPath() + " 差分包路径：" + patch.getPath());
            // Writes the merged APK under the full-package MD5 name, where hasLocalPackage will
            // find it. The patch is deleted afterwards.
            DeltaUpdate.bspatch(oldFile.getPath(), newFile.getPath(), patch.getPath());
            Logger.info("结束合并差分包");
            patch.delete();
            return newFile;
        }


        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread after doInBackground. A null file means the merge was
            // skipped.
            if (file == null) {
                Logger.error("patch error");
                return;
            }
            if (TextUtils.isEmpty(update.fullFileMd5)) {
                Logger.error("fullFileMd5 incorrect " + update.fullFileMd5);
                return;
            }
            // The merged file must hash to fullFileMd5; otherwise it is deleted and clients get
            // LOCAL_FILE_INVALID.
            if (Md5Utils.verify(update.fullFileMd5, file)) {
                Logger.info("安装合并完差分的整包");
                installApk(file, update);
            } else {
                Logger.error("bspatch failed, make sure local app is the one you upload" + update.fullFileMd5);
                file.delete();
                broadcastFailed(update, DownloadError.LOCAL_FILE_INVALID.getCode(), DownloadError.LOCAL_FILE_INVALID.getMessage());
            }
        }

    }

    private void broadcastFailed(Update update, int responseCode, String message) {
        Logger.info("failed message is " + message + "response code is " + responseCode);
        // beginBroadcast and finishBroadcast must be paired, and items are read by index between
        // them. A RemoteException from one client is printed, and the loop goes on to the rest.
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onDownloadFailed(update, responseCode, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastShowDialog(Update update) {
        Logger.info("show dialog");
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onShowUpdateDialog(update);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastStart(Update update) {
        Logger.info("start");
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onDownloadStart(update);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastSuccess(Update update, String fileAbsolutePath) {
        Logger.info("success file is " + fileAbsolutePath);
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onDownloadSuccess(update, fileAbsolutePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastProgress(Update update, int progress) {
        Logger.info("progress is " + progress);
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onDownloadUpdate(update, progress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }
}
