package teldedor.classicalradio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap: where a track's file is kept, how much of it is there and what
 * is happening to it.
 */
public class CacheItem {
	/**
	 * What is happening to a cached track: its download (QUEUED … DOWNLOADED, CANCELLED, ERROR)
	 * or its playback (PLAYING, STREAMING, PAUSED, STOPPED).
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	/** The full path of the local file, or "" when the item has none. */
	public String fileName = "";
	/** The bytes of the file that are kept. */
	public int size;
	/** True once the whole file has been downloaded. */
	public boolean complete;
	public CacheState state = CacheState.NONE;

	/**
	 * A new item that belongs to no map: no file, nothing happening.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.size = size;
		item.complete = complete;
		item.state = state;
		return item;
	}

	JSONObject toJson(String key) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("fileName", fileName);
		json.put("size", size);
		json.put("complete", complete);
		json.put("state", state.name());
		return json;
	}

	static CacheItem fromJson(JSONObject json) {
		CacheItem item = new CacheItem();
		item.fileName = json.optString("fileName", "");
		item.size = json.optInt("size", 0);
		item.complete = json.optBoolean("complete", false);
		try {
			item.state = CacheState.valueOf(json.optString("state", "NONE"));
		} catch (IllegalArgumentException e) {
			item.state = CacheState.NONE;
		}
		return item;
	}
}
