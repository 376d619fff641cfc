// Stands in for ExoPlayer's BaseDataSource: the data source operations (open, read, getUri, close)
// and the transfer bookkeeping a source reports through transferInitializing, transferStarted,
// bytesTransferred and transferEnded.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public abstract class BaseDataSource {
    // The spec of the transfer under way (set when it starts, cleared when it ends), and the bytes
    // it has moved.
    DataSpec dataSpec;
    long bytesTransferred;

    // isNetwork told listeners whether the transfer crosses the network; no listener is kept here.
    protected BaseDataSource(boolean isNetwork) {
    }

    public abstract long open(DataSpec dataSpec) throws IOException;

    public abstract int read(byte[] buffer, int offset, int readLength) throws IOException;

    public abstract Uri getUri();

    public abstract void close() throws IOException;

    protected final void transferInitializing(DataSpec dataSpec) {
        bytesTransferred = 0;
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
    }

    protected final void bytesTransferred(int bytes) {
        bytesTransferred += bytes;
    }

    protected final void transferEnded() {
        dataSpec = null;
    }
}
