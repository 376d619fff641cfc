// Stands in for ExoPlayer's Format (named by source.dash.a_2 only): an empty type.
package format;

public class Format {
}
