/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers can read the current state from
 * any context. The playlist from the last successful load or expand is kept in a static field. A
 * later EXPAND or SAVE request works on that playlist, so it needs a load, an expand or
 * setLastPlaylist to have run first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which marks the running loader or expander cancelled through volatile fields.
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

public class Audio51284_PlaylistManager extends IntentService
{
	/**
	 * Names the shared preferences file that holds the status; with a trailing dot it is also the
	 * prefix of every action and broadcast string here.
	 */
	private static final String BUNDLE_NAME = "teldedor.classicalradio.Audio51284.PlaylistManager";

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; an
	 * intent without that extra gets the 86400000 ms (24 hour) default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filepath)
	{
		Intent loadIntent = new Intent("teldedor.classicalradio.Audio51284.PlaylistManager.action.LOAD", null, context, Audio51284_PlaylistManager.class);
		loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filepath);
		loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the playlist is stale, or on I/O
	 * error. A missing file sets NOT_FOUND, and other I/O errors and failed loads set
	 * ERROR_LOADING. Cancelled loads set no status here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

		// Kept in the volatile field rather than a local so onStartCommand and onDestroy on the
		// main thread can mark this load cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Read before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				boolean stop = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (!stop)
				{
					// A non-positive maximum age accepts a playlist of any age
					long age = now - playlistLoader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 25 hours old, age is
					// 90000000, so the playlist is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.load(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the new playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Any other IOException keeps the ERROR_LOADING value set at the start.
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none has been written; the
	 * stored text must be a PlaylistStatus constant name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(BUNDLE_NAME, 0);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return BUNDLE_NAME + '.';
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		Audio51284_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast; a null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Cleared only after save returns without throwing, so every other path counts as a
		// failure.
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field that broadcastError and onDestroy read, and persists the same value for
	 * the static readers; commit is synchronous, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(BUNDLE_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The volatile fields are written on the main thread in onStartCommand and onDestroy and read
	 * on the worker thread in onHandleIntent, so each thread sees the other's changes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; nothing here clears it, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is kept between service instances in the same process.
	 */
	private static Playlist lastPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The STATUS extra comes from the status field, so callers set the error status first;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they work from any component that has a context,
	 * not only from inside this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio51284_PlaylistManager()
	{
		// IntentService takes the name of its worker thread here.
		super("Audio51284_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set up before any intent is handled, since every branch of onHandleIntent may broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader running a save is left alone so the write can finish; loads and expansions
		// still running are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("teldedor.classicalradio.Audio51284.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load because a CANCEL arriving during it only flips flags;
					// this turns the LOADING status a cancelled load leaves behind into
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers reacting to it can fetch
							// the playlist with getLastPlaylist.
							setLastPlaylist(playlist);
							response.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
							response.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(response);
						}
					}
					else
					{
						Intent response = new Intent();
						response.setAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						response.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(response);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("teldedor.classicalradio.Audio51284.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist expanded = null;
				// Without a shared playlist the request ends in ERROR_EXPANDING and the error
				// broadcast carries no id.
				Playlist original = getLastPlaylist();
				if (original != null)
				{
					String id = original.id;
					// All four resource ids default to 0 and must name string arrays for the
					// getStringArray calls below.
					int filesResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(
								"teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A CANCEL that arrived before expansion started stops the request here,
					// before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so a CANCEL can reach it through cancel() while
							// addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The original's metadata is copied so the expanded playlist keeps
								// it.
								playlistExpander.description = original.description;
								playlistExpander.author = original.author;
								playlistExpander.version = original.version;
								playlistExpander.date = original.date;
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks is reported even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent response = new Intent();
							response.setAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original, so a later SAVE writes
							// the expanded one.
							setLastPlaylist(expanded);
							response.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(response);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("teldedor.classicalradio.Audio51284.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getLastPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist original = getLastPlaylist();
				String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
				savePlaylist(original, filename);
			}
			else if ("teldedor.classicalradio.Audio51284.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles intents one at a time, so a CANCEL queued behind a running request
		// would wait; checking for it here on the main thread lets it act at once.
		if (intent != null && "teldedor.classicalradio.Audio51284.PlaylistManager.action.CANCEL".equals(intent
				.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Asks the service to stop; onDestroy then marks any loader or expander still running
			// as cancelled.
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, where it reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
