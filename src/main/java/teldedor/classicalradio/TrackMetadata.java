package teldedor.classicalradio;

/**
 * What is known of a track: for a live stream, what its station server tells (status, listeners,
 * bitrate and the song title); for a file, its tags (title, artist, album and year).
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";
	String artist = "";
	String album = "";
	String year = "";

	/**
	 * The one result that stands for "nothing known".
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song a stream plays now, or a file's title tag; empty if not known.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
