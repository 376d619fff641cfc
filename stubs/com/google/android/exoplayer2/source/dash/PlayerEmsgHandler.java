// Stands in for ExoPlayer's PlayerEmsgHandler and its PlayerTrackEmsgHandler (named by
// DashChunkSource only): empty types.
package com.google.android.exoplayer2.source.dash;

public final class PlayerEmsgHandler {
    public static final class PlayerTrackEmsgHandler {
    }
}
