package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download in the cache file that asked for it when that file is not the current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): in its registered map if it has one,
 * else in a map read from the file (or a new one), and writes the file. It broadcasts SAVED or
 * ERROR with the request's extras, so that the autoplay flag and intent come back. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("teldedor.classicalradio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("teldedor.classicalradio.extra.KEY");
		String path = intent.getStringExtra("teldedor.classicalradio.extra.PATH");
		String action = "teldedor.classicalradio.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.readMap(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setPath(key, path);
			map.setComplete(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeMap(this, filename, map);
		} catch (Exception e) {
			action = "teldedor.classicalradio.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
