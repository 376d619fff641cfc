// Stands in for ExoPlayer's ChunkSource (named by DashChunkSource only): an empty type.
package com.google.android.exoplayer2.source.chunk;

public interface ChunkSource {
}
