package teldedor.classicalradio;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its station server: the page 7.html beside the stream
 * (http://host/station/live gives http://host/station/7.html), whose body is the comma-separated
 * list "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failed request or a page that is not such a list gives the empty result, and {@link #error}
 * tells which.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
	/** The request failed: no connection, or a status other than 200. */
	static final int REQUEST_FAILED = -1;
	/** The page is not a statistics list. */
	static final int NOT_STATISTICS = -3;

	/** Why the last lookup gave the empty result, or 0 if it did not. */
	int error;

	public StreamMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];

		String page;

		try {
			page = fetch(new URL(new URL(url), "7.html"));
		} catch (IOException e) {
			page = null;
		}

		TrackMetadata metadata = page == null ? TrackMetadata.empty() : parse(page);

		if (metadata == TrackMetadata.empty()) {
			error = page == null ? REQUEST_FAILED : NOT_STATISTICS;
		}

		return metadata;
	}

	/**
	 * The page's text, or null if the server did not answer 200. Servers of this kind send the
	 * statistics only to a browser, hence the user agent.
	 */
	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();

		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			for (int n; bytes.size() < 65536 && (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}

			in.close();

			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The statistics in a page's text, or the empty result if the text is not six whole numbers
	 * and a song title (which may hold commas) separated by commas.
	 */
	static TrackMetadata parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);

		if (fields.length < 7) {
			return TrackMetadata.empty();
		}

		int[] numbers = new int[6];

		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}

		TrackMetadata metadata = new TrackMetadata();

		metadata.currentListeners = numbers[0];
		metadata.status = numbers[1];
		metadata.peakListeners = numbers[2];
		metadata.maxListeners = numbers[3];
		metadata.uniqueListeners = numbers[4];
		metadata.bitrate = numbers[5];
		metadata.songTitle = fields[6].trim();

		return metadata;
	}
}
