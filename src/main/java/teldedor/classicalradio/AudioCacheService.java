/*
 * Runs a cache of downloaded audio: one AudioCacheMap per cache filename, shared through a static
 * registry, with one map in use at a time. Callers reach it through onStartCommand actions or a
 * bound ServiceBinder. It starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater as services, then listens for their local broadcasts and passes results on as
 * its own BROADCAST_AUDIO_CACHE_* broadcasts. A download counter, paired with the pending-uri set,
 * keeps a foreground notification up while downloads run. The in-flight save and load names make
 * sure that only results for the current request are used. onCreate must register the receivers
 * before any request is handled.
 */
package teldedor.classicalradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession so bound clients can query and update items of the map in use; every
 * accessor reads whatever currentCache is at call time.
 */
public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Registry of every map keyed by cache filename, static so it outlives a single service
	 * instance. It is created lazily in registerCacheMap, so findCacheMap returns null until the
	 * first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Outgoing actions, all sent through localBroadcastManager with category DEFAULT. Listeners
	 * must register with the same LocalBroadcastManager to see them.
	 */
	public static final java.lang.String BROADCAST_AUDIO_CACHE_SAVED = "teldedor.classicalradio.AudioCache.broadcast.SAVED";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_LOADED = "teldedor.classicalradio.AudioCache.broadcast.LOADED";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_CANCELLED = "teldedor.classicalradio.AudioCache.broadcast.CANCELLED";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_ERROR = "teldedor.classicalradio.AudioCache.broadcast.ERROR";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_DOWNLOADING = "teldedor.classicalradio.AudioCache.broadcast.DOWNLOADING";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_DELETED = "teldedor.classicalradio.AudioCache.broadcast.DELETED";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_DOWNLOADED = "teldedor.classicalradio.AudioCache.broadcast.DOWNLOADED";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "teldedor.classicalradio.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final java.lang.String BROADCAST_AUDIO_CACHE_STATUS_CHANGED = "teldedor.classicalradio.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions that onStartCommand dispatches on; ACTION_START only brings the service up and does
	 * no work.
	 */
	public static final java.lang.String ACTION_START = "teldedor.classicalradio.AudioCache.action.START";
	public static final java.lang.String ACTION_SAVE_CACHE = "teldedor.classicalradio.AudioCache.action.SAVE_CACHE";
	public static final java.lang.String ACTION_LOAD_CACHE = "teldedor.classicalradio.AudioCache.action.LOAD_CACHE";
	public static final java.lang.String ACTION_DOWNLOAD = "teldedor.classicalradio.AudioCache.action.DOWNLOAD";
	public static final java.lang.String ACTION_DELETE = "teldedor.classicalradio.AudioCache.action.DELETE";

	/**
	 * Extra keys shared by requests and broadcasts. EXTRA_FILE holds a uri in status and error
	 * broadcasts, but holds the downloader's error text when that error is passed on.
	 */
	public static final java.lang.String EXTRA_FROM_URI = "teldedor.classicalradio.extra.FROM_URI";
	public static final java.lang.String EXTRA_ERROR_MESSAGE = "teldedor.classicalradio.extra.ERROR_MESSAGE";
	public static final java.lang.String EXTRA_TO_PATH = "teldedor.classicalradio.extra.TO_PATH";
	public static final java.lang.String EXTRA_FILENAME = "teldedor.classicalradio.extra.FILENAME";
	public static final java.lang.String EXTRA_FILE = "teldedor.classicalradio.extra.FILE";
	public static final java.lang.String EXTRA_OVERWRITE = "teldedor.classicalradio.extra.OVERWRITE";
	public static final java.lang.String EXTRA_ONLY_IF_CHANGED = "teldedor.classicalradio.extra.ONLY_IF_CHANGED";
	public static final java.lang.String EXTRA_STATUS = "teldedor.classicalradio.extra.STATUS";

	/**
	 * The preference file stores one boolean per cache filename under KEY_NOT_FOUND_PREFIX plus
	 * the name; markNotFound writes it and isNotFound reads it.
	 */
	private static final java.lang.String PREFERENCE_FILE_NAME = "AudioCacheService";
	private static final java.lang.String KEY_NOT_FOUND_PREFIX = "notfound_";

	/**
	 * currentFilename starts empty, and selectFile treats an empty name as "no file chosen yet".
	 * savingFilename and loadingFilename name the save and load in flight; results for other names
	 * are ignored, and a second request for the same name is dropped. queuedFilename is a load
	 * that waits until the current save ends.
	 */
	private String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";
	/**
	 * hasChangedSinceSave compares these two times. Activity is stamped on each status change and
	 * on each accepted load; the save time is stamped only when a save succeeds.
	 */
	private long lastActivityTime;
	private long lastSaveTime;
	/**
	 * The map all accessors and downloads use; it is null only after onDestroy, and every accessor
	 * checks for that.
	 */
	private AudioCacheMap currentCache;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusChangeListener externalStatusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * activeDownloads counts foreground notification starts not yet matched by finishDownload.
	 * pendingDownloads holds the uris whose results should end one of those starts, and is null
	 * instead of empty.
	 */
	private int activeDownloads;
	private Set<String> pendingDownloads;

	/**
	 * Size argument given to every freshly created AudioCacheMap, in onCreate and in switchCache.
	 */
	final static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Registers the map in use under its name before saving, so the registry entry for that name
	 * is the map being saved.
	 */
	private void saveCurrent()
	{
		registerCacheMap(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Each call must be matched by exactly one finishDownload. Since the notification id is fixed,
	 * repeated calls replace the single notification instead of adding new ones.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The set is created on first use; adding a uri that is already present changes nothing.
	 */
	private void addPendingDownload(String uri)
	{
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(uri);
	}

	/**
	 * Drops the set once it empties, so a null set is the only empty state isPending has to
	 * handle.
	 */
	private void removePendingDownload(String uri)
	{
		if (this.pendingDownloads != null)
		{
			this.pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty())
			{
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * When the count reaches zero, the notification is removed and any unsaved changes are saved.
	 * For example, with two downloads running the count goes 2 to 1 with the notification still
	 * up, then 1 to 0, which saves and stops the foreground state. A surplus call is clamped back
	 * to 0 and only repeats the save check.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Keeps the text after the last '/', or after the last '\\' when there is no '/'. For example,
	 * "music/track.mp3" gives "track.mp3" and "C:\\a\\b.ogg" gives "b.ogg". A null path gives ""
	 * and a path with neither separator is returned unchanged.
	 */
	static String getFileName(String path)
	{
		if (path == null) return "";

		int index = path.lastIndexOf('/');
		if (index < 0 )
		{
			index = path.lastIndexOf('\\');
		}
		if (index >= 0)
		{
			path = path.substring(index + 1);
		}

		return path;
	}

	/**
	 * Hands a finished download that belongs to another cache file to AudioCacheUpdater; if any of
	 * the three strings is null or empty it silently does nothing. Its outcome comes back as an
	 * AudioCacheUpdater broadcast to AudioCacheUpdaterReceiver.
	 */
	private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent intent)
	{
		if (filename == null || filename.isEmpty())
		{
			return;
		}
		if (fromUri == null || fromUri.isEmpty())
		{
			return;
		}
		if (toPath == null || toPath.isEmpty())
		{
			return;
		}
		Intent serviceIntent = new Intent("teldedor.classicalradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
		// Copies every extra of the downloader's broadcast first, so autoplay settings reach the
		// updater; the three puts below then override the key fields.
		if (intent != null)
		{
			serviceIntent.putExtras(intent.getExtras());
		}
		serviceIntent.putExtra("teldedor.classicalradio.extra.AUDIO_CACHE_FILENAME", filename);
		serviceIntent.putExtra("teldedor.classicalradio.extra.KEY", fromUri);
		serviceIntent.putExtra("teldedor.classicalradio.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, serviceIntent);
	}

    /**
     * Handles the downloader's broadcasts. A download counts as ours when it was started for the
     * current cache filename, or when the map in use already holds its uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFile = intent.getStringExtra("teldedor.classicalradio.extra.AUDIO_CACHE_FILENAME");
            // Compares against the name sent with the download request, so a download started
            // before the user switched files no longer matches.
            boolean matchesCurrent = ((audioFile != null) && audioFile.equals(currentFilename));

            // Pass on the DOWNLOADING status update.
            if ("teldedor.classicalradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only downloads with a uri that belong to the map in use are marked DOWNLOADING
                // and passed on.
                if ((uri != null) && (uri.length() > 0) && (matchesCurrent || currentCache.contains(uri))) {
					String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					// Also adds downloads found only through the map's contents. A later result
					// for them then calls finishDownload, which is clamped at zero.
					addPendingDownload(uri);
					Intent updateIntent = new Intent();
                    updateIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra(EXTRA_FROM_URI, uri);
                    updateIntent.putExtra(EXTRA_TO_PATH, fileName);
                    localBroadcastManager.sendBroadcast(updateIntent);
                }
            }

            // Mark the item as downloaded and finish the pending download.
            // Downloads for another cache file are passed on to the cache updater.
            if ("teldedor.classicalradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    // Marks the item complete and DOWNLOADED, fires the autoplay PendingIntent if
                    // one was requested, and ignores a cancelled PendingIntent.
                    if (matchesCurrent || currentCache.contains(uri)) {
                        String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setComplete(uri, true);
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("teldedor.classicalradio.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
						// Whether the download was counted is read before the uri is removed,
						// because removal would make isPending false. A match on the current file
						// always ends one count.
						boolean isPending = matchesCurrent || isPending(uri);
						removePendingDownload(uri);
						Intent updateIntent = new Intent();

                        updateIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updateIntent.putExtra(EXTRA_FROM_URI, uri);
                        updateIntent.putExtra(EXTRA_TO_PATH, fileName);
                        localBroadcastManager.sendBroadcast(updateIntent);

						if (isPending)
						{
							finishDownload();
						}
					}
					// A download for another cache file is also forwarded to the updater, even
					// when the map in use held the same uri and was updated above.
					if (!matchesCurrent)
					{
						String fileName = intent.getStringExtra(EXTRA_TO_PATH);
						sendSetDownloaded(audioFile, uri, fileName, intent);
					}
				}

                return;
            }

            // Update the download progress notification
            if ("teldedor.classicalradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) && (matchesCurrent || currentCache.contains(uri))) {
					// Both byte counts default to 0 when the downloader leaves them out; the
					// notification shows only the final path segment.
					long downloadedBytes = intent.getLongExtra("teldedor.classicalradio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("teldedor.classicalradio.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					if (filePath != null) {
					    fileName = getFileName(filePath);
                    }

					// Reuses the shared builder and the foreground notification id, so each update
					// replaces the progress shown instead of posting a new notification.
					Notification progressNotification = (getNotificationBuilder())
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)downloadedBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
                return;
            }

            // Marks the item CANCELLED; the count is ended only for a download on the current file
            // or one still in the pending set.
            if ("teldedor.classicalradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0) && (matchesCurrent || currentCache.contains(uri))) {
                    currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
					if (matchesCurrent || isPending(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
				}
                return;
            }

            if ("teldedor.classicalradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the item ERROR. The downloader's message is passed on in EXTRA_FILE when
                // it has one, and otherwise a generic error with an empty EXTRA_FILE is sent.
                if ((uri != null) && (uri.length() > 0) && (matchesCurrent || currentCache.contains(uri))) {
                    currentCache.setState(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Pass on the downloader's error message, if there is one.
                    if ((message != null) && (message.length() > 0)) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updateIntent.putExtra(EXTRA_FILE, message);
                        localBroadcastManager.sendBroadcast(updateIntent);
                    }
                    else {
                        broadcastError();
                    }
					// Same rule as for cancellation: only a download on the current file or a
					// pending one ends a count.
					if (matchesCurrent || isPending(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
				}

                return;
            }

        }
    }

    /**
     * Handles outcomes of downloads handed to the updater, which are keyed by the KEY extra
     * instead of EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle autoplay and report the download
            if ("teldedor.classicalradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.classicalradio.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
					String fileName = intent.getStringExtra("teldedor.classicalradio.extra.PATH");

					if (intent.getBooleanExtra("teldedor.classicalradio.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a uri still in the pending
                    // set also ends a foreground count.
                    if (isPending(uri)) {
						removePendingDownload(uri);
						broadcastDownloaded(uri, fileName);
						finishDownload();
					}
					else {
						broadcastDownloaded(uri, fileName);
					}
				}

            }

            // A cancelled or failed update sends no broadcast of its own and only ends the
            // foreground count for a pending uri.
            if ("teldedor.classicalradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.classicalradio.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
					removePendingDownload(uri);
					finishDownload();
				}
            }

            if ("teldedor.classicalradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("teldedor.classicalradio.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
					removePendingDownload(uri);
					finishDownload();
				}
            }
        }
    }

    /**
     * Handles saver outcomes, but only for the save in flight. Any outcome clears savingFilename,
     * so the next save of that name is not skipped, and then starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.classicalradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    // Only a successful save stamps lastSaveTime; after a cancelled or failed
                    // save, hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";

                    // Is there a queued request to load a file?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("teldedor.classicalradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // Is there a queued request to load a file?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("teldedor.classicalradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Is there a queued request to load a file?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from two kinds of loader request that share the same broadcasts. The
     * MERGE_AND_DELETE extra marks requests from mergeAndDelete; requests from startLoader do not
     * carry it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.classicalradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", false)) {
                        // If the current map was merged, then remove the merged map
                        if (mergeAndRemove(fileName)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFilename)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("teldedor.classicalradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
                return;
            }
            // For a merge request, a missing file is flagged so that later mergeAndDelete calls
            // skip that name; for a normal load, an error is sent only if it is the load in
            // flight.
            if ("teldedor.classicalradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            // Loader errors for merge requests are dropped without any broadcast.
            if ("teldedor.classicalradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", false))
                {
                    if ((fileName != null) && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * The filename must not be null. Selecting the current name does nothing. With a name already
     * chosen, the old map is saved under the old name and the new one is switched in without
     * merging. With no name yet, items gathered so far are merged into the new map. For example,
     * starting unnamed with two items, selectFile("a") carries both items into "a", and a later
     * selectFile("b") saves "a" and starts "b" from its own map.
     */
    public void selectFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // No action required if already the current filename.
                if (filename.equals(currentFilename))
                {
                    return;
                }

                // If already have a filename, save the current cache before loading a new one.
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    saveCurrent();
                }
                else {
                    // No existing filename, so can just switch cache and merge in the current cache.
                    switchCache(filename, true);
                    return;
                }
            }

            // Switch to the correct or new cache map without merging the old one.
            switchCache(filename, false);
        }
    }

    /**
     * Skips null or empty names and a repeat of the load in flight. loadingFilename is set before
     * the service starts so that the loader's broadcasts can be matched, and a queued request for
     * the same name is consumed.
     */
    void startLoader(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename)))
        {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /**
     * Skips a null map, an empty name, or a name already being saved, so a save request made
     * during a save of that name is dropped, not queued. The map is registered under the name
     * before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if ((filename == null) || (filename.length() <= 0) || (map == null) || (filename.equals(savingFilename)))
        {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    // If a cache map for filename (other than the current file) has been loaded, the current cache is merged
    // into it and it becomes the current cache. The file is then deleted, marked as not found and its map unregistered.
    boolean mergeAndRemove(String filename)
    {
    	boolean result = false;

    	// Never merges the current file into itself; a name with no registered map leaves
    	// everything unchanged and returns false.
    	if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename))
		{
			AudioCacheMap existingCache = findCacheMap(filename);
			if (existingCache != null)
			{
				if (existingCache != null)
				{
					// Rebinds the found map's listeners to this service so its status changes and
					// deletions are reported here.
					existingCache.deleteListener = this.mapDeleteListener;
					existingCache.statusListener = this.cacheStatusListener;
					// If the existing cache is not the current one, then merge the current cache into the existing one.
					if ((existingCache != this.currentCache) && (this.currentCache != null))
					{
						existingCache.merge(this.currentCache);
					}
					// The found map becomes the map in use and is registered under the current
					// name. The old name's entry is removed below, so only the current name refers
					// to it. For example, with current "b", merging "a" leaves one map holding
					// both sets of items registered as "b".
					this.currentCache = existingCache;
					registerCacheMap(this.currentFilename, this.currentCache);
				}

				// The cache file lives in the app's private files directory and is deleted on a
				// background task whose result is not used.
				File file = this.getFileStreamPath(filename);
				final String filePath = file.getAbsolutePath();
				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean deleted)
						{
						}
					});
					task.execute(filePath);
				}
				// Flagged as not found so mergeAndDelete never requests this name again, whether
				// or not a file was there to delete.
				markNotFound(this, filename);
				if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
					cacheMaps.remove(filename);
				}

				result = true;
			}
		}

		return result;
	}

    /**
     * Always saves the map in use, registering it under the given name even when that name differs
     * from currentFilename.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, currentCache);
    }

    /**
     * If no map is registered for the name, a fresh map is used at once, optionally seeded from
     * the old one, and a load is started. When that load returns LOADED, switchCache runs again
     * and merges into whatever map is then registered. If a map exists it is reused, and its
     * listeners are rebound.
     */
    private void switchCache(final String newFilename, boolean merge)
    {
        AudioCacheMap newCache = findCacheMap(newFilename);
        if (newCache == null) {
            // If no cache exists with the correct filename, start loading.
            AudioCacheMap oldCache = this.currentCache;
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.mapDeleteListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            if (merge && (oldCache != null)) {
                this.currentCache.merge(oldCache);
            }
            registerCacheMap(newFilename, this.currentCache);
            startLoader(newFilename);
        }
        else {
            // There is an existing cache, so use it directly.
            if (newCache != null) {
                newCache.deleteListener = this.mapDeleteListener;
                newCache.statusListener = this.cacheStatusListener;
                // Merge statuses from the current cache into the new cache.
                if (merge && (this.currentCache != null) && (newCache != this.currentCache)) {
                    newCache.merge(this.currentCache);
                }
                this.currentCache = newCache;
            }
        }

        // Set in both branches and only at the end, so the loader receiver's check against
        // currentFilename accepts the load started above.
        this.currentFilename = newFilename;
    }

	/**
	 * Queues a plain download: overwrite is off, there is no autoplay and no PendingIntent.
	 */
	public boolean queueDownload(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already on disk, or its download was started;
     * it returns false when there is no map, the uri is empty, or the device is offline. The
     * pending check comes first, so a repeated request neither raises the count nor posts the
     * notification again.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri))
		{
			return true;
		}

		// The count is raised before any checks, so every later exit either calls finishDownload
		// or adds the uri to the pending set.
		showForegroundNotification((getNotificationBuilder()).setContentText("").build());

        if (this.currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
				if (!overwrite)
				{
					// A cached item counts only if its file still exists on disk; a recorded path
					// with a missing file falls through and downloads again.
					if (currentCache.hasFile(uri)) {
						String localPath = this.currentCache.getPath(uri);
						File localFile = new File(localPath);
						if (localFile.exists())
						{
							this.currentCache.setState(uri, CacheItem.CacheState.READY);
							broadcastAlreadyInCache(uri, localPath);
							finishDownload();
							return true;
						}
					}
				}
                if (NetworkState.isConnected()) {
                    this.currentCache.setState(uri, CacheItem.CacheState.QUEUED);

                    // Create the cache directory
                    final File fileCache = new File(this.currentCache.getDirectory());
                    fileCache.mkdirs();

					// Assign the local path that the download is written to.
					String tempPath = this.currentCache.generatePath(uri);
					this.currentCache.setPath(uri, tempPath);

                	Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                	intent.putExtra(EXTRA_FROM_URI, uri);
                	intent.putExtra(EXTRA_TO_PATH, this.currentCache.getPath(uri));
                	intent.putExtra("teldedor.classicalradio.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", autoplay);
					// The current cache filename travels with the download, so the receiver can
					// still tell which map it belongs to after a file switch.
					intent.putExtra("teldedor.classicalradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("teldedor.classicalradio.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null)
					{
						intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", pendingIntent);
					}
                	intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> list = new ArrayList<>();
					list.add("text/html");
					intent.putStringArrayListExtra("teldedor.classicalradio.extra.UNACCEPTABLE_MIME_TYPES", list);
                	// Queue the download of the audio file
                	startService(intent);
					// Add this download to the pending list.
					this.addPendingDownload(uri);
                	return true;
                }
            }
        }
        finishDownload();
        return false;
    }

    /**
     * filename is a cache filename and must not be null. The current file and names marked not
     * found are skipped. The result goes to AudioCacheLoaderReceiver and then to mergeAndRemove.
     */
    public void mergeAndDelete(String filename) {
        if ((filename.length() > 0) && !isNotFound(this, filename) && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("teldedor.classicalradio.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
	}

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The pending set and the count are
     * cleared later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri)
    {
        if ((this.currentCache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState state = currentCache.getState(uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("teldedor.classicalradio.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra("teldedor.classicalradio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("teldedor.classicalradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The argument is an item key; onStartCommand passes it EXTRA_FROM_URI. It needs a network
     * connection and an item with a file, and returns true once the request is accepted, not once
     * the file is gone.
     */
    public boolean deleteCachedFile(final String filename)
    {
        if ((this.currentCache != null) && (filename != null) && (filename.length() > 0)
                && NetworkState.isConnected() && currentCache.hasFile(filename)) {
            final String localPath = this.currentCache.getPath(filename);
            if ((localPath != null) && (localPath.length() > 0)) {
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    // The map is captured so that the callback updates the map that was in use
                    // when the delete was requested, even if another one is current by then.
                    final AudioCacheMap cache = this.currentCache;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            // This callback runs after the background delete, and uses the map
                            // that was current when the delete was requested.
                            if (deleted) {
                                cache.setComplete(filename, false);
                                cache.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, localPath);
                            }
                            else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    });
                    task.execute(localPath);
                }
                else {
                    // When the file is already missing, the item is reset right away and no
                    // broadcast is sent.
                    currentCache.setComplete(filename, false);
                    currentCache.setState(filename, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Each helper below sends one outgoing action with category DEFAULT through the local
     * broadcast manager.
     */
    void broadcastCancelled(String filename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_CANCELLED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Sends a generic error whose EXTRA_FILE is empty, because there is no uri or message to
     * report.
     */
    void broadcastError()
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Carries both the item key and a readable message, unlike broadcastError.
     */
    void broadcastErrorMessage(String uri, String message)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        saveIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    void broadcastLoaded(String loadedFilename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, loadedFilename);
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        saveIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String localPath)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        saveIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, localPath);
        this.localBroadcastManager.sendBroadcast(saveIntent);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        saveIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(saveIntent);
	}

    /**
     * Returns CacheItem.empty() rather than null when no map is in use.
     */
    public CacheItem getItem(String uri)
    {
        if (this.currentCache != null)
        {
            return this.currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * This accessor and the ones below return false or "" or do nothing when no map is in use,
     * which is the case after onDestroy.
     */
    public boolean containsItem(String uri)
    {
        if (this.currentCache != null)
        {
            return this.currentCache.contains(uri);
        }
        return false;
    }

    public boolean hasFile(String uri)
    {
        if (this.currentCache != null)
        {
            return this.currentCache.hasFile(uri);
        }
        return false;
    }

    public String getCacheDirectory()
    {
        if (this.currentCache != null)
        {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    public String getFilePath(String uri)
    {
        if (this.currentCache != null)
        {
            return this.currentCache.getPath(uri);
        }
        return "";
    }

    public String getTempPath(String uri)
    {
        if (this.currentCache != null)
        {
            return this.currentCache.getTempPath(uri);
        }
        return "";
    }

    public void setItemSize(String uri, int size)
    {
        if (this.currentCache != null)
        {
            this.currentCache.setSize(uri, size);
        }
    }

    public void setItemState(String uri, CacheItem.CacheState state)
    {
        if (this.currentCache != null)
        {
            this.currentCache.setState(uri, state);
        }
    }

    /**
     * Passes the byte increment and the new state to the map in a single update call.
     */
    public void updateItemState(String uri, int bytesToAdd, CacheItem.CacheState state)
    {
        if (this.currentCache != null)
        {
            this.currentCache.update(uri, bytesToAdd, state);
        }
    }

    public void setItemComplete(String uri, boolean complete)
    {
        if (this.currentCache != null)
        {
            this.currentCache.setComplete(uri, complete);
        }
    }

    /**
     * Receives deletions performed by the map itself and turns them into DELETED broadcasts or an
     * error with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change stamps lastActivityTime, which makes saveIfChanged save later. The change
     * is broadcast with the state's enum name and then passed to externalStatusListener, if set.
     */
    private StatusChangeListener cacheStatusListener = new CacheSession.StatusChangeListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status)
        {
            lastActivityTime = System.currentTimeMillis();
            android.content.Intent statusIntent = new android.content.Intent();
            statusIntent.setAction(AudioCacheService.BROADCAST_AUDIO_CACHE_STATUS_CHANGED);
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            statusIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(statusIntent);

            // Pass any updates back to any registered external listeners.
            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * An empty name is ignored and a null map removes the entry, which is needed because
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if ((filename == null) || (filename.length() <= 0))
        {
            return;
        }

        if (cacheMaps == null)
        {
        	cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps != null)
        {
			if (map != null) {
				cacheMaps.put(filename, map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
    }

    /**
     * Returns null for a null or empty name, before the registry exists, and for unknown names.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
		AudioCacheMap result = null;
		if ((filename != null) && (filename.length() > 0))
		{
            if (cacheMaps != null)
            {
                result = cacheMaps.get(filename);
            }
		}

		return result;
	}

    /**
     * Stores a flag in private mode (0) and writes it asynchronously with apply; null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for null or empty names and for names never flagged.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
            if (prefs != null)
            {
                result = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
            }
        }

        return result;
    }

    /**
     * Saves the map in use under the current name; startSaver skips an empty name, so nothing is
     * saved before a file is selected.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            // Save the cache
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * For example, activity at 5000 ms and the last save at 4000 ms gives true; a save at 6000 ms
     * makes it false until the next status change.
     */
    private boolean hasChangedSinceSave()
    {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Returns false for a null uri and when nothing is pending.
     */
    boolean isPending(String uri)
    {
    	return (this.pendingDownloads != null) && (uri != null) && this.pendingDownloads.contains(uri);
	}

	/**
	 * The builder is created once and shared by the download start and progress updates. Its
	 * channel id must match the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder each time, wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver below is registered with this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the notification channel must exist before startForeground can
        // post to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Creates a map if none is set, or if the map is the EMPTY sentinel, and always rebinds
        // the status listener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(this.defaultCacheSize(), this.mapDeleteListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;

        // Register to receive download progress and completion updates.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("teldedor.classicalradio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("teldedor.classicalradio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("teldedor.classicalradio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("teldedor.classicalradio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("teldedor.classicalradio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("teldedor.classicalradio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("teldedor.classicalradio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("teldedor.classicalradio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Each in-flight name is reset as its receiver is registered, so no stale name can
                // block a new request.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("teldedor.classicalradio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("teldedor.classicalradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("teldedor.classicalradio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("teldedor.classicalradio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("teldedor.classicalradio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("teldedor.classicalradio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("teldedor.classicalradio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    /**
     * Expects an intent with an action. Work runs on the calling thread, and START_NOT_STICKY
     * means the system does not recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // Use the filename from the intent. If not specified, save the current cache.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a name, the current file is used. If both are empty, saveCache receives an
            // empty name and startSaver does nothing.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load has
            // happened since the last successful save.
            if (onlyIfChanged && !hasChangedSinceSave())
            {

            }
            else
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Use the filename from the intent. If not specified, load the current cache.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; an empty result is ignored by startLoader.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        return result;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true means onRebind is called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // true if the service would like to be notified of rebind()
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no results are handled after this point,
        // including the result of the save started below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the listeners, so a map kept in the static registry no longer calls into this
        // destroyed service.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
