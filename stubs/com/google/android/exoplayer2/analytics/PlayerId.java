// Stands in for ExoPlayer's PlayerId (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.analytics;

public class PlayerId {
}
