package teldedor.classicalradio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (an asset under the
 * playlist's folder, or an audio file at a URL) is copied into the shared directory of its sound
 * type, added to the MediaStore flagged for that type and made the type's default sound.
 * RINGTONE_SET is broadcast when all of that is done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", -1);
		Intent broadcast = new Intent("teldedor.classicalradio.SetRingtoneService.ERROR");

		try {
			String directory;
			String flag;

			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.AudioColumns.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}

			Uri uri = addToMediaStore(item, folder, directory, flag);

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast.setAction("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			// A missing item, a failed copy, a refused MediaStore entry or no right to change
			// the settings all end here.
			Log.w(TAG, "Could not set the sound", e);
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Adds a row for the track to the MediaStore, flagged for its sound type, and copies the track
	 * into the row's file. From Android 10 the MediaStore names the file in the shared directory;
	 * before, the app names it and the storage permission lets it write there. The row goes again
	 * when the copy fails.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, String directory, String flag) throws IOException {
		ContentResolver resolver = getContentResolver();
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(flag, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File shared = Environment.getExternalStoragePublicDirectory(directory);

			shared.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getAbsolutePath());
		}

		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		if (uri == null) {
			throw new IOException("The MediaStore refused " + name);
		}

		try {
			copy(item, folder, resolver.openOutputStream(uri));
		} catch (IOException | RuntimeException e) {
			resolver.delete(uri, null, null);

			throw e;
		}

		return uri;
	}

	/**
	 * Copies an asset (its URL is relative to the playlist's folder) or a file at a URL. Live
	 * streams and playlists are not audio files.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		try {
			InputStream in;

			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.url);
			} else if (item.type == AudioItem.TrackType.FILE) {
				URLConnection connection = new URL(item.url).openConnection();

				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else {
				throw new IOException("Not an audio file: " + item.url);
			}

			try {
				byte[] buffer = new byte[8192];

				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}
}
