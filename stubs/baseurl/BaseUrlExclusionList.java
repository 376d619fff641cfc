// Stands in for ExoPlayer's BaseUrlExclusionList (named by source.dash.a_2 only): an empty type.
package baseurl;

public class BaseUrlExclusionList {
}
