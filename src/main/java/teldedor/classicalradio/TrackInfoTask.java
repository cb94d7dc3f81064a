package teldedor.classicalradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what is known of a track in the background and hands it to its callback. A cancelled
 * lookup hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
	public interface Callback {
		void done(String url, TrackMetadata metadata);
	}

	protected final Callback callback;
	protected String url;

	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.done(url, metadata);
	}

	/**
	 * Reads the tags of the file that the retriever was given. A missing tag is empty.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata tags = new TrackMetadata();

		tags.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);

		return tags;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// nothing more to free
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);

		return value == null ? "" : value.trim();
	}
}
