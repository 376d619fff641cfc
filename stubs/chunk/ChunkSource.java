// Stands in for ExoPlayer's ChunkSource (named by source.dash.a_2 only): an empty type.
package chunk;

public interface ChunkSource {
}
