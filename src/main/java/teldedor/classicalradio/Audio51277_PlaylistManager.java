/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. The jobs are loading
 * a saved playlist with an age limit, expanding the current playlist with tracks from string-array
 * resources, and saving it to a named file. Every state change goes through setStatus, which keeps
 * the status field and a SharedPreferences entry in step, so readStatus and the is... helpers can
 * report progress from any context. Results go out as local broadcasts, and a loaded or expanded
 * playlist also goes to AudioService and into the static currentPlaylist, which later expand and
 * save jobs read. A cancel intent is handled in onStartCommand on the main thread, flagging the
 * running loader or expander through volatile fields.
 */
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

public class Audio51277_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names start with this prefix, which getPrefix exposes so other code
	 * can match them.
	 */
	private static final String PREFIX = "teldedor.classicalradio.Audio51277.PlaylistManager.";

	private static final String ACTION_LOAD_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "teldedor.classicalradio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFS_NAME = "teldedor.classicalradio.Audio51277.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
	
	/**
	 * Mirrors the persisted status for this instance; sendError and the not-loaded broadcast read
	 * it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance; expand and save jobs read it, and
	 * successful load and expand jobs replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only ever set to true, never cleared, so once a cancel arrives every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audio51277_PlaylistManager() {
		super("Audio51277_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads; without
	 * this extra the 24-hour default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio51277_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found or unreadable, or when the loader is
	 * cancelled or failed. A cancelled loader leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from a time taken before open: a timestamp of 1,000 and a
				// checkTime of 86,402,000 give 86,401,000, which exceeds the default 86,400,000
				// and marks the playlist STALE.
				long checkTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = checkTime - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						// A negative age, meaning a timestamp later than now, is treated as stale
						// too.
						if (playlistAge < 0
								|| playlistAge > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					// Status becomes FRESH and AudioService gets the playlist here, before
					// onHandleIntent checks for cancellation or broadcasts anything.
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers see the last state written by any service instance. A
	 * missing key yields UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Lets other code supply the playlist that the next expand or save job acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only a completed save sets SAVED and broadcasts the filename. The loader
	 * is replaced by one wrapping the playlist, and onDestroy leaves it alone while status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					savedPlaylist = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}		
	}

	/**
	 * commit blocks until the value is written, so readStatus in another component sees the new
	 * status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field in the extra, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored preference rather than the field, so they work without access
	 * to a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING 
			|| playlistStatus == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING 
			|| playlistStatus == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent sends any broadcast; onCreate runs before the first
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched so the save is not flagged cancelled; the
		// expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status becomes LOADING before the filename is checked, so a null or empty name
			// passes through LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
		
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation overrides a successful load, even though AudioService has already
			// received the playlist. The loader may have been cancelled by onStartCommand, and a
			// cancelled expander left from an earlier job on this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			// Only a loaded playlist becomes currentPlaylist; its id and the filename go out with
			// the loaded broadcast.
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// We were unable to load a playlist, so we'll let listeners know
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion starts from currentPlaylist, so a load, expand or setCurrentPlaylist must
			// come first; otherwise ERROR_EXPANDING is broadcast with no filename or id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The four resource ids default to 0 when absent, and getStringArray cannot resolve 0,
			// so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null name passes this test because only the empty string is rejected; savePlaylist
			// then refuses it and reports ERROR_SAVING.
			if (!"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Return early so the cancellation is reported only once
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					// The expander copies the playlist's id, name, description, author, date and
					// version, then appends tracks from the four arrays before build.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.date = playlist.date;
						expander.version = playlist.version;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during the build discards its result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;				
			}
			// Status passes through EXPANDED before the optional save, so after a save it ends as
			// SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}			
		} else if (ACTION_SAVE.equals(action)) {
			// Saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
