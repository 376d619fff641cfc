// Stands in for ExoPlayer's Util: SDK_INT and castNonNull.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static <T> T castNonNull(T value) {
        return value;
    }
}
