package teldedor.classicalradio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of tracks that a station's track_types array names (case is ignored).
	 */
	public enum TrackType {
		/** A live stream: it has no end, no seeking and no file to keep. */
		STREAM,
		/** An audio file at a URL. */
		FILE,
		/** An audio file among the app's assets, under the playlist's folder. */
		ASSET,
		/** A playlist file (.m3u, .pls) at a URL, which the playlist manager expands into its entries. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	/**
	 * The one item that stands for "no item".
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameItem(b));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isWebLink() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Only files at a URL can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return type == TrackType.FILE && isWebLink();
	}

	public boolean isSameItem(AudioItem other) {
		return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("url", url);
		json.put("title", title);
		json.put("description", description);
		json.put("type", type.name());
		json.putOpt("album", album);
		json.putOpt("artist", artist);
		json.putOpt("year", year);

		return json;
	}

	static AudioItem fromJson(JSONObject json) throws JSONException {
		AudioItem item = new AudioItem(json.getString("url"), json.optString("title"), json.optString("description"),
				TrackType.valueOf(json.getString("type")));

		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);

		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
