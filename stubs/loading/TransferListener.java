// Stands in for ExoPlayer's TransferListener (named by source.dash.a_2 only): an empty type.
package loading;

public interface TransferListener {
}
