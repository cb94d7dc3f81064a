/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records progress in a PlaylistStatus that is kept both in a volatile field and in
 * SharedPreferences, so other components can query it through the static readStatus helpers. A
 * load opens the file with a PlaylistLoader and rejects it if it is older than the allowed age;
 * otherwise it reads the playlist, passes it to AudioService, makes it current and broadcasts. An
 * expand builds a new playlist from the static currentPlaylist plus string-array resources with a
 * PlaylistExpander, makes that current and can save it. A cancel arrives through onStartCommand on
 * the main thread, where it sets a flag and cancels the active loader or expander; the worker
 * checks these before reporting. Results go out through LocalBroadcastManager, so only receivers
 * in the same process get them.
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

// Service to load/expand/save playlists asynchronously.
public class Audio51291_PlaylistManager extends IntentService {

	/**
	 * Other names are built on this trailing-dot prefix, so ACTION_LOAD becomes
	 * "teldedor.classicalradio.Audio51291.PlaylistManager.action.LOAD".
	 */
	public static final String PACKAGE 					= "teldedor.classicalradio.Audio51291.";

	public static final String PREFIX 					= PACKAGE + "PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the "STATUS" key, written by setStatus and
	 * read by readStatus.
	 */
	public static final String PREFS_NAME 				= PACKAGE + "PlaylistManager";

	// extras use a prefix without the "Audio51291." part
	public static final String EXTRAS_PREFIX 			= "teldedor.classicalradio.PlaylistManager.";

	// actions
	public static final String ACTION_LOAD 				= PREFIX + "action.LOAD"; // load the specified playlist
	public static final String ACTION_EXPAND 			= PREFIX + "action.EXPAND"; // expand the current playlist in memory
	public static final String ACTION_SAVE 				= PREFIX + "action.SAVE"; // save the currently loaded playlists
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect at once instead of
	 * waiting in the queue behind the running job.
	 */
	public static final String ACTION_CANCEL 			= PREFIX + "action.CANCEL";

	// extras
	public static final String EXTRA_FILENAME 			= EXTRAS_PREFIX + "extra.FILENAME"; // playlist filename
	/**
	 * If this extra is absent from a load intent, onHandleIntent uses one day; createLoadIntent
	 * always passes 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS"; // how old a playlist can be before it is considered too stale to be loaded, or a non-positive value to always load

	/**
	 * These four extras hold string-array resource ids for an expand, and default to 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID 		= EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 		= EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID 		= EXTRAS_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds a PlaylistStatus constant's name as a string, so receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS 			= EXTRAS_PREFIX + "extra.STATUS"; // returns status of the manager

	// broadcasts
	public static final String BROADCAST_ERROR 			= PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load that was not cancelled returns no playlist; the status extra gives the
	 * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED	= PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000, which fits in an int before it is widened to long.
	 */
	public static final long MILLISECS_PER_DAY			= 60 * 60 * 24 * 1000;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The worker replaces this on each load and each save, and the main thread sets its state to
	 * CANCELLED, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander; // there's no need for playlistSaver because PlaylistLoader handles this

	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker thread during load and
	 * expand.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static, so the playlist outlives each service instance. Load, expand and setCurrentPlaylist
	 * replace it, and expand starts from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which runs before onHandleIntent, so every broadcast helper can use it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio51291_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audio51291_PlaylistManager");
	}

	/**
	 * Reads the status that was persisted, not the in-memory field, so it reflects the last status
	 * any instance wrote. It returns UNKNOWN when the key was never stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string does not match a
				// constant's name.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Sets the field first so later broadcasts from this instance carry the new status, then
	 * persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The commit below writes synchronously, so a readStatus call made right
				// afterwards sees this value. Its blocking happens on the worker thread.
				editor.putString(name, status.name());

				// Commit the edits.
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status, so receivers can tell a cancellation from
	 * a failure. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the field as it stands, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (expandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	// is the specified context's playlist manager expanding a playlist?
	static boolean isExpanding(ContextWrapper context) {
		// Because this reads the persisted value, it still reports EXPANDING if the process ended
		// after setStatus(EXPANDING) and before any later status was written.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// is the playlist manager associated with the specified context loading or expanding a playlist?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// is the playlist manager associated with the specified context saving or expanding a playlist?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a playlist loaded with this intent is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio51291_PlaylistManager.class);
		i.putExtra(Audio51291_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		i.putExtra(Audio51291_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// load a playlist into memory
	private Playlist loadPlaylist(String filename, long maxAllowableAgeMillisecs) {
		// Returns null when the playlist is stale, missing, failed or cancelled, setting STALE,
		// NOT_FOUND or ERROR_LOADING. On cancellation it leaves LOADING in place for
		// onHandleIntent to replace.
		Playlist playlist = null;

		try {
			// Stored in the field before open is called, so a cancel can reach it while the file
			// is being opened.
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// The clock is read before open, so time spent opening does not count toward the
				// playlist's age.
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					{
						// Example: a max age of one day is 86,400,000 ms; a timestamp two days old
						// gives an age of 172,800,000, which is greater, so the status becomes
						// STALE and null is returned without loading tracks. A negative age, where
						// the timestamp is after the start time, is also stale.
						long playlistAge = loadStartTime - playlistLoader.timestamp;

						if (maxAllowableAgeMillisecs > 0 && // a non-positive maximum age disables the staleness check
							(playlistAge < 0 || playlistAge > maxAllowableAgeMillisecs)) {

							setStatus(PlaylistStatus.STALE);

							return playlist;
						}
					}

					// The playlist body is read only after the header passes the cancel, failure
					// and age checks.
					playlist = playlistLoader.load(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist before onHandleIntent broadcasts it or checks
					// for cancellation.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is
			// its subclass; otherwise it would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the current playlist without sending a broadcast; the next expand or save uses it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onCreate runs before any intent reaches onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be in onHandleIntent. The cancel intent
		// still goes to super below and is queued, but onHandleIntent matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;

			if (playlistLoader != null) {
				// The loader is cancelled by setting its state field directly. Its isCancelled
				// check then reports the cancellation.
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel the loader
			}
			if (playlistExpander != null) {
				playlistExpander.cancel(); // cancel the expander
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save already in progress is allowed to finish. A running or pending expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// if we're already saving, don't cancel until saving is complete, otherwise cancel immediately
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {

			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel the loader
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel(); // cancel the expander
		}
		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// save the current playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename sets ERROR_SAVING without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// A loader wrapping the playlist does the writing. It goes into the shared field, but
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist); // for saving, need to create a new PlaylistLoader
			if (playlistLoader != null) {
				try {
					// On success the status becomes SAVED before the saved broadcast; an
					// IOException sets ERROR_SAVING and sends an error broadcast instead.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// handle load, expand and save requests
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService passes intents here one at a time, so only one load, expand or save runs
		// at once. Each branch sets its in-progress status first so readStatus callers see it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAllowableAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAllowableAgeMillisecs);

					// if loading was cancelled, report the cancellation instead of the result
					if (cancelRequested ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

						// A cancellation is reported with an error broadcast carrying
						// CANCELLED_LOADING, and any playlist that was loaded is not broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else { // the playlist could not be loaded (stale, not found or error)
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without opening
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local copy of the static field so this whole job works on one playlist
				// even if another thread replaces it.
				final Playlist existingPlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (existingPlaylist != null) {
					final String inputPlaylistId = existingPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean save_after_expanding = false;
					// A null filename also passes this test, so the save flag is read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) { // if filename == "", then don't save it, just expand it in memory
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Cancellation is checked once here, before any resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the existing playlist's id and name.
							playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
							if (playlistExpander != null) {
								// The four arrays are read by resource id and passed together to
								// addTracks below.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// copy all static parameters from the initial playlist
								playlistExpander.author = existingPlaylist.author;
								playlistExpander.date = existingPlaylist.date;
								playlistExpander.description = existingPlaylist.description;
								playlistExpander.version = existingPlaylist.version;

								// addTracks returns the expander, so build is called on the same
								// object and yields the expanded playlist.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancellation during addTracks or build takes priority over any playlist
					// that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the playlist becomes current and before the
						// broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist; // make sure that the newly-expanded playlist is 'current'
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(i);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status then moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its arguments are rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	// make the loaded playlist current and broadcast its id
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		// currentPlaylist is set before the broadcast is sent, so a receiver that calls
		// getCurrentPlaylist gets the loaded playlist.
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
}
