/*
 * Gives notification builders tied to one fixed channel id that is used for update notifications.
 */
package helper;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String CHANNEL_ID = "belnerio_update";

    public static NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }
}
