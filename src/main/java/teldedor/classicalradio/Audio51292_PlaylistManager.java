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

/**
 * IntentService used to handle asynchronous Audio51292 playlist load/expand/save requests
 * on a background thread, to avoid blocking the main UI thread.
 *
 * Loaded/expanded playlists, saved filenames and errors are reported via Android LocalBroadcast.
 */
public class Audio51292_PlaylistManager
	extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
	 * onHandleIntent, so these fields are volatile and cancellation is seen mid-request.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE requests work on whatever
	 * playlist was last stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value persisted by setStatus; static readers use the preferences copy, not this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio51292_PlaylistManager() {
		super("Audio51292_PlaylistManager");
	}

	/**
	 * Creates and returns an intent requesting this service to load a playlist file.
	 *
	 * @return The intent to use to request loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		//specify the explicit service name when creating the intent:
		Intent intent = new Intent("teldedor.classicalradio.Audio51292.PlaylistManager.action.LOAD", null, context, Audio51292_PlaylistManager.class);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		//a max age of 0 accepts a playlist file of any age:
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Loads a playlist file from local storage.
	 *
	 * @param filename The name of the playlist file to be loaded.
	 *
	 * @param maxAgeMillis The maximum age (in milliseconds) of the playlist file.
	 * Files older than this, or with a last modified date/time in the future, aren't loaded.
	 * Passing a 0 or negative value says that we'll accept a playlist file of any age.
	 *
	 * @return The loaded playlist, or null if playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel or read error the playlist stays null. A read error sets
				// ERROR_LOADING, a cancel leaves the status as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms ago, age
					// exceeds the limit and the result is STALE. A future modification time gives
					// a negative age, also rejected unless maxAgeMillis <= 0.
					long age = currentTime - loader.timestamp;
					if (maxAgeMillis <= 0 ||
						(age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Method for reading the status that's persisted to this class's shared preferences
	 * file.
	 *
	 * @return the persisted status
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one used in saveStatus, or the status written there is
		// never read here.
		SharedPreferences preferences = context.getSharedPreferences( "teldedor.classicalradio.Audio51292.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored string must be a PlaylistStatus name; valueOf throws on anything
				// else.
				status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return status;
	}

	/**
	 * Actions and broadcasts begin with this prefix; the extra keys use a shorter one without
	 * "Audio51292".
	 */
	public static String getPrefix() {
		return "teldedor.classicalradio.Audio51292.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the updated playlist to local storage as a playlist file.
	 *
	 * @param playlist Playlist to be saved.
	 * @param filename File to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is treated as an error, and the broadcast carries the filename
		// as given, possibly null.
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before writing so onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, so a CANCEL arriving during the write reaches this writer
			// too.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * This sets the PlaylistManager's status, e.g. UNKNOWN, SAVING, EXPANDING, etc. (see the PlaylistStatus
	 * enum for the list of possible values this instance var can take). It also saves the status to
	 * app-local shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts the filename for the playlist file just saved.
	 *
	 * @param filename file that the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		// broadcaster is only set in onCreate, so every broadcast method relies on onCreate having
		// run.
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persists a status value under the given key in this class's shared preferences file.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("teldedor.classicalradio.Audio51292.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an intent to receivers listening for general error messages, usually used as a fallback
	 * while status messages for specific actions are being implemented.
	 *
	 * @param filename - optional filename of playlist that was trying to be loaded or saved
	 * @param id - optional id of playlist that was trying to be expanded
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers set the error status before calling this.
		broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast an intent to receivers listening for the Audio51292 playlist just loaded.
	 *
	 * @param playlist the playlist that was just loaded
	 * @param filename the file the playlist was loaded from
	 */
	private void broadcastCurrentPlaylistUpdated(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updated before sending, so receivers calling getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Broadcast an intent to receivers listening for the Audio51292 playlist just expanded.
	 *
	 * @param playlist the playlist that was just expanded
	 */
	private void broadcastCurrentPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so other components can use them without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING)
			loadingOrExpanding = true;

		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING)
			savingOrExpanding = true;

		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running loader (unless a save is in progress) and a running PlaylistExpander
	 * before the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the playlist file write is not abandoned.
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
		if (intent != null) {
			final String action = intent.getAction();
			if ("teldedor.classicalradio.Audio51292.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours and applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because CANCEL may have arrived on the main thread
					// while the file was being read.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastCurrentPlaylistUpdated(playlist, filename);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("teldedor.classicalradio.Audio51292.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				//extract array resource ids for loading static playlist base items before expanding it:
				int filesId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off; a null filename still reaches
				// savePlaylist and reports ERROR_SAVING.
				boolean saveAfterExpanding =
					"".equals(saveFilename)
						? false
						: intent.getBooleanExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist newPlaylist = null;

				if (cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id,
																 origPlaylist.name);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesId);
							String[] titles = resources
									.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);
							String[] resTypes = resources
									.getStringArray(typesId);

							// Metadata is copied from the original so the expanded playlist keeps
							// it.
							expander.author =
									origPlaylist.author;
							expander.version = origPlaylist.version;
							expander.description =
									origPlaylist.description;
							expander.date =
									origPlaylist.date;

							newPlaylist = expander
									.addTracks(files,
									   titles,
									   descriptions,
									   resTypes)
									.build();
						}
					}
				}

				// Cancellation takes priority over any result the expander returned.
				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						// This also makes the expanded playlist the current one for later SAVE
						// requests.
						broadcastCurrentPlaylistExpanded(newPlaylist);

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
				}
			} else if ("teldedor.classicalradio.Audio51292.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(("teldedor.classicalradio.PlaylistManager.extra.FILENAME"));
				savePlaylist(playlist, filename);
			} else if ("teldedor.classicalradio.Audio51292.PlaylistManager.action.CANCEL".equals(action)) {
				//cancel requests are handled on the main thread (see onStartCommand).
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because IntentService runs requests one at a time;
			// queued, the cancel would wait until the running request finished.
			if ("teldedor.classicalradio.Audio51292.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
