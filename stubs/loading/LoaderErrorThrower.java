// Stands in for ExoPlayer's LoaderErrorThrower (named by source.dash.a_2 only): an empty type.
package loading;

public interface LoaderErrorThrower {
}
