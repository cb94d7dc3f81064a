package teldedor.classicalradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL. A file that cannot be read gives the empty result.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(url, new HashMap<String, String>());

			return readTags(retriever);
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			release(retriever);
		}
	}
}
