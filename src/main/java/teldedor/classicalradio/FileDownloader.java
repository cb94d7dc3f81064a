/*
 * FileDownloader runs each request on its single worker thread, so downloads happen one after
 * another, while onStartCommand runs on the main thread before the request is queued. That split
 * is why cancel times live in a static concurrent map: the main thread writes a cancel time and
 * the busy worker reads it between chunks. onHandleIntent checks the request, skips work when the
 * file is already there, then calls fetch. Every outcome is sent through LocalBroadcastManager as
 * an action made of the prefix plus the outcome name.
 */
package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The file is written beside its place
 * (AudioCacheMap.TEMP_SUFFIX) and moved there when it is whole. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE);
 * each broadcast carries the request's extras (cache filename, autoplay flag and intent). A CANCEL
 * for a URI stops its downloads requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "teldedor.classicalradio.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "teldedor.classicalradio.FileDownloader.broadcast.";
	private static final String EXTRA_TIMESTAMP = "teldedor.classicalradio.extra.TIMESTAMP";
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** The time of the latest cancel for each URI. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted at once, so that the download running now sees it; it is then queued like
	 * any request, and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null) {
				// A cancel without its own timestamp is stamped now. For example, a cancel at 1000
				// stops a request stamped 900, because 1000 >= 900, but it leaves a request
				// stamped 1200 running.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancels were already recorded in onStartCommand, so there is nothing left to do when
		// they reach the queue.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
			broadcast(intent, "ERROR", "No address or path to download");
			return;
		}
		if (isCancelled(intent, uri)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		File file = new File(toPath);
		// An existing file counts as done without any network access unless the request asks to
		// overwrite it.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		try {
			if (fetch(intent, uri, file, temp)) {
				broadcast(intent, "DOWNLOADED", null);
			} else {
				broadcast(intent, "CANCELLED", null);
			}
		} catch (IOException e) {
			// Only the partial temporary file is removed, so a previously complete file at toPath
			// stays untouched after a failure.
			temp.delete();
			String message = e.getMessage();
			// When the exception has a null or empty message, its toString is sent instead.
			broadcast(intent, "ERROR", (message != null && message.length() > 0) ? message : e.toString());
		}
	}

	/**
	 * Copies the response to the temporary file and moves it to the file. Returns false when
	 * cancelled.
	 */
	private boolean fetch(Intent intent, String uri, File file, File temp) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		String accept = intent.getStringExtra("teldedor.classicalradio.extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				// Any status outside 200–299 fails before the body is read. For example, 404
				// becomes an "HTTP 404" IOException, which onHandleIntent broadcasts as ERROR.
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " " + uri);
				}
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("teldedor.classicalradio.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String refusedType : refused) {
					// Only the received type is lowercased before the prefix test. For example,
					// "Text/HTML; charset=utf-8" becomes "text/html; charset=utf-8", which matches
					// a refused entry "text/html".
					if (type.toLowerCase(Locale.US).startsWith(refusedType)) {
						throw new IOException("Not an audio file (" + type + "): " + uri);
					}
				}
			}
			// This is -1 when the server sends no length, which turns off the completeness check
			// below.
			long total = connection.getContentLengthLong();
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			long done = 0;
			// Starting one interval in the past makes the first chunk send a progress broadcast at
			// once.
			long lastProgress = System.nanoTime() / 1000000 - PROGRESS_INTERVAL_MS;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// Cancellation is checked once per chunk of up to 16384 bytes, so a cancel
					// noted during the download stops it after the current chunk.
					if (isCancelled(intent, uri)) {
						out.close();
						temp.delete();
						return false;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.nanoTime() / 1000000;
					// Progress is throttled to at most one broadcast per 250 ms, measured on the
					// monotonic nanoTime clock.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						broadcastProgress(intent, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A short body is an error only when the length was known. For example, 1000 of 2000
			// bytes throws, and onHandleIntent deletes the temporary file.
			if (total >= 0 && done != total) {
				throw new IOException("Incomplete download (" + done + " of " + total + " bytes): " + uri);
			}
			// When the length is unknown, the byte count stands in for the total, so the last
			// progress reads as finished.
			broadcastProgress(intent, done, (total >= 0) ? total : done);
			// When overwriting, the old file is removed first and the temporary file is then
			// renamed into its place.
			if (file.exists()) {
				file.delete();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to write " + file.getPath());
			}
			return true;
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	private boolean isCancelled(Intent intent, String uri) {
		Long cancelTime = cancelTimes.get(uri);
		// A request without a timestamp reads as 0, so any recorded cancel for its URI cancels it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void broadcastProgress(Intent request, long done, long total) {
		Intent progress = result(request, "PROGRESS");
		progress.putExtra("teldedor.classicalradio.extra.PROGRESS_BYTES", done);
		// An unknown total of -1 is sent as 0.
		progress.putExtra("teldedor.classicalradio.extra.TOTAL_BYTES", Math.max(total, 0));
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void broadcast(Intent request, String outcome, String message) {
		Intent result = result(request, outcome);
		if (message != null) {
			result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static Intent result(Intent request, String outcome) {
		Intent result = new Intent(BROADCAST_PREFIX + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, so receivers can tell which request a result
		// belongs to.
		result.putExtras(request);
		return result;
	}
}
