package teldedor.classicalradio;

/**
 * How the player takes a track.
 */
public enum PlayerType {
	STREAM
}
