// Stands in for ExoPlayer's BaseDataSource under its obfuscated name: the data source operations
// (i = open, c = read, o = uri, close) and the transfer bookkeeping a source reports through
// s (initializing), t (started), q (bytes transferred) and r (ended).
package d4;

import android.net.Uri;

import java.io.IOException;

public abstract class g_2 {
    // The spec of the transfer under way (set when it starts, cleared when it ends), and the bytes
    // it has moved.
    p_2 dataSpec;
    long bytesTransferred;

    // isNetwork told listeners whether the transfer crosses the network; no listener is kept here.
    protected g_2(boolean isNetwork) {
    }

    public abstract long i(p_2 spec) throws IOException;

    public abstract int c(byte[] buffer, int offset, int readLength) throws IOException;

    public abstract Uri o();

    public abstract void close() throws IOException;

    protected final void s(p_2 spec) {
        bytesTransferred = 0;
    }

    protected final void t(p_2 spec) {
        dataSpec = spec;
    }

    protected final void q(int bytes) {
        bytesTransferred += bytes;
    }

    protected final void r() {
        dataSpec = null;
    }
}
