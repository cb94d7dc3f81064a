package teldedor.classicalradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file from its file descriptor, which it closes. An asset that cannot
 * be read gives the empty result.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

			return readTags(retriever);
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			release(retriever);

			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
