// Stands in for ExoPlayer's DashManifest (named by source.dash.a_2 only): an empty type.
package dash;

public class DashManifest {
}
