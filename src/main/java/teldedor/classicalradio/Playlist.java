package teldedor.classicalradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A station's list of tracks, with the current track and the shuffle and repeat modes. The id is
 * the playlist's path, which is also the asset folder of its asset tracks; the name is the class
 * of the screen that owns it.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Why the playlist moves on: a listener's request, or the end of the current track, which
	 * repeats a track in ONE_TRACK mode and stops at the end of the list in OFF mode.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	public enum LoadMode {
		AUTOMATIC
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String[] FILE_EXTENSIONS = {".mp3", ".ogg", ".oga", ".aac", ".m4a", ".wav", ".flac", ".opus"};

	public String id;
	public String name;
	public String folder;
	public String description;
	public String author;
	public String version;
	public String date;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order in SHUFFLE mode: item indexes, set by shuffle(). */
	private List<Integer> order;
	private int currentIndex = -1;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
		this.folder = id;
	}

	/**
	 * The lists kept by the service and the screens are merged in place, so there is nothing to
	 * prepare beforehand.
	 */
	public static void prepareMerge() {
	}

	/**
	 * A station's list is expandable when one of its tracks is a playlist file.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);

		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}

		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key under which the cache keeps a track: its URL.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);

		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}

		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of the list it starts again from the
	 * first track, except at the end of a track with repeat OFF, where it stays and returns false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}

		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}

		int position = playPosition() + 1;

		if (position >= items.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}

			position = 0;
		}

		currentIndex = itemAt(position);

		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}

		int position = playPosition() - 1;

		currentIndex = itemAt(position < 0 ? items.size() - 1 : position);

		return true;
	}

	/**
	 * Draws a new play order for SHUFFLE mode, which starts at the current track.
	 */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<Integer>();

		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				newOrder.add(i);
			}
		}

		Collections.shuffle(newOrder);

		if (isValidIndex(currentIndex)) {
			newOrder.add(0, currentIndex);
		}

		order = newOrder;
	}

	/**
	 * The same station's playlist, whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same station's playlist with the same tracks at the same indexes.
	 */
	public boolean matches(Playlist other) {
		if (!isSameAs(other) || other.items.size() != items.size()) {
			return false;
		}

		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The same tracks, played in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}

		if (!matches(other) || shuffleMode != other.shuffleMode) {
			return false;
		}

		return shuffleMode != ShuffleMode.SHUFFLE || (order != null && order.equals(other.order));
	}

	/**
	 * Whether tracks play in the order drawn by shuffle(), which holds every track.
	 */
	private boolean inShuffledOrder() {
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
	}

	private int playPosition() {
		if (currentIndex == -1) {
			return -1;
		}

		return inShuffledOrder() ? order.indexOf(currentIndex) : currentIndex;
	}

	private int itemAt(int position) {
		return inShuffledOrder() ? order.get(position) : position;
	}

	/**
	 * Builds a playlist from the track arrays of a station. Playlist-file tracks are fetched and
	 * replaced by their entries, so build() does network work when there are any: the screens
	 * build only lists without them on the main thread.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String path;
		public String ownerClassName;
		public String description;
		public String author;
		public String version;
		public String date;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
			this(null, context.getClass().getName());
		}

		public PlaylistExpander(String id, String name) {
			path = id;
			ownerClassName = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();

			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] {files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : "file"});
			}

			return this;
		}

		/**
		 * Returns the playlist, or null when a playlist file could not be read or the expander was
		 * cancelled.
		 */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}

			state = State.RUNNING;

			Playlist playlist = new Playlist(path, ownerClassName);

			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.date = date;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;

			for (String[] track : tracks) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(track[3]);

				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						playlist.items.addAll(expand(track[0], track[2]));
					} catch (IOException e) {
						e.printStackTrace();
						state = State.DONE;

						return null;
					}
				} else {
					playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
				}

				if (state == State.CANCELLED) {
					return null;
				}
			}

			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

			state = State.DONE;

			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * Reads an M3U or PLS playlist file; its entries take the description of the playlist
		 * track, and are files when their address ends in an audio file name, else live streams.
		 */
		private static List<AudioItem> expand(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			List<String> lines = new ArrayList<String>();

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF8));
				String line;

				while ((line = reader.readLine()) != null) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			} finally {
				connection.disconnect();
			}

			List<AudioItem> entries = new ArrayList<AudioItem>();

			if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
				for (String line : lines) {
					if (line.toLowerCase(Locale.US).startsWith("file")) {
						String number = line.substring(4, line.indexOf('='));
						String title = "";

						for (String other : lines) {
							if (other.toLowerCase(Locale.US).startsWith("title" + number + "=")) {
								title = other.substring(other.indexOf('=') + 1);
							}
						}

						entries.add(entry(line.substring(line.indexOf('=') + 1), title, description));
					}
				}
			} else {
				String title = "";

				for (String line : lines) {
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1);
					} else if (!line.startsWith("#")) {
						entries.add(entry(line, title, description));
						title = "";
					}
				}
			}

			return entries;
		}

		private static AudioItem entry(String url, String title, String description) {
			String path = url.toLowerCase(Locale.US);
			AudioItem.TrackType type = AudioItem.TrackType.STREAM;

			for (String extension : FILE_EXTENSIONS) {
				if (path.endsWith(extension)) {
					type = AudioItem.TrackType.FILE;
				}
			}

			return new AudioItem(url, title.length() > 0 ? title : url, description, type);
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder. The file keeps the
	 * time it was written, which open() reads first so that a stale file need not be loaded.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, and one that is not a
		 * playlist leaves the loader failed.
		 */
		public void open(Context context, String filename) throws IOException {
			state = State.RUNNING;

			InputStream in = new FileInputStream(context.getFileStreamPath(filename));

			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
					bytes.write(buffer, 0, count);
				}

				if (state != State.CANCELLED) {
					json = new JSONObject(new String(bytes.toByteArray(), UTF8));
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;
			} finally {
				in.close();
			}
		}

		/**
		 * The playlist read by open(), or null when there is none.
		 */
		public Playlist load(Context context) {
			if (json == null || state == State.CANCELLED) {
				return null;
			}

			try {
				Playlist result = new Playlist(json.getString("id"), json.optString("name", null));

				result.folder = json.optString("folder", result.id);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.version = json.optString("version", null);
				result.date = json.optString("date", null);
				result.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
				result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));

				JSONArray array = json.getJSONArray("items");

				for (int i = 0; i < array.length(); i++) {
					result.items.add(AudioItem.fromJson(array.getJSONObject(i)));
				}

				result.setCurrentIndex(json.optInt("currentIndex", -1));

				if (result.shuffleMode == ShuffleMode.SHUFFLE) {
					result.shuffle();
				}

				state = State.DONE;
				playlist = result;

				return result;
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;

				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;

			try {
				JSONObject out = new JSONObject();
				JSONArray array = new JSONArray();

				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.putOpt("name", playlist.name);
				out.putOpt("folder", playlist.folder);
				out.putOpt("description", playlist.description);
				out.putOpt("author", playlist.author);
				out.putOpt("version", playlist.version);
				out.putOpt("date", playlist.date);
				out.put("loadMode", playlist.loadMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("currentIndex", playlist.currentIndex);

				for (AudioItem item : playlist.items) {
					array.put(item.toJson());
				}

				out.put("items", array);

				Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), UTF8);

				try {
					writer.write(out.toString());
				} finally {
					writer.close();
				}

				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;

				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}
}
