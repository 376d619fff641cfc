// Stands in for ExoPlayer's DataSpec under its obfuscated name: a = uri, g = position,
// h = length (-1 for up to the end).
package d4;

import android.net.Uri;

public final class p_2 {
    public final Uri a;
    public final long g;
    public final long h;

    public p_2(Uri uri, long position, long length) {
        a = uri;
        g = position;
        h = length;
    }
}
