/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time. Each step records its progress through setStatus, which keeps a volatile field
 * and a copy in private SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers. Results go out as local broadcasts carrying the file name, the playlist id or
 * the status name. The static currentPlaylist is shared state: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or a
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand and flags or
 * cancels the loader and expander, which the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio51280_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onDestroy,
     * hence volatile; broadcasts also send its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance that IntentService stops once its queue is
     * empty; it is not volatile and has no locking.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the most recent loader, created either by loadPlaylist or by savePlaylist, so the main
     * thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set during EXPAND so onStartCommand and onDestroy can cancel a build that is still running.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set to true only in onStartCommand and never reset within this instance; LOAD checks it
     * after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelRequested;

    /**
     * Matches the start of the action and broadcast strings, but not the extra keys, which begin
     * with teldedor.classicalradio.PlaylistManager. instead.
     */
    public static String getPrefix() {
        return "teldedor.classicalradio.Audio51280.PlaylistManager.";
    }

    /**
     * Preferences file that holds only the persisted status under INTENT_STATUS.
     */
    private static final String PREFS_NAME = "teldedor.classicalradio.Audio51280.PlaylistManager";

    /**
     * Broadcast Actions
     */
    static final String INTENT_BROADCAST_SAVED = "teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String INTENT_BROADCAST_LOADED = "teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent after a successful expansion, with the new playlist id as its only extra.
     */
    static final String INTENT_BROADCAST_EXPANDED = "teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load returns no playlist; its status extra tells why, for example STALE or
     * NOT_FOUND.
     */
    static final String INTENT_BROADCAST_NOT_LOADED = "teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Extras
     */
    static final String EXTRA_PLAYLIST_ID = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Same string as EXTRA_PLAYLIST_FILE, so the incoming file name and the outgoing one use one
     * key.
     */
    static final String EXTRA_FILENAME = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast Error
     */
    static final String INTENT_BROADCAST_ERROR = "teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.ERROR";
    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
     */
    static final String EXTRA_PLAYLIST_STATUS = "teldedor.classicalradio.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = "teldedor.classicalradio.Audio51280.PlaylistManager.action.EXPAND";

    /**
     * These four extras are ids of string-array resources and are read with a default of 0; the
     * arrays are passed to the expander as parallel inputs.
     */
    private static final String EXTRA_FILES_RES = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has effect only together with a file name in EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Applies only when a LOAD intent has no max-age extra;
     * createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day

    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Preference key of the stored status
     */
    static final String INTENT_STATUS = "STATUS";
    private static final String ACTION_LOAD = "teldedor.classicalradio.Audio51280.PlaylistManager.action.LOAD";
    private static final String EXTRA_PLAYLIST_FILE = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = "teldedor.classicalradio.Audio51280.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "teldedor.classicalradio.Audio51280.PlaylistManager.action.CANCEL";

    public Audio51280_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio51280_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with no staleness limit, so the file is used
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio51280_PlaylistManager.class);
        result.putExtra(EXTRA_PLAYLIST_FILE, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no maximum age
        return result;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(INTENT_STATUS)) {
                String statusName = prefs.getString(INTENT_STATUS, result.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * This and the next two helpers read the persisted status rather than the field, so they
     * answer for the last setStatus call from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled; every broadcast goes through this manager and
        // reaches only receivers in this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancel a running expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist loadedPlaylist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loading or Downloading Playlist
                setStatus(PlaylistStatus.LOADING);
                Intent returnIntent;
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
                // The default applies only when the extra is absent, not when it is 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name goes straight to ERROR_LOADING without touching the loader.
                if ((fileName != null) && !("".equals(fileName))) {
                    loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation can arrive while loadPlaylist runs, so it is checked after the
                    // call; an expander cancelled by an earlier EXPAND in this instance also
                    // counts.
                    if (cancelRequested
                            || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // We don't need anything else: the service is being cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result leaves the status that loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, and that status goes out in the NOT_LOADED
                    // broadcast.
                    if (loadedPlaylist != null) {
                        // The local PlaylistManager now knows about this list
                        if (loadedPlaylist != null) {
                            returnIntent = new Intent();
                            returnIntent.setAction(INTENT_BROADCAST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static list is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new list.
                            Audio51280_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            // Tell the world that the Playlist is loaded
                            returnIntent.putExtra(EXTRA_FILENAME, fileName);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        // Couldn't Load!
                        returnIntent = new Intent();
                        returnIntent.setAction(INTENT_BROADCAST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding Playlist -- currentPlaylist should already be set here
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static list so a concurrent setCurrentPlaylist cannot
                // change it partway through.
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    // The id is kept for the error broadcasts sent after the expander may have
                    // run.
                    final String idCopy = loadedPlaylist.id;
                    // Extract the other stuff we need to actually perform the expand from the intent
                    Playlist newPlaylist = null;
                    final int fileNamesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        // The service is being cancelled: don't expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so a CANCEL during addTracks or
                            // build can reach it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String fileNames[] = resources.getStringArray(fileNamesRes);
                                String titles[] = resources.getStringArray(titlesRes);
                                String descriptions[] = resources.getStringArray(descriptionsRes);
                                String trackTypes[] = resources.getStringArray(trackTypesRes);
                                // Copies the loaded list's metadata so the expanded list keeps its
                                // date, description, version and author.
                                expander.date = loadedPlaylist.date;
                                expander.description = loadedPlaylist.description;
                                expander.version = loadedPlaylist.version;
                                expander.author = loadedPlaylist.author;
                                newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build because the expander can be cancelled from the main
                    // thread while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idCopy);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the static one is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Tell the whole world that we have successfully expanded the Playlist
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(INTENT_BROADCAST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been notified, and before the
                            // EXPANDED broadcast goes out.
                            Audio51280_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(returnIntent);
                        }
                        // Runs on the same worker thread, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING, and the SAVED broadcast follows the EXPANDED
                        // one.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idCopy);
                    }
                } else {
                    // There is no Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save Playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static list holds; a null list ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILE));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty file name; otherwise it writes through a new
     * PlaylistLoader and broadcasts SAVED, or ERROR on IOException. Other exceptions propagate to
     * the caller.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if ((playlist == null) || (playlistFile == null) || ("".equals(playlistFile))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL or onDestroy targets this saver instead of
        // the last loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFile);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * is fresh. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old give age > maxAge, so
     * status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp ahead of the clock) also counts as stale, but only
                    // when maxAge is positive.
                    boolean stale = (maxAge > 0L) && ((age < 0L) || (age > maxAge));
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the list here, before onHandleIntent replaces
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again where
                // they are still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the worker queue, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because broadcastError reads it right after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(INTENT_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; the file name and id are added only when non-null,
     * so receivers must allow for either extra to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

}
