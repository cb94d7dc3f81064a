/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through
 * PlaylistLoader, EXPAND builds a larger playlist from the shared one plus four string-array
 * resources through PlaylistExpander, and SAVE writes the shared playlist back to a file. Each
 * step records its PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * static helpers such as readStatus can query it from any context. Results reach listeners as
 * local broadcasts and, for load and expand, through AudioService callbacks. The static shared
 * playlist carries data from LOAD into later EXPAND and SAVE requests, while CANCEL is intercepted
 * on the main thread before it is queued.
 */
package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import teldedor.classicalradio.Playlist.PlaylistExpander;
import teldedor.classicalradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51278_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and every save; onDestroy and CANCEL mark it CANCELLED from the main
	 * thread while the worker reads it, hence volatile.
	 */
	private volatile PlaylistLoader m_loader;

	/**
	 * Set only by EXPAND; onDestroy and onStartCommand cancel it from the main thread while the
	 * worker may still be building.
	 */
	private volatile PlaylistExpander m_expander;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance reports a cancelled status.
	 */
	private volatile boolean m_isCancelled;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends its name, and onDestroy
	 * reads it to leave a running save uncancelled.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	// set when a playlist finishes loading or expanding, or by setSharedPlaylist
	private static Playlist m_sharedPlaylist;

	/**
	 * Assigned in onCreate; every broadcast sent by this service goes through it.
	 */
	private LocalBroadcastManager m_broadcastManager; 

	public Audio51278_PlaylistManager() {
		super("Audio51278_PlaylistManager");
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix. Extra keys use their own
	 * "teldedor.classicalradio.PlaylistManager.extra." names, not this prefix.
	 */
	public static String getActionPrefix() {
		return "teldedor.classicalradio.Audio51278.PlaylistManager.";
	}

	/**
	 * Lets other classes in the package seed or replace the playlist that EXPAND and SAVE act on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		m_sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return m_sharedPlaylist;
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service class; because the max-age extra is
	 * always present, the one-day default in onHandleIntent never applies to intents made here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null,
				context, Audio51278_PlaylistManager.class);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		// valid filename and max age of zero indicates unconditional load
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	// returns null unless the playlist was loaded and, for a positive max age,
	// is no older than maxAgeInMilliseconds
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		// -------------------------------------------------------------------
		// CREATE LOADER
		// -------------------------------------------------------------------
		m_loader = new PlaylistLoader();

		// -------------------------------------------------------------------
		// LOAD PLAYLIST INTO LOADER
		// -------------------------------------------------------------------
		if (m_loader != null) {
			try {				
				// Captured before open, so the age is measured against the moment loading began
				// rather than after the file was read.
				long now = System.currentTimeMillis();

				m_loader.open(this, filename);

				// A cancelled load that has not failed leaves the status at LOADING here;
				// onHandleIntent then sees the loader cancelled and reports CANCELLED_LOADING.
				if ((m_loader.isCancelled() || m_loader.hasFailed())) {
					// nothing loaded
					if (m_loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// PLAYLIST WAS SUCCESSFULLY LOADED
					// check its age unless the max age is zero or less

					long queued = m_loader.timestamp;

					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age 90000000 exceeds the limit, so the status becomes STALE and null is
					// returned; a negative age, meaning a timestamp in the future, is also treated
					// as stale.
					long playlistAge = now - queued;

					if (maxAgeInMilliseconds > 0L
							&& (playlistAge < 0 || playlistAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						// The playlist body is read only after open supplied the timestamp and the
						// age check passed; AudioService is told before onHandleIntent sends any
						// broadcast.
						playlist = m_loader.load(this);
	
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);					
					}
				}
			}
			// the playlist file doesn't exist
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {				
				e.printStackTrace();
				// Other I/O errors leave playlist null, so onHandleIntent sends
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by writing its state field directly, while the expander has a cancel
	 * method; both are polled by the worker thread.
	 */
	@Override
	public void onDestroy() {
		// cancel any active load (unless saving) or expansion
		if (m_status != PlaylistStatus.SAVING)
		{
			if (m_loader != null && (m_loader.isRunning() || m_loader.isPending())) {
				m_loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (m_expander != null && (m_expander.isRunning() || m_expander.isPending())) {				
			m_expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; intents with other actions, including
	 * CANCEL, do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {				
				// Set before the filename is checked, so readStatus reports LOADING for the whole
				// time the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				// default max age of one day
				long maxAgeInMilliseconds = 
						intent.getLongExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				Playlist playlist = null;
				
				// only load if a filename is specified
				if (filename != null && ! "".equals(filename)) {					
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				}
				else {
					// A missing or empty filename stops here with ERROR_LOADING; the error
					// broadcast carries no filename extra when the filename was null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation takes precedence over the result: a playlist loaded before the
				// cancel is neither made shared nor broadcast as loaded, although AudioService has
				// already been given it.
				if (m_isCancelled || 
						(m_loader != null && m_loader.isCancelled()) || 
						(m_expander != null && m_expander.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// failure
					Intent loadFailedIntent = new Intent();
					// The status extra carries whatever loadPlaylist left, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					loadFailedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadFailedIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", m_status.name());
					loadFailedIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
					m_broadcastManager.sendBroadcast(loadFailedIntent);
				}
				else {
					// success
					if (playlist != null) {						
						Intent loadSucceededIntent = new Intent();
						loadSucceededIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the shared one before PLAYLIST_LOADED goes out, so
						// a receiver can call getSharedPlaylist and an EXPAND sent next finds it.
						m_sharedPlaylist = playlist;
						loadSucceededIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
						loadSucceededIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						m_broadcastManager.sendBroadcast(loadSucceededIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// expands the current shared playlist
				final Playlist playlist = m_sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each resource id defaults to 0 when absent; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four extras are
					// needed in practice.
					final int filesResourceId =
							intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", 
									0);
					final int titlesResourceId =
							intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", 
									0);
					final int descriptionsResourceId =
							intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
									0);
					final int trackTypesResourceId =
							intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
									0);
					final String filename =
							intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((! "".equals(filename)) && 
							intent.getBooleanExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
											false));
					
					// SUCCESS if nonnull
					// FAILURE if null
					Playlist expandedPlaylist = null;
					
					// A cancel received before expansion starts returns at once, without building
					// anything.
					if (m_isCancelled) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// A new expander for each EXPAND. It copies id, name, description,
							// author, version and date from the shared playlist.
							m_expander = new PlaylistExpander(playlist.id, playlist.name);
							
							if (m_expander != null) {
								String[] extensionIds = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);

								m_expander.description = playlist.description;
								m_expander.author = playlist.author;
								m_expander.version = playlist.version;
								m_expander.date = playlist.date;
								// addTracks returns an object whose build produces the expanded
								// playlist; if getResources returned null, nothing is built and
								// expandedPlaylist stays null, leading to ERROR_EXPANDING.
								expandedPlaylist = m_expander.addTracks(extensionIds, titles, 
										descriptions, trackTypes).build();
							}

						}
					}
					
					// Checked before the result, so a cancel that arrives during addTracks or
					// build discards any playlist built.
					if (m_expander != null && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the expansion before the shared playlist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);					
						
						// broadcast success
						if (expandedPlaylist != null) {
							Intent expandSucceededIntent = new Intent();
							expandSucceededIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a following SAVE writes the
							// expanded version.
							m_sharedPlaylist = expandedPlaylist;
							expandSucceededIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							m_broadcastManager.sendBroadcast(expandSucceededIntent);
						}						
						
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED broadcast
							// and moves the status on to SAVING, then to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else { 	
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);						
					}
				}
				else {
					// With no shared playlist yet, whether from a successful LOAD or from
					// setSharedPlaylist, there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever is shared when it is handled, which may be a loaded or an
				// expanded playlist.
				savePlaylist(m_sharedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Flags the current loader and expander so the worker sees the cancel through the volatile
	 * fields, then stops the service; the CANCEL intent itself is still queued and ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel before sending to worker thread to avoid delay in canceling
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			this.m_isCancelled = true;
			
			if (m_loader != null) {
				m_loader.state = PlaylistLoader.State.CANCELLED;
			}
			
			if (m_expander != null) {
				m_expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last recorded state even when called from
	 * another component or after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;  			
	}
	
	/**
	 * Every status change is written with commit, which is synchronous, so readStatus sees it as
	 * soon as setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		saveStatus("STATUS", status);		
	}
	
	// reads the last status saved by setStatus
	static PlaylistStatus readStatus(ContextWrapper context) {		
		// UNKNOWN is returned when no status has been saved yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences("teldedor.classicalradio.Audio51278.PlaylistManager",
						Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			final String key = "STATUS";
			if (sharedPreferences.contains(key)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = 
						PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {		
		SharedPreferences preferences = getSharedPreferences("teldedor.classicalradio.Audio51278.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Writes through a fresh PlaylistLoader wrapping the playlist; this replaces m_loader, and
	 * onDestroy skips cancelling it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {

		// A null playlist, as when SAVE arrives before any load, or a missing or empty filename is
		// reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			m_loader = new PlaylistLoader(playlist);
			
			if (m_loader != null) {				
				try {
					m_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);						
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {					
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", 
				filename);
		m_broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Every failure and cancel ends here with the current status name; the filename and playlist
	 * id extras are added only when non-null, so receivers must check whether they are present.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", m_status.name());
		
		if (filename != null) {
			intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null) {
			intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		} 
		
		m_broadcastManager.sendBroadcast(intent);		
	}
}
