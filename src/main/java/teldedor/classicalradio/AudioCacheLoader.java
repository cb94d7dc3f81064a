/*
 * Loads a saved cache map on the IntentService's worker thread and reports the outcome by local
 * broadcast. onHandleIntent checks the filename, and readMap reads the whole file into memory and
 * parses it as JSON into a map with the default capacity. The map is registered with
 * AudioCacheService before the broadcast is sent, so a receiver of LOADED can already use it.
 */
package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's cache file named by EXTRA_FILENAME, registers the map under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Each broadcast carries the filename and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The map saved in the app's file of that name; FileNotFoundException when there is none.
	 */
	static AudioCacheMap readMap(Context context, String filename) throws Exception {
		File file = context.getFileStreamPath(filename);
		// A directory of that name also counts as missing, so it yields FILE_NOT_FOUND rather than
		// ERROR.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			// Closed in finally so that a failed read does not leak the stream.
			in.close();
		}
		// Invalid UTF-8 bytes are replaced, but malformed JSON throws JSONException, which
		// onHandleIntent reports as ERROR.
		JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return AudioCacheMap.fromJson(json, AudioCacheService.defaultCacheSize());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action = "teldedor.classicalradio.AudioCacheLoader.broadcast.LOADED";
		try {
			// A missing name is an IOException, so it reports ERROR, not FILE_NOT_FOUND.
			if (filename == null || filename.length() == 0) {
				throw new IOException("No cache filename");
			}
			AudioCacheService.registerCacheMap(filename, readMap(this, filename));
		} catch (FileNotFoundException e) {
			action = "teldedor.classicalradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (Exception e) {
			action = "teldedor.classicalradio.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// May be null when the request had no filename.
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		result.putExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
