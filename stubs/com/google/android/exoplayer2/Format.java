// Stands in for ExoPlayer's Format (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2;

public class Format {
}
