/*
 * Shows a short toast unless toasts were turned off with setEnabled(false); they start out
 * enabled.
 */
package utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void show(Context context, String msg) {
        if (enabled) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
