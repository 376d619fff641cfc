// Stands in for ExoPlayer's PlayerId (named by source.dash.a_2 only): an empty type.
package player;

public class PlayerId {
}
