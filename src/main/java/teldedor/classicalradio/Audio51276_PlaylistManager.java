/*
 * An IntentService that loads a playlist file, expands the loaded playlist with tracks from
 * string-array resources, and saves a playlist to a file. It reports each outcome as a local
 * broadcast. Load, expand and save requests are queued and run one at a time on the worker thread
 * in onHandleIntent. Cancel requests are caught earlier in onStartCommand on the main thread,
 * where they flag the current loader and expander. The last loaded or expanded playlist sits in a
 * static field shared by all instances, so an expand or save works on whatever an earlier request
 * left there. Each status change is also written to private shared preferences, where the static
 * helpers read it.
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

public class Audio51276_PlaylistManager extends IntentService {
    /**
     * Broadcast names below carry no prefix; they are joined to ACTION_PREFIX when sent, so
     * receivers must build the full action the same way.
     */
    private static final String ACTION_PREFIX = "teldedor.classicalradio.Audio51276.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "teldedor.classicalradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for a load intent without a max-age extra: 86,400,000 ms, which is 24
     * hours.
     */
    private static final long MAX_CACHE_MILLISECS = 86400000L;
    private static final String SHARED_PREFERENCES = "teldedor.classicalradio.Audio51276.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing resets it, so it
     * holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is what the static getters and setters
     * work on.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Receivers must register for this prefix plus a broadcast name to get the load, expand, save
     * and error broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio51276_PlaylistManager() {
        super("Audio51276_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers all use this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, cancel any load still in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // IntentService's onDestroy quits its looper, so intents still queued behind the
                // current one are dropped; onDestroy also repeats the cancel checks.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_MILLISECS);
                // An empty or missing filename fails at once with ERROR_LOADING; the error
                // broadcast then carries no filename.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns, and it wins over a
                    // loaded playlist; loadedPlaylist is left unchanged even though loadPlaylist
                    // has already passed the playlist to AudioService.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Loading/expanding the playlist has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            // Broadcast the playlist file has been loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Unable to load playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Broadcast details of the problem
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expand and, if asked to, save the file
                Playlist playlist = null;
                // Read once into a local, so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist current = loadedPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // Missing resource ids default to 0.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String SAVE_TO_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save flag and a filename that is not empty; a null filename
                    // gets past this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean SAVE = !"".equals(SAVE_TO_FILENAME) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding began ends the request here with no
                    // resources read.
                    if (this.cancelled) {
                        // Expanding the playlist has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        final Resources res = this.getResources();

                        if (res != null) {
                            // The new playlist keeps the current id and name and copies author,
                            // date, description and version; its tracks come from the four
                            // resource arrays.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                final String[] filesArray = res.getStringArray(FILES_RES_ID);
                                final String[] titlesArray = res.getStringArray(TITLES_RES_ID);
                                final String[] descriptionsArray = res.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] trackTypesArray = res.getStringArray(TRACK_TYPES_RES_ID);

                                this.expander.author = current.author;
                                this.expander.date = current.date;
                                this.expander.description = current.description;
                                this.expander.version = current.version;
                                playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand while tracks were being added takes precedence
                    // over any playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Expanding the playlist has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist, which loadedPlaylist also
                        // becomes below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast the playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast on the same thread, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (SAVE) {
                            this.savePlaylist(playlist, SAVE_TO_FILENAME);
                        }
                    } else {
                        // Unable to expand playlist
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Unable to expand playlist
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String SAVE_TO_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds when this intent runs, which may be the
                // result of an earlier expand.
                this.savePlaylist(loadedPlaylist, SAVE_TO_FILENAME);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the file is fresh enough; in every other case it returns null with the reason left in
     * status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Check the timestamp first, and only load the whole playlist if it is within maxAgeMillis
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long ageMillis = currentTimeMillis - this.loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms in the
                    // past, age 90,000,000 exceeds the limit, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    // A limit of 0 or less skips the check.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.load(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // If loaded OK, then make sure we've got it available to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts true, so every path that does not finish a save ends in ERROR_SAVING: null
        // playlist, null or empty filename, or an IOException.
        boolean broadcast_error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is reused to wrap the playlist for writing, which is why onDestroy
            // checks for SAVING before cancelling the loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    broadcast_error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast_error = true;
                }
            }
        }
        if (broadcast_error) {
            // Unable to save the playlist
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; broadcastError reads the in-memory
     * one, so callers set the status before sending errors.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, not a live instance, so it works when the service is not running
     * and gives UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only while the stored status is exactly LOADING or EXPANDING, so finished or failed
     * states all read as false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean loadingOrExpanding;

        final PlaylistStatus status = getStatus(context);
        loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return loadingOrExpanding;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean savingOrExpanding;

        final PlaylistStatus status = getStatus(context);
        savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return savingOrExpanding;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = null;

        loadIntent = new Intent(ACTION_LOAD, null, context, Audio51276_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check, so this load reads the file however old it
        // is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status sent is whatever the caller just set; filename and playlist id are added only
     * when not null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
