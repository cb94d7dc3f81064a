/*
 * Runs playlist work on a background worker thread, one queued request at a time: loading a
 * playlist file under an age limit, expanding the shared in-memory playlist with tracks from
 * string-array resources, saving it, and cancelling. Each step records its progress through
 * setStatus, which keeps the value in a volatile field and also commits it to private shared
 * preferences, so static helpers such as isLoading can answer from any component without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The playlist in the static field is set by load and expand and read by expand and
 * save, so an expand or save needs an earlier successful load or a setLoadedPlaylist call.
 */
package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio51286_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "teldedor.classicalradio.Audio51286.PlaylistManager";

    private static final String ACTION_LOAD = "teldedor.classicalradio.Audio51286.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "teldedor.classicalradio.Audio51286.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "teldedor.classicalradio.Audio51286.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "teldedor.classicalradio.Audio51286.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = "teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "teldedor.classicalradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks the max-age extra; 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static so it outlives one service instance; written by the load and expand paths and by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy reads the status on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can mark the current
     * load, save or expand as cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL start request and checked by the load and expand paths; once set it stays
     * set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any request reaches onStartCommand or
     * onHandleIntent; every broadcast goes through it, so broadcasts stay inside the app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio51286_PlaylistManager() {super("Audio51286_PlaylistManager");}

    /**
     * Builds a LOAD request whose max age of 0 turns off the age check in loadPlaylist, so a
     * stored file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio51286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Opens the file first to learn its timestamp and failure state, and reads the full playlist
     * only when it passes the age check. Returns null on cancellation, failure, staleness or a
     * missing file, with STALE, NOT_FOUND or ERROR_LOADING recorded for the failures.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null, with ERROR_LOADING when the read failed; the caller then reports a
                // cancellation or a not-loaded result.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled open returns null without changing the status; onHandleIntent then
                // sees loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // reject a copy older than maxAge; a non-positive maxAge accepts any age
                long age = now - loader.timestamp;
                // With the 24-hour default, a file stamped 2 hours ago gives age 7200000 and
                // loads; a timestamp ahead of the clock gives a negative age and is treated as
                // stale as well.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch has to stay ahead of the IOException one, since FileNotFoundException
                // is its subclass; the null result then goes out as NOT_LOADED with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by any instance of this service, or UNKNOWN when none has
     * been stored yet. The stored string must be a PlaylistStatus constant name for valueOf to
     * accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names above begin with this string, while the extra keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "teldedor.classicalradio.Audio51286.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {loadedPlaylist = newPlaylist;}

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status moves from SAVING to SAVED or ERROR_SAVING and the matching
     * broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can still reach it; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy hold the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // the status is also stored in the shared preferences so other components can read it
        String key = "STATUS";
        saveStatus(key, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(key, newStatus.name());
            prefsEditor.commit();
        }
    }

    /**
     * The status name tells receivers which failure happened, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
        if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {return loadedPlaylist;}

    static boolean isExpanding(ContextWrapper contextWrapper) {return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;}

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a pending or running load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one queued intent at a time, so the
        // branches below never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the intent has no such extra;
                // createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // through ACTION_ERROR with CANCELLED_LOADING rather than as NOT_LOADED. The
                // expander check also catches an expand cancelled earlier in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist == null) {
                    // The status extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers
                    // why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // broadcast
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one.
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Works on the shared playlist from an earlier load; without one the expand fails
                // at once with ERROR_EXPANDING.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                boolean saveAfterExpanding = false;
                // Each id names a string-array resource; 0 is what comes back when the extra is
                // absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename also passes this test, so the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the current id, name, description, version,
                        // author and date, and gains the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.version = currentPlaylist.version;
                            expander.author = currentPlaylist.author;
                            expander.date = currentPlaylist.date;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives while tracks are being added wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // When a save was asked for, the status then moves on to SAVING and to SAVED
                    // or ERROR_SAVING, so the last stored status reflects the save rather than the
                    // expand.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // broadcast
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    // save if set
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment; with none, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives and before it is queued, so a cancel
        // takes effect while the worker is still busy; the CANCEL intent is still queued by super
        // and then does nothing in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels a pending or running
                // expander and, unless a save is under way, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
