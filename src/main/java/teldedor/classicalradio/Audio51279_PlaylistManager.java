package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in a background thread.
public class Audio51279_PlaylistManager extends IntentService {

	/*
	 * ------------------------------------------------------------
	 * Static fields and methods
	 * ------------------------------------------------------------
	 */

	// Prefix for SharedPreferences.
	private static final String PREFS_FILENAME = "teldedor.classicalradio.Audio51279.PlaylistManager";
	private static final String PREFSKEY_STATUS = "STATUS";
	private static final String INTENT_ACTION_PREFIX = "teldedor.classicalradio.Audio51279.PlaylistManager.action.";
	private static final String BROADCAST_ACTION_PREFIX = "teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.";

	public static final String EXTRA_STATUS = "teldedor.classicalradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Current playlist, shared by the load, expand and save operations.
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Lets a running operation be cancelled.
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * ------------------------------------------------------------
	 * Static methods.
	 * ------------------------------------------------------------
	 */

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio51279_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist and overrides the one-day default in
		// onHandleIntent, so a load from this intent never ends STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains(PREFSKEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFSKEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This is the preferences file name followed by a dot.
	 */
	public static String getActionPrefix() {
		return PREFS_FILENAME + ".";
	}

	/*
	 * ------------------------------------------------------------
	 * LocalBroadcastManager stuff.
	 * ------------------------------------------------------------
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * ------------------------------------------------------------
	 * Constructor.
	 * ------------------------------------------------------------
	 */
	public Audio51279_PlaylistManager() {
		super("Audio51279_PlaylistManager");
	}

	/**
	 * Loads a PlaylistString from persistent storage and writes a FRESH status
	 * to persistent storage. Returns null and writes a STALE status to
	 * persistent storage if the modified date of the PlaylistString is not
	 * within the max age requested by caller. Returns null and writes an
	 * NOT_FOUND status to persistent storage if the PlaylistString cannot be
	 * found. Returns null and writes an ERROR_LOADING status to persistent
	 * storage if the PlaylistString could not be loaded. Returns null silently
	 * if the load was cancelled.
	 * 
	 * @param fileName
	 *            file name for the playlist, where it can be found in
	 *            persistent storage.
	 * @param maxAgeInMilis
	 *            maximum allowed age in milliseconds.
	 * @return loaded playlist.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMilis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the file's
				// age. For example, with a max age of 86,400,000 ms, a file modified 90,000,000 ms
				// earlier is STALE. A modification time later than this makes the age negative,
				// which also counts as STALE.
				final long then = System.currentTimeMillis();
				fileLoader.open(this, fileName);
				final boolean weDidntFinishLoading = fileLoader.isCancelled()
						|| fileLoader.hasFailed();
				// A cancelled or failed load leaves playlist null. Only a failed one changes the
				// status here.
				if (!weDidntFinishLoading) {
					// How old is the file?
					final long age = then - fileLoader.timestamp;
					// Throw it back if it's too old or age is garbled ...
					if (maxAgeInMilis > 0 && (age < 0 || age > maxAgeInMilis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * ------------------------------------------------------------
	 * Service lifecycle: call startService here to start the operation, cancel
	 * it, or tell service to go down.
	 * ------------------------------------------------------------
	 */
	@Override
	public void onDestroy() {
		/*
		 * If we're in the middle of saving, don't take a chance on encouraging
		 * fileLoader to stop.
		 */
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning()) {
				fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * Handles load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Max age defaults to one day; zero disables the age check.
				final long maxAgeInMilis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeInMilis);
					// Report a cancelled load if an explicit cancellation
					// request was received.
					if (cancelled || fileLoader != null && fileLoader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, fileName);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						final Intent responseIntent = new Intent();
						responseIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
						// loader failed without throwing.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This is a snapshot, so a change to the static field during expansion does not
				// affect this request.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = "";
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// would throw.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// fileName is used only for saving expanded playlist.
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// !"".equals(null) is true, so a null fileName still allows the flag, and
					// savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								final String[] fileNames = r
										.getStringArray(filesResId);
								final String[] titles = r
										.getStringArray(titlesResId);
								final String[] descriptions = r
										.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = r
										.getStringArray(trackTypesResId);
								// These fields are not taken by the expander constructor and must
								// be copied before expand.
								expander.version = sourcePlaylist.version;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.date = sourcePlaylist.date;
								playlist = expander.addTracks(fileNames, titles,
										descriptions, trackTypeStrings)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Throw it back if it's blank or null.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because this runs on the main thread while onHandleIntent may
			// be busy on the worker thread. A CANCEL queued for onHandleIntent would only run
			// after the current operation finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * ------------------------------------------------------------
	 * Load and save.
	 * ------------------------------------------------------------
	 */

	/**
	 * Saves the current playlist to persistent storage, and writes a SAVED
	 * status to persistent storage if successful. Writes ERROR_SAVING status
	 * to persistent storage if the playlist could not be saved.
	 * 
	 * @param playlist
	 *            The playlist to save to persistent storage.
	 * @param fileName
	 *            The file where the playlist will live in persistent storage.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// fileLoader now refers to the saving loader, which is the one onDestroy leaves alone
			// while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, fileName);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// A null playlist or a null or empty fileName also ends here with ERROR_SAVING and an
		// error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/*
	 * ------------------------------------------------------------
	 * Broadcast utility methods
	 * ------------------------------------------------------------
	 */

	private void setStatus(final PlaylistStatus status) {
		// The field serves broadcasts from this instance, and the preference serves readStatus
		// callers in other components.
		this.status = status;
		writeStatus(PREFSKEY_STATUS, status);
	}

	private void broadcastSaved(final String fileName) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(responseIntent);
	}

	private void writeStatus(final String keystring,
			final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keystring, status.name());
				// commit writes synchronously, so readStatus sees the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before broadcastError for
		// the broadcast to carry the right value.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			responseIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

}
