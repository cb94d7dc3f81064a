package teldedor.classicalradio;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (a track's URI), least recently used first. Past its capacity the
 * oldest idle item is dropped and its file deleted; deleteListener hears the result. Every change
 * of an item's state is told to statusListener. The methods are synchronized,
 * since the cache's services use a map from their own threads.
 */
public class AudioCacheMap {
	/**
	 * Told the result of deleting the file of an item that the map dropped.
	 */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/** A map with no items, standing for "no map yet". Nothing is ever added to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/** Added to a file's path while it is being downloaded. */
	static final String TEMP_SUFFIX = ".part";

	CacheSession.StatusChangeListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The cache folder: the app's folder on the external storage.
	 */
	public String getDirectory() {
		File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/teldedor.classicalradio/cache/audio");
		return directory.getPath();
	}

	public synchronized boolean contains(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/**
	 * A copy of the item, or an empty item when the key is not in the map.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * True when the item has a local path (whether its file is there or not).
	 */
	public synchronized boolean hasFile(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * The local path of the item with this key. A name that is not a key is taken as a file of the
	 * cache folder (so an item's own path gives itself). Null or empty gives "".
	 */
	public String getPath(String uri) {
		if (uri == null || uri.length() == 0) {
			return "";
		}
		synchronized (this) {
			CacheItem item = items.get(uri);
			if (item != null) {
				return (item.fileName != null) ? item.fileName : "";
			}
		}
		return new File(getDirectory(), AudioCacheService.getFileName(uri)).getPath();
	}

	/**
	 * Where the item's file is written while it downloads, or "" when it has no path.
	 */
	public String getTempPath(String uri) {
		String path = getPath(uri);
		return (path.length() > 0) ? path + TEMP_SUFFIX : "";
	}

	/**
	 * A path in the cache folder for the URI: a hash of the whole URI (so that equal names from
	 * different places differ) and the URI's own file name, reduced to safe characters.
	 */
	public String generatePath(String uri) {
		String name = (uri != null) ? uri : "";
		int end = name.length();
		for (char c : new char[] {'?', '#'}) {
			int index = name.indexOf(c);
			if (index >= 0 && index < end) {
				end = index;
			}
		}
		name = AudioCacheService.getFileName(name.substring(0, end)).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		return new File(getDirectory(), String.format("%08x_%s", (uri != null) ? uri.hashCode() : 0, name)).getPath();
	}

	public void setPath(String uri, String path) {
		synchronized (this) {
			if (!isUsable(uri)) {
				return;
			}
			obtain(uri).fileName = (path != null) ? path : "";
		}
		trim();
	}

	/**
	 * Only an item that is already in the map takes the size.
	 */
	public synchronized void setSize(String uri, int size) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		if (item != null) {
			item.size = size;
		}
	}

	public void setState(String uri, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			if (!isUsable(uri) || state == null) {
				return;
			}
			CacheItem item = obtain(uri);
			changed = item.state != state;
			item.state = state;
		}
		trim();
		if (changed) {
			notifyStatus(uri, state);
		}
	}

	public synchronized void setComplete(String uri, boolean complete) {
		if (isUsable(uri)) {
			obtain(uri).complete = complete;
		}
	}

	/**
	 * Adds bytes to the item's size and sets its state.
	 */
	public void update(String uri, int bytesToAdd, CacheItem.CacheState state) {
		synchronized (this) {
			if (!isUsable(uri)) {
				return;
			}
			obtain(uri).size += bytesToAdd;
		}
		setState(uri, state);
	}

	/**
	 * Takes in the other map's items. Where both have an item, the other's state wins, and so do
	 * its path, size and complete flag when it has a path.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				otherItems.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				if (mine == null || theirs.fileName.length() > 0) {
					items.put(entry.getKey(), theirs);
				} else {
					mine.state = theirs.state;
				}
			}
		}
		trim();
	}

	/**
	 * The map as saved by AudioCacheSaver: its items, least recently used first.
	 */
	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			array.put(entry.getValue().toJson(entry.getKey()));
		}
		JSONObject json = new JSONObject();
		json.put("items", array);
		return json;
	}

	static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject itemJson = array.getJSONObject(i);
			String key = itemJson.getString("key");
			if (key.length() > 0) {
				map.items.put(key, CacheItem.fromJson(itemJson));
			}
		}
		return map;
	}

	private boolean isUsable(String uri) {
		return this != EMPTY && uri != null && uri.length() > 0;
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheItem.CacheState state) {
		CacheSession.StatusChangeListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	/**
	 * Drops the oldest items that are not queued or downloading while the map is past its
	 * capacity, and deletes their files.
	 */
	private void trim() {
		while (true) {
			final String key;
			final String path;
			synchronized (this) {
				if (items.size() <= capacity) {
					return;
				}
				Map.Entry<String, CacheItem> eldest = null;
				for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, CacheItem> entry = it.next();
					CacheItem.CacheState state = entry.getValue().state;
					if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
						eldest = entry;
						it.remove();
						break;
					}
				}
				if (eldest == null) {
					return;
				}
				key = eldest.getKey();
				path = eldest.getValue().fileName;
			}
			if (path != null && path.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean deleted) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onFileDeleted(key, path, deleted);
						}
					}
				}).execute(path);
			}
		}
	}
}
