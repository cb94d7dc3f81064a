package teldedor.classicalradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.registerCacheMap) to
 * the app's file of that name, and broadcasts SAVED, CANCELLED (no such map) or ERROR with the
 * filename. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/** The notification of the cache's foreground helpers (the saver and the updater). */
	static final int NOTIFICATION_ID = 51275;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification that the cache's helpers show while they run in the foreground, on
	 * the channel that AudioCacheService creates.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Writes the map as JSON to a new file first and then puts it in the file's place, so that a
	 * failed write leaves the old file whole.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws Exception {
		File file = context.getFileStreamPath(filename);
		File temp = context.getFileStreamPath(filename + AudioCacheMap.TEMP_SUFFIX);
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
			out.getFD().sync();
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file.getPath());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String action = "teldedor.classicalradio.AudioCacheSaver.broadcast.SAVED";
		if (map == null) {
			action = "teldedor.classicalradio.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				writeMap(this, filename, map);
			} catch (Exception e) {
				action = "teldedor.classicalradio.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
