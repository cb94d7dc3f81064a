/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand and set volatile flags
 * that the worker checks after each step. Each setStatus call writes the new status both to a
 * field and to a private preferences file, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. A successful load or expansion is kept in the static
 * loadedPlaylist, which later expand and save requests read, so they need a prior load or
 * setLoadedPlaylist call. Clients learn outcomes through local broadcasts, and error broadcasts
 * carry the status name just set.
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

/**
 * A service to do longer-running work off the main thread, especially (but not exclusively) playlist
 * loading and expanding.  Work requests are sent to this service via intent.  The various operations
 * available are performed in the order they are requested.
 * 
 * Requests may be sent to load a playlist, to expand a loaded playlist, to save a loaded or expanded
 * playlist to a file, or to cancel a current load or expand request.
 * 
 * Methods for getting information about the operations being performed and the status of each operation
 * are also provided.  Clients are able to register for notification of playlist loads, expansions, saves,
 * and errors.
 */
public class Audio51275_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the status; getPrefix adds a trailing dot to it.
	 */
	private static final String Shared_Key_Prefix = "teldedor.classicalradio.Audio51275.PlaylistManager";
	private static final String Shared_Key_Status = "STATUS";

	/**
	 * Action strings that onHandleIntent and onStartCommand dispatch on.
	 */
	private static final String Action_Load = "teldedor.classicalradio.Audio51275.PlaylistManager.action.LOAD";
	private static final String Action_Expand = "teldedor.classicalradio.Audio51275.PlaylistManager.action.EXPAND";
	private static final String Action_Save = "teldedor.classicalradio.Audio51275.PlaylistManager.action.SAVE";
	private static final String Action_Cancel = "teldedor.classicalradio.Audio51275.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent to registered clients.
	 */
	private static final String Broadcast_Loaded = "teldedor.classicalradio.Audio51275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String Broadcast_Not_Loaded = "teldedor.classicalradio.Audio51275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String Broadcast_Expanded = "teldedor.classicalradio.Audio51275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String Broadcast_Saved = "teldedor.classicalradio.Audio51275.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Broadcast_Error = "teldedor.classicalradio.Audio51275.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys, used both in incoming requests and in outgoing broadcasts.
	 */
	private static final String ExtraKey_Filename = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
	private static final String ExtraKey_MaxAgeMillisecs = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ExtraKey_Status = "teldedor.classicalradio.PlaylistManager.extra.STATUS";
	private static final String ExtraKey_PlaylistId = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ExtraKey_FilesResId = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String ExtraKey_TitlesResId = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ExtraKey_DescriptionsResId = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ExtraKey_TypesResId = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ExtraKey_SaveAfterExpanding = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so every instance of the service and the static accessors share it.
	 */
	private static Playlist loadedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so a cancel from the main thread or onDestroy reaches the loader or expander in use
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader radiolistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audio51275_PlaylistManager() {
		super("Audio51275_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(Action_Load,
				null, context, Audio51275_PlaylistManager.class);
		loadPlaylistIntent.putExtra(ExtraKey_Filename, filename);
		loadPlaylistIntent.putExtra(ExtraKey_MaxAgeMillisecs, 0l);

		return loadPlaylistIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. A cancelled loader leaves the status as it was (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		radiolistLoader = new Playlist.PlaylistLoader();
		if (radiolistLoader != null) {
			try {
				// The current time, read before opening, is the reference point for the file's
				// timestamp.
				long fileDate = System.currentTimeMillis();
				radiolistLoader.open(this, filename);
				if (! radiolistLoader.isCancelled() && !radiolistLoader.hasFailed()) {
					long ageMillisecs = fileDate - radiolistLoader.timestamp;
					// Example: with a maximum age of 86,400,000 ms and a file timestamp 90,000,000
					// ms old, the age exceeds the limit and the result is STALE with a null
					// return. A timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillisecs > 0)
							&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// load main playlist file
						playlist = radiolistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before onHandleIntent checks for
						// cancellation or broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (radiolistLoader.hasFailed()) {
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

		// Returns UNKNOWN when no status was ever saved; the stored text comes from name(), so
		// valueOf turns it back into the same constant.
		SharedPreferences sp = context.getSharedPreferences(Shared_Key_Prefix, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(Shared_Key_Status)) {
				String m = sp.getString(Shared_Key_Status, PlaylistStatus.UNKNOWN.name());
				pStatus = PlaylistStatus.valueOf(m);
			}
		}


		return pStatus;
	}

	public static String getPrefix() {
		return Shared_Key_Prefix + ".";
	}

	static void setLoadedPlaylist(Playlist radiolist) {
		Audio51275_PlaylistManager.loadedPlaylist = radiolist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist radiolist, String filename) {
		boolean result = false;

		if ((radiolist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Reusing the loader field matters: onDestroy does not cancel the loader while the
			// status is SAVING.
			radiolistLoader = new Playlist.PlaylistLoader(radiolist);
			try {
				radiolistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (! result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(Shared_Key_Status, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast_Saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(ExtraKey_Filename, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(Shared_Key_Prefix, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so each caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast_Error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(ExtraKey_Status, status.name());
		if (filename != null) intent.putExtra(ExtraKey_Filename, filename);
		if (playlistId != null) intent.putExtra(ExtraKey_PlaylistId, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; a running or pending load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (radiolistLoader != null)
				&& (radiolistLoader.isRunning() || radiolistLoader.isPending())) {
			radiolistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action_Load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(ExtraKey_Filename);
				// With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(ExtraKey_MaxAgeMillisecs, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel may have arrived through onStartCommand while loading, so the
					// outcome is reported as a cancellation rather than a result.
					if (! cancelled && ((radiolistLoader == null) || ! radiolistLoader.isCancelled())
									&& ((expander == null) || ! expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Broadcast_Loaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist changes only when a load succeeds and was
								// not cancelled.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(ExtraKey_Filename, filename);
								broadcastIntent.putExtra(ExtraKey_PlaylistId, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_Not_Loaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(ExtraKey_Status, status.name());
							broadcastIntent.putExtra(ExtraKey_Filename, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The local copy is read once, so a setLoadedPlaylist call during the expansion
				// does not change which playlist is expanded.
				Playlist loadedPlaylist = Audio51275_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// Missing ids default to 0, which getStringArray cannot resolve and answers
					// with Resources.NotFoundException, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(ExtraKey_FilesResId, 0);
					int titlesResId = intent.getIntExtra(ExtraKey_TitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(ExtraKey_DescriptionsResId, 0);
					int typesResId = intent.getIntExtra(ExtraKey_TypesResId, 0);
					String newFilename = intent.getStringExtra(ExtraKey_Filename);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(newFilename)
							&& intent.getBooleanExtra(ExtraKey_SaveAfterExpanding, false);
	
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
										loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String [] filesArray = resources.getStringArray(filesResId);
								String [] titlesArray = resources.getStringArray(titlesResId);
								String [] descriptionsArray = resources.getStringArray(descriptionsResId);
								String [] typesArray = resources.getStringArray(typesResId);
								
								// The expanded playlist keeps the loaded playlist's metadata; only
								// its tracks come from the resource arrays.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.version = loadedPlaylist.version;
								expander.date = loadedPlaylist.date;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
	
					// Cancellation takes precedence even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before the field is
						// replaced with it below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_Expanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// After this, a Save request writes the expanded playlist, not the one
							// originally loaded.
							Audio51275_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(ExtraKey_PlaylistId, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
	
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
	
				} else {
					// With no loaded playlist the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action_Save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(ExtraKey_Filename);
				// Saves whatever the shared field holds, which may be the expanded playlist.
				savePlaylist(loadedPlaylist, filename);
			} else if (Action_Cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null && Action_Cancel.equals(intent.getAction())) {
			cancelled  = true;
			if (radiolistLoader != null) {
				radiolistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
