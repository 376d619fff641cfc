// Stands in for ExoPlayer's BaseUrlExclusionList (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.source.dash;

public class BaseUrlExclusionList {
}
