/*
 * Drives app self-update: it asks a remote endpoint whether a newer build exists, reports the
 * outcome to a listener as numeric status codes, and hands downloads to a bound download service
 * over a binder interface. Each public update entry point first stores an update mode in
 * UpdateSettings and then calls startUpdateIfAllowed. That method checks the network and Wi-Fi
 * state, builds a query URL from app identity, device data, the stored policy id and extra params,
 * and runs UpdateChecker. Its callback routes into handleUpdateResult or handleErrorResponse,
 * which pick a download type from the stored mode and the update's flags. Until the service is
 * bound, the chosen download waits in pendingUpdate, and service events return through
 * UpdateServiceCallback to the download listener.
 */
package com.evrebex.myou.update;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import utils.AppInfo;
import utils.DeviceInfo;
import utils.ExceptionUtils;
import utils.Logger;
import utils.Md5Utils;
import utils.NetworkUtils;
import utils.PolicyStore;
import utils.ToastUtil;

import helper.ApkInstaller;
import x1.CacheManager;
import y1.SdkVersion;
import update.UpdateChecker;

import com.evrebex.myou.IDownloadInterface;
import com.evrebex.myou.IDownloadListener;
import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.update.model.BelneRioError;
import com.evrebex.myou.update.model.Update;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class BelneRioUpdateAgent {
    /**
     * Extra query pairs appended to every check URL; the list is static, so every agent instance
     * shares it, and addUpdateParam keeps at most one pair per key.
     */
    private static final List<BasicNameValuePair> updateParams = new LinkedList<>();
    /**
     * Static gate read by startUpdateIfAllowed; it defaults to true, so checks are refused without
     * Wi-Fi until setUpdateOnlyWifi(false) is called.
     */
    private static boolean onlyWifi = true;
    private Application application;
    private BelneRioUpdateListener updateListener;
    private BelneRioDownloadListener downloadListener;
    /**
     * One stub object is registered with the service on each connect and unregistered on
     * disconnect; it forwards service events to downloadListener.
     */
    private UpdateServiceCallback serviceCallback = new UpdateServiceCallback();
    /**
     * Null until onServiceConnected runs and null again after a disconnect; callers test it to
     * choose between starting a download now and deferring it.
     */
    private IDownloadInterface updateService;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one deferred download, so a later deferral overwrites an earlier one;
     * onServiceConnected consumes it.
     */
    private PendingUpdate pendingUpdate;
    /**
     * Kept so that a rebind can unbind the previous connection first.
     */
    private ServiceConnection connection;

    public BelneRioUpdateAgent(Application application, boolean showLog) {
        this.application = application;
        setLog(showLog);
        // Binding is asynchronous, so updateService stays null until onServiceConnected runs, even
        // right after construction.
        bindDownloadService();
    }

    private void bindDownloadService() {
        // Unbinding the old connection first leaves only one bound connection per agent when
        // startDownload triggers a rebind.
        if (connection != null) {
            application.unbindService(connection);
        }
        Intent intent = new Intent(application, DownLoadService.class);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                updateService = IDownloadInterface.Stub.asInterface(service);
                try {
                    updateService.registerCallback(serviceCallback);
                    // Replays a download requested before the binder existed, with its type and
                    // update unchanged, then clears it so it runs only once.
                    if (pendingUpdate != null) {
                        updateService.startDownload(pendingUpdate.type, pendingUpdate.update);
                        pendingUpdate = null;
                    }
                } catch (RemoteException e) {
                    // If registerCallback or startDownload throws, the error is only printed and
                    // pendingUpdate is not cleared.
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                try {
                    updateService.unregisterCallback(serviceCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                updateService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running.
        application.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 设置是否显示log
     *
     * @param enabled true 显示
     */
    public void setLog(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    public void setToast(boolean enabled) {
        ToastUtil.setEnabled(enabled);
    }

    /**
     * 调用该方法，sdk会从服务器检测是否有更新
     */
    public synchronized void update() {
        // Passing three nulls makes startUpdateIfAllowed use the configured app key, the package
        // name and the installed version code.
        update(null, null, null);
    }

    // 仅仅是检测更新，不会下载
    public synchronized void updateOnlyCheck() {
        // The mode is stored before the check starts because handleUpdateResult reads it back from
        // UpdateSettings to decide whether and how to download.
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.CheckOnly);
        startUpdateIfAllowed(null, null, null);
    }

    public synchronized void updateOnlyDownload() {
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.DownloadOnly);
        startUpdateIfAllowed(null, null, null);
    }

    public void silentUpdate() {
        silentUpdate(null, null, null);
    }

    // 强制更新
    public void forceUpdate() {
        forceUpdate(null, null, null);
    }

    public synchronized void update(String appKey, String packageName, String versionCode) {
        // With Normal mode, a found update gets download type 2 unless the update itself is
        // flagged as forced or silent.
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.Normal);
        startUpdateIfAllowed(appKey, packageName, versionCode);
    }

    // 仅仅是检测更新，不会下载
    public synchronized void updateOnlyCheck(String appKey, String packageName, String versionCode) {
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.CheckOnly);
        startUpdateIfAllowed(appKey, packageName, versionCode);
    }

    public synchronized void updateOnlyDownload(String appKey, String packageName, String versionCode) {
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.DownloadOnly);
        startUpdateIfAllowed(appKey, packageName, versionCode);
    }

    public void forceUpdate(String appKey, String packageName, String versionCode) {
        // ForceUpgrade mode makes handleUpdateResult use download type 0 unless the mode check for
        // DownloadOnly comes first.
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.ForceUpgrade);
        startUpdateIfAllowed(appKey, packageName, versionCode);
    }

    public void silentUpdate(String appKey, String packageName, String versionCode) {
        // SilenceDownload mode yields type 1 unless the update is forced, because the forced test
        // is checked earlier.
        UpdateSettings.setUpdateMode(application, UpdateSettings.UpdateMode.SilenceDownload);
        startUpdateIfAllowed(appKey, packageName, versionCode);
    }


    public void startDownload(Update update) {
        startDownload(update, true);
    }

    public void startDownload(Update update, boolean isAutoInstall) {
        // Only real updates reach the service; a null object or one with hasUpdate false is logged
        // and dropped.
        if (update == null || !update.hasUpdate) {
            Logger.error("update is null or has not update");
            return;
        }


        // Auto-install maps to type 0, the same type the forced path in handleUpdateResult uses;
        // otherwise type 3, the same type DownloadOnly mode uses.
        int downloadType = isAutoInstall ? 0 : 3;
        try {

            // When bound, the download starts at once; otherwise the service is rebound and the
            // request is parked until onServiceConnected replays it.
            if (updateService != null) {
                updateService.startDownload(downloadType, update);
            } else {
                bindDownloadService();
                pendingUpdate = new PendingUpdate(downloadType, update);
            }
        } catch (Exception e) {
            Logger.error("调用startDownload 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public void setDownloadPath(String path) {
        UpdateSettings.setDownloadPath(application, path);
    }


    public void setUpdateAutoPopup(boolean isAutoPopup) {
        try {
            UpdateSettings.setUpdateAutoPopup(application, isAutoPopup);
        } catch (Exception e) {
            Logger.error("调用setUpdateAutoPopup 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public File getUpdateDownloaded(Update update) {
        if (update == null) {
            Logger.error("update is null");
            return null;
        }
        try {

            // Finds the package by content, not by name: it hashes each file in the download
            // directory and returns the first whose MD5 matches update.fileMd5.
            File downloadDir = new File(UpdateSettings.getDownloadPath(application));
            final File[] files = downloadDir.listFiles();
            // listFiles returns null when the directory does not exist or is not a directory, and
            // then the method falls through to return null.
            if (files != null && files.length > 0) {
                for (File file : files) {

                    if (Md5Utils.verify(update.fileMd5, file)) {
                        return file;
                    }
                }
            }

            Logger.error("找不到更新包 ");
        } catch (Exception e) {
            Logger.error("调用getUpdateDownloaded 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
        return null;
    }

    public void startInstall(File file) {
        if (application == null || file == null) {
            Logger.error("context is null or file is null");
            return;
        }
        try {
            ApkInstaller.install(application.getBaseContext(), file);
        } catch (Exception e) {
            Logger.error("调用getUpdateDownloaded 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public void setDownloadListener(BelneRioDownloadListener downloadListener) {
        // A null listener is ignored and the previous one is kept, so this setter cannot clear the
        // listener.
        if (downloadListener == null) {
            Logger.error("BelneRioDownloadListener is null");
            return;
        }
        this.downloadListener = downloadListener;
    }

    public BelneRioDownloadListener getDownloadListener() {
        return downloadListener;
    }

    private void checkUpdateWithConfig() {
        // The check identity comes from configuration and the running app: the configured key,
        // this package's name and its installed version code.
        final String appKey = BelneRioConfig.getAppKey(application);
        String packageName = application.getPackageName();
        String versionCode = String.valueOf(AppInfo.getVersionCode(application));

        doCheckUpdate(appKey, packageName, versionCode);
    }

    private void doCheckUpdate(String appKey, String packageName, String versionCode) {
        // Any empty value aborts the check after a log line, and no listener callback is made.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {

            Logger.error("param in doCheckUpdate is empty");
            return;
        }
        UpdateSettings.saveAppInfo(application, packageName, versionCode);

        // buildUpdateUrl returns null when the URI cannot be built; the check is then abandoned
        // without telling the listener.
        URL url = buildUpdateUrl(appKey, packageName, versionCode);
        if (url == null) {
            return;
        }

        UpdateChecker.UpdateCallback callback = new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpdateAvailable(Update update) {
                Logger.info("update is " + update);
                handleUpdateResult(update);
            }

            @Override
            public void onNoUpdate() {
                notifyCheckCompleted();
            }

            @Override
            public void onError(BelneRioError error) {
                Logger.error("onErrorResponse " + error.code + ":" + error.message);
                handleErrorResponse(error);
            }
        };
        // Results arrive through the callback above: a found update goes to handleUpdateResult, no
        // update to notifyCheckCompleted, an error to handleErrorResponse.
        new UpdateChecker(callback).checkUpdate(url);

    }

    private synchronized void startUpdateIfAllowed(final String appKey, final String packageName, final String versionCode) {


        Logger.debug("start to update");
        if (application == null) {
            Logger.error("context is null");
            return;
        }


        try {

            // Without any network the listener gets onUpdateError(4) and no request is sent.
            if (!NetworkUtils.isNetworkAvailable(application)) {
                if (updateListener != null) {
                    updateListener.onUpdateError(4);
                }
                return;
            }

            // Example: on mobile data with onlyWifi still true, the listener gets onUpdateError(2)
            // and no request is made.
            if (!NetworkUtils.isWifiConnected(application) && onlyWifi) {
                Logger.error("Wifi is not connected");
                if (updateListener != null) {
                    updateListener.onUpdateError(2);
                }
                Log.d("BelneRioUpdateAgent", "not wifi");
                return;
            }

            // Only the all-null case falls back to configuration; a mix such as ("key", null, "5")
            // goes to doCheckUpdate, which rejects the empty value.
            if (appKey == null && packageName == null && versionCode == null) {
                checkUpdateWithConfig();
            } else {
                doCheckUpdate(appKey, packageName, versionCode);
            }
            Log.d("BelneRioUpdateAgent", "wifi");
        } catch (Exception e) {
            // Failures in the gate or the check are only logged; the listener gets no callback.
            Logger.error("调用update 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }

    }

    private void handleUpdateResult(Update update) {

        if (update.hasUpdate) {

            Log.i("tkw", "update.policId=" + update.policyId);
            // An update is skipped only if it is not forced and its versionCode equals the stored
            // ignore version. Example: after setIgnoreVersion(12), a non-forced version 12 gives
            // status 7 and no download, while a forced version 12 still proceeds.
            if (!update.isForceUpdate &&
                    update.versionCode == UpdateSettings.getIgnoreVersion(application)) {

                if (updateListener != null) {
                    Logger.info("ignore");
                    updateListener.onUpdateReturned(7, update);
                    // Here the policy id is stored only when a listener is set.
                    PolicyStore.savePolicyId(application, update.policyId);
                }
                return;
            }

            // success
            if (updateListener != null) {
                // Status 0 is reported before any download starts, in every mode including
                // CheckOnly.
                updateListener.onUpdateReturned(0, update);
            }


            // CheckOnly ends after reporting the found update.
            if (UpdateSettings.getUpdateMode(application) == UpdateSettings.UpdateMode.CheckOnly) {
                return;
            }

            int type;
            // The order of tests sets priority: DownloadOnly mode first, then forced by mode or
            // flag, then silent by mode or flag, else type 2. Example: Normal mode with both
            // isForceUpdate and isSilentDown true gives type 0.
            if (UpdateSettings.getUpdateMode(application) == UpdateSettings.UpdateMode.DownloadOnly) {
                type = 3;
            } else if (UpdateSettings.getUpdateMode(application) == UpdateSettings.UpdateMode.ForceUpgrade || update.isForceUpdate) {
                type = 0;
            } else if (UpdateSettings.getUpdateMode(application) == UpdateSettings.UpdateMode.SilenceDownload || update.isSilentDown) {
                type = 1;
            } else {
                type = 2;
            }
            Logger.info("Do Update Type " + type);

            // Saving the policy id means the next buildUpdateUrl sends it as the policyId
            // parameter.
            PolicyStore.savePolicyId(application, update.policyId);

            if (updateService != null) {
                try {
                    updateService.startDownload(type, update);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Unlike startDownload, no rebind happens here; the parked request waits for an
                // onServiceConnected callback.
                pendingUpdate = new PendingUpdate(type, update);
            }
        } else {
            if (updateListener != null) {
                // Status 1 comes with the update object, unlike status 3, which is sent with null.
                updateListener.onUpdateReturned(1, update);
            }

            // Cache clearing on a no-update answer only happens when the configuration enables it.
            if (BelneRioConfig.getClearCacheWhenNoUpdate()) {
                CacheManager.clearOnNoUpdate(application);
            }
        }

    }

    private void notifyCheckCompleted() {
        if (updateListener != null) {
            // Status 3 comes from the checker's onNoUpdate path, separate from status 1, which
            // comes from a response whose hasUpdate is false.
            updateListener.onUpdateReturned(3, null);
        }
    }


    /**
     * 重新设置下载路径，用于适配Android N
     *
     * @param path 手机本地存储的路径
     */
    public static final void setAndroidNDownloadPath(String path) {
        UpdateSettings.setAndroidNDownloadPath(path);
    }

    public void setUpdateOnlyWifi(boolean onlyWifi) {
        // This instance method writes the static field, so it changes the gate for every agent.
        BelneRioUpdateAgent.onlyWifi = onlyWifi;
    }

    public void addUpdateParam(String key, String value) {
        if (key == null || value == null) {
            Logger.error("updateParams is null");
            return;
        }
        try {
            // Removing first gives replace semantics: add("ch","a") then add("ch","b") leaves only
            // ch=b.
            removeUpdateParam(key);
            updateParams.add(new BasicNameValuePair(key, value));
        } catch (Exception e) {
            Logger.error("调用addUpdateParam 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public void removeUpdateParam(String key) {
        if (key == null) {
            Logger.error("the key that you want to remove is null");
            return;
        }
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<BasicNameValuePair> removePairs = new LinkedList<>();
        for (BasicNameValuePair pair : updateParams) {
            if (key.equals(pair.getName())) {
                removePairs.add(pair);
            }
        }
        updateParams.removeAll(removePairs);
    }

    public int getIgnoreVersion() {
        // Returns -1 when reading the stored value throws.
        int ignoreVersion = -1;
        try {
            ignoreVersion = UpdateSettings.getIgnoreVersion(application);
        } catch (Exception e) {

        }
        return ignoreVersion;
    }

    public void setIgnoreVersion(int versionCode) {
        // Zero and negative values are rejected, and the stored ignore version stays unchanged.
        if (versionCode <= 0) {
            Logger.error("versionCode <= 0");
            return;
        }
        try {
            UpdateSettings.setIgnoreVersion(application, versionCode);
        } catch (Exception e) {
            Logger.error("调用setIgnoreVersion 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public void setDownloadAutoInstall(boolean isAutoInstall) {
        try {
            UpdateSettings.setDownloadAutoInstall(application, isAutoInstall);
        } catch (Exception e) {
            Logger.error("调用setDownloadAutoInstall 接口出错");
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }


    public void clearCache() {
        CacheManager.clearCache(application);
    }

    public void setCacheSize(long size) {
        UpdateSettings.setCacheSize(application, size);
    }

    /**
     * set the update listener
     *
     * @param updateListener BelneRioUpdateListener
     */
    public void setUpdateListener(BelneRioUpdateListener updateListener) {
        if (updateListener == null) {
            Logger.error("BelneRioUpdateListener is null");
            return;
        }
        this.updateListener = updateListener;
    }


    private void handleErrorResponse(BelneRioError error) {
        if (updateListener != null) {
            // Tests run in order: an app key error gives 10; any code from 500 to 599 gives 11,
            // since 503 / 100 is 5; a message of exactly "IOException" gives 13; anything else
            // gives 14.
            if (error.code == BelneRioError.CODE_APPKEY_ERROR) {
                updateListener.onUpdateReturned(10, null);
            } else if (error.code / 100 == 5) {
                updateListener.onUpdateReturned(11, null);
            } else if ("IOException".equals(error.message)) {
                updateListener.onUpdateReturned(13, null);
            } else {
                updateListener.onUpdateReturned(14, null);
            }
        }
    }

    private URL buildUpdateUrl(String appKey, String packageName, String versionCode) {
        // Fixed pairs come first, optional device and policy pairs next, and user params last; a
        // user param named like a fixed one is added as a second pair, not a replacement.
        List<BasicNameValuePair> paramsList = new LinkedList<>();
        paramsList.add(new BasicNameValuePair("appKey", appKey));
        paramsList.add(new BasicNameValuePair("packageName", packageName));
        paramsList.add(new BasicNameValuePair("versionCode", versionCode));
        paramsList.add(new BasicNameValuePair("platform", "android_app"));

        String deviceMac = DeviceInfo.getMacAddress(application);
        // The MAC is sent only as six colon-separated hex pairs such as 0A:1b:2C:3d:4E:5f; a
        // dash-separated form is dropped.
        if (!TextUtils.isEmpty(deviceMac) && deviceMac.matches("^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})$")) {
            paramsList.add(new BasicNameValuePair("deviceMac", deviceMac));
        }

        String deviceId = DeviceInfo.getDeviceId(application);
        if (!TextUtils.isEmpty(deviceId)) {
            paramsList.add(new BasicNameValuePair("deviceId", deviceId));
        }

        String policyId = PolicyStore.getPolicyId(application);
        Logger.debug("policyId =" + policyId);
        if (!TextUtils.isEmpty(policyId)) {
            paramsList.add(new BasicNameValuePair("policyId", policyId));
        }

        String sdkVersion = SdkVersion.getVersion();
        if (!TextUtils.isEmpty(sdkVersion)) {
            paramsList.add(new BasicNameValuePair("sdkVersion", sdkVersion));
        }
        paramsList.add(new BasicNameValuePair("updateType", "manualUpdate"));

        paramsList.addAll(updateParams);


        try {
            // Port -1 means the scheme's default port; the query is form-encoded as UTF-8, and the
            // fragment is null.
            URI uri = URIUtils.createURI("https", BelneRioConfig.getHostName(), -1, "/api/v1/update/",
                    URLEncodedUtils.format(paramsList, "utf-8"), null);
            URL url = uri.toURL();
            Logger.debug("url =" + url);
            return url;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Download type and update stored together until the service binder is available.
     */
    private static final class PendingUpdate {
        int type;
        Update update;

        public PendingUpdate(int type, Update update) {
            this.type = type;
            this.update = update;
        }
    }

    /**
     * Forwards each service event to downloadListener when one is set and drops it otherwise; some
     * calls reorder arguments, such as onDownloadSuccess(update, path) becoming (path, update).
     */
    private final class UpdateServiceCallback extends IDownloadListener.DownloadListenerStub {
        @Override
        public void onDownloadStart(Update update) throws RemoteException {
            Logger.info("onDownloadStart");
            if (downloadListener != null) {
                downloadListener.onDownloadStart(update);
            }
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
            Logger.info("basicTypes");

            if (downloadListener != null) {
                downloadListener.basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
            }
        }


        @Override
        public void onDownloadSuccess(Update update, String path) throws RemoteException {
            Logger.info("onDownloadSuccess " + path);

            if (downloadListener != null) {
                downloadListener.onDownloadSuccess(path, update);
            }
        }

        @Override
        public void onDownloadUpdate(Update update, int progress) throws RemoteException {
            Logger.info("onDownloadUpdate " + progress);
            if (downloadListener != null) {
                downloadListener.onDownloadUpdate(progress, update);
            }
        }

        @Override
        public void onReadyInstall(Update update) throws RemoteException {
            Logger.info("onReadyInstall");
            if (downloadListener != null) {
                downloadListener.onReadyInstall(update);
            }
        }

        @Override
        public void onShowUpdateDialog(Update update) throws RemoteException {
            Logger.info("onShowUpdateDialog");
            if (downloadListener != null) {
                downloadListener.onShowUpdateDialog(update);
            }
        }

        @Override
        public void onDownloadFailed(Update update, int errCode, String message) throws RemoteException {
            Logger.info("onDownloadFailed code " + errCode + " message " + message);

            if (downloadListener != null) {
                downloadListener.onDownloadFailed(errCode, message, update);
            }
        }
    }
}
