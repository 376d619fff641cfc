// Stands in for ExoPlayer's manifest type (named by source.dash.a_2 only): an empty type.
package manifest;

public class Manifest {
}
