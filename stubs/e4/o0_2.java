// Stands in for ExoPlayer's Util under its obfuscated name: a = SDK_INT, j = castNonNull.
package e4;

import android.os.Build;

public final class o0_2 {
    public static final int a = Build.VERSION.SDK_INT;

    public static <T> T j(T value) {
        return value;
    }
}
