/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. As each request proceeds it records a
 * PlaylistStatus both in a volatile field and under the STATUS key in private SharedPreferences,
 * so the static helpers can read progress from any ContextWrapper without a service instance. A
 * successful load or expand becomes the static current playlist, which later EXPAND and SAVE
 * requests work on. CANCEL is acted on in onStartCommand on the main thread, marking the active
 * loader or expander cancelled while the worker may still be busy.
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

public class Audio51285_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "teldedor.classicalradio.Audio51285.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "teldedor.classicalradio.Audio51285.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "teldedor.classicalradio.Audio51285.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "teldedor.classicalradio.Audio51285.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "teldedor.classicalradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.ERROR";
    /**
     * Matches the start of the ACTION_ and BROADCAST_ names, but not of the EXTRA_ names, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {return "teldedor.classicalradio.Audio51285.PlaylistManager.";}
    /**
     * Shared by every instance and by callers of the static getter and setter; it holds the
     * playlist last broadcast as loaded or expanded, or set directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the copy in SharedPreferences is what the static readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    
    public Audio51285_PlaylistManager() {
        super("Audio51285_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent without the
     * extra, which gets a one-day limit of 86400000 ms.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio51285_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Persists the name as well so readStatus, called from other components, sees the same value
     * as this instance.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Like the two helpers below, this reads only the persisted status, so it returns false until
     * some request has written one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status field as it is at send time, so callers set the new status first; each id
     * extra is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable. It also returns null when open
     * is cancelled or fails; a failed open sets ERROR_LOADING, a cancelled one leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist result = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the age; the
                // timestamp itself is only known once the file is open.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return result;
                long age = now - loader.timestamp;
                // With a max age of 86400000, a timestamp 90000000 ms old, or 1000 ms in the
                // future (age -1000), gives STALE; a max age of 0 or less skips the check.
                if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a completed load sets FRESH and notifies AudioService; the broadcast is
                // left to onHandleIntent.
                result = loader.load(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(status);
        }
        return result;
    }

    private void savePlaylist(Playlist list, String file) {
        // A null list or a null or empty file name skips the try and falls through to ERROR_SAVING
        // with an error broadcast.
        if (list != null && file != null && !"".equals(file)) try {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so onStartCommand can still reach the loader during the
            // save.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) return;
            loader.save(this,file);
            updateStatus(PlaylistStatus.SAVED);
            // Returning here keeps success away from the error path, which is reached only on
            // IOException or rejected arguments.
            broadcastSaved(file);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Setting currentPlaylist here makes each loaded or expanded playlist the one later EXPAND and
     * SAVE requests use; a null playlist sends nothing and keeps the old one.
     */
    private void broadcastPlaylist(String action, Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that writeStatus uses; the stored enum name is mapped back
        // with valueOf.
        SharedPreferences prefs = context.getSharedPreferences("teldedor.classicalradio.Audio51285.PlaylistManager",MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(
                prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("teldedor.classicalradio.Audio51285.PlaylistManager",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key,value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a save in progress is not marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && 
        		(loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns because cancellation arrives from the
                    // main thread; a cancelled request reports CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist,
                            filename);
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last load, expand or setCurrentPlaylist; with
                // none the request ends as ERROR_EXPANDING with no ids in the broadcast.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
					final String playlistId = playlist.id;
                    // Each id must name a string array resource; all four arrays go to addTracks
                    // together, and a missing extra reads as 0.
                    final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int typeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True when the extra is set and the filename is not empty; for a null
                    // filename savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    Playlist expanded = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Copies id, name and metadata from the current playlist and builds a
                            // new one with the tracks from the resource arrays; kept in the field
                            // so CANCEL can stop it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileListId);
                                String[] titles = res.getStringArray(titleListId);
                                String[] descriptions = res.getStringArray(descListId);
                                String[] types = res.getStringArray(typeListId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.date = playlist.date;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so an expander cancelled
                    // during the build reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which becomes current through the
						// broadcast below.
						AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED,expanded,null);
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded,filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.
                        getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

}
