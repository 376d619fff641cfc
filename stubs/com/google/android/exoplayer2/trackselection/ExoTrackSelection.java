// Stands in for ExoPlayer's ExoTrackSelection (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.trackselection;

public interface ExoTrackSelection {
}
