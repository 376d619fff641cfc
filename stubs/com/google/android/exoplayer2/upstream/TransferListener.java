// Stands in for ExoPlayer's TransferListener (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
