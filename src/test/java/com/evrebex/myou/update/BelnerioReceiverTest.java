/*
 * Drives BelnerioReceiver directly with broadcast intents. A download broadcast should post a
 * notification whose click intent, fed back to the receiver, starts an install of the downloaded
 * file. Install broadcasts whose paths lead outside the download directory should start nothing.
 */
package com.evrebex.myou.update;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import com.evrebex.myou.R;

import com.evrebex.myou.update.model.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.UpdateFixtures.fetchUpdate;

@RunWith(RobolectricTestRunner.class)
public class BelnerioReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BelnerioReceiver receiver = new BelnerioReceiver();

    private void install(String path) {
        // Install broadcasts carry the file path in the apkFilePath extra, the same extra that is
        // read back from the notification's click intent.
        receiver.onReceive(app, new Intent("action.broadcast.myota.install").putExtra("apkFilePath", path));
    }

    @Test
    public void downloadPostsTheNotificationWhoseIntentInstalls() throws Exception {
        Update update = fetchUpdate();
        Parcel parcel = Parcel.obtain(); // the broadcast arrives parcelled, as from another app
        // After the round trip through a parcel, the Update extra can only be rebuilt through a
        // class loader that can find Update, which is why the extras class loader is set before
        // the receiver reads it.
        new Intent("action.broadcast.myota.download").putExtra(Update.KEY, update).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(Update.class.getClassLoader());
        receiver.onReceive(app, intent);

        // getNotification returns null if nothing was posted under id 333, so a missing
        // notification fails on the next line.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(333);
        View shown = n.contentView.apply(app, new FrameLayout(app)); // the layout inflates
        assertEquals(View.GONE, shown.findViewById(R.id.third).getVisibility());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        // The expected path is the download directory followed directly by fullFileMd5, with no
        // separator or extension added.
        String path = UpdateSettings.getDownloadPath(app) + update.fullFileMd5;
        assertEquals(path, click.getStringExtra("apkFilePath"));
        receiver.onReceive(app, click);
        assertEquals(Uri.fromFile(new File(path)), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void installRefusesFilesOutsideTheDownloadPath() {
        String dir = UpdateSettings.getDownloadPath(app);
        // One path steps up through a parent directory. The other names a sibling directory that
        // shares the download path's prefix: the trailing separator is dropped and 2 is added. A
        // prefix match alone would not catch the second one.
        install(dir + "../x.apk");
        install(dir.substring(0, dir.length() - 1) + "2/x.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
