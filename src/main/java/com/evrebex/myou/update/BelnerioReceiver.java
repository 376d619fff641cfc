/*
 * Handles two broadcast actions: a download action carrying an Update, which posts a notification,
 * and an install action carrying an APK path, which installs that file only if it lies inside the
 * configured download directory. Tapping the notification sends the install broadcast back to this
 * receiver, with the path built from the download directory and the update's full-file MD5. The
 * install branch therefore checks every path the same way, whether it comes from the notification
 * or from any other sender of that action.
 */
package com.evrebex.myou.update;

import helper.ApkInstaller;
import helper.NotificationHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.evrebex.myou.R;
import com.evrebex.myou.update.model.Update;

import java.io.File;
import java.io.IOException;

public class BelnerioReceiver extends BroadcastReceiver {
    private final int notificationId = 333;

    private static boolean isInDownloadDir(Context context, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks, so a path like dl/../other.apk fails the
        // check. The trailing separator keeps a sibling such as /data/dl2/x.apk from matching the
        // prefix /data/dl.
        String base = new File(UpdateSettings.getDownloadPath(context)).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void showDownloadNotification(Context context, Update update) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.download_layout);
        builder.setContent(rv);
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
        Notification n = builder.build();
        // 设置各视图的显示状态
        n.contentView.setViewVisibility(R.id.first, View.VISIBLE);
        n.contentView.setViewVisibility(R.id.third, View.GONE);
        n.contentView.setViewVisibility(R.id.fourth, View.GONE);

        Intent install = new Intent("action.broadcast.myota.install");
        // The path is the download directory string followed directly by fullFileMd5, and
        // isInDownloadDir checks it again when the broadcast arrives.
        install.putExtra("apkFilePath", UpdateSettings.getDownloadPath(context) + update.fullFileMd5);
        // 添加notification的点击响应事件
        n.contentIntent = PendingIntent.getBroadcast(context, notificationId,
                install, PendingIntent.FLAG_CANCEL_CURRENT);

        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // 显示在任务栏上
        notificationManager.notify(notificationId, n);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("action.broadcast.myota.download".equals(action)) {
            try {
                // A missing extra gives null, so showDownloadNotification throws, and the catch
                // below logs the error.
                Update update = intent.getParcelableExtra(Update.KEY);
                showDownloadNotification(context, update);

            } catch (Exception e) {
                Log.e("CareOTAReceiver", e.toString());
            }
        } else if ("action.broadcast.myota.install".equals(action)) {
            try {
                // Without the extra, new File(null) throws a NullPointerException, which the catch
                // below logs.
                String filePath = intent.getStringExtra("apkFilePath");
                File apkFile = new File(filePath);
                if (!isInDownloadDir(context, apkFile)) {
                    Log.e("CareOTAReceiver", "apk file is outside the download path");
                    return;
                }
                ApkInstaller.install(context, apkFile);
            } catch (Exception e) {
                Log.e("CareOTAReceiver", e.toString());
            }
        }
    }
}
