// Stands in for ExoPlayer's DashManifest (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.source.dash.manifest;

public class DashManifest {
}
