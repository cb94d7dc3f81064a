/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action. Each request moves a PlaylistStatus through setStatus, which keeps it
 * in a field and also writes it to a private preferences file, so the static loadStatus and is…
 * helpers can report progress from any context. Results go out as local broadcasts, and a loaded
 * or expanded playlist becomes the static currentPlaylist. EXPAND and SAVE take currentPlaylist as
 * input, so a load or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on
 * the main thread and flags the running worker through volatile fields.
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
 * <p/>
 */
public class Audio51281_PlaylistManager extends IntentService {


    public Audio51281_PlaylistManager() {
        super("Audio51281_PlaylistManager");
    }

    /**
     * Actions and broadcasts use PM_PREFIX, while extras use the different EXTRA_PREFIX;
     * getActionPrefix exposes only PM_PREFIX.
     */
    private static final String PM_PREFIX = "teldedor.classicalradio.Audio51281.PlaylistManager.";
    private static final String EXTRA_PREFIX = "teldedor.classicalradio.PlaylistManager.extra.";

    private static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";

    /**
     * Sent through the local broadcast manager, so only receivers in this process get them; each
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = PM_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Status is kept here under PREFERENCE_STATUS as the enum constant's name, which loadStatus
     * turns back into a constant with valueOf.
     */
    private static final String PREFERENCE_FILE = "teldedor.classicalradio.Audio51281.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a load from this intent
     * accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio51281_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only for a successful, non-stale load; otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, except a cancelled open, which leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening is not counted in the age.
                long nowTicks = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowTicks - loader.timestamp;
                    // A positive limit marks the file STALE when it is older than the limit or its
                    // timestamp is in the future; e.g. limit 86400000 and a timestamp 90000000 ms
                    // ago give age 90000000 > 86400000, so nothing is loaded.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before the caller checks for
                        // cancellation or sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Null or empty arguments fail at once with ERROR_SAVING and an error broadcast, which carries
     * the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left by an earlier load, so onStartCommand and onDestroy now see
        // this save loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal; commit
     * writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so setStatus must run first for the broadcast
     * to name the right failure; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it needs only a context, not a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is no PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);

        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            String playlistStatus = sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(playlistStatus);
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return PM_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on teardown, except while status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start, before the intent is queued for onHandleIntent, so a
     * CANCEL can reach a request the worker is already processing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset on this instance, so requests still queued behind the cancel also
                // see it and end as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // CANCEL intents are passed on too, so they are queued and reach onHandleIntent, where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the load runs.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day; createLoadIntent sets 0
            // instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist came back, and currentPlaylist stays
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist the expansion fails at once with ERROR_EXPANDING.
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = inputPlaylist.id;
                // Each id must name a string-array resource; an absent extra gives 0, which names
                // none, and getStringArray then throws Resources.NotFoundException.
                int archiveListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int modifiedDateListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                inputPlaylist.name);
                        if (expander != null) {

                            String[] archiveList =
                                    resources.getStringArray(archiveListResId);
                            String[] titleList =
                                    resources.getStringArray(titleListResId);
                            String[] descriptionList =
                                    resources.getStringArray(descriptionListResId);
                            String[] modifiedDateList =
                                    resources.getStringArray(modifiedDateListResId);

                            // Metadata is copied from the input playlist onto the expander before
                            // build, while the tracks come from the resource arrays.
                            expander.description = inputPlaylist.description;
                            expander.version = inputPlaylist.version;
                            expander.author = inputPlaylist.author;
                            expander.date = inputPlaylist.date;

                            playlist = expander.
                                    addTracks(archiveList, titleList, descriptionList, modifiedDateList).
                                    build();
                        }
                    }
                }
                // As in the load branch, cancellation wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast, and the
                    // requested save runs only after both.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The input is whatever currentPlaylist holds when this request reaches the worker,
            // not when it was sent.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist inputPlaylist = currentPlaylist;
            savePlaylist(inputPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
}
