/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it, handling one queued request at a time on its worker
 * thread. onHandleIntent dispatches on the intent action; the static currentPlaylist carries the
 * result of a load or expand into later EXPAND and SAVE requests. Each step goes through
 * updateStatus, which sets the in-memory status and also writes it to private SharedPreferences,
 * so the static readStatus helpers can report progress to other components without a running
 * instance. ACTION_CANCEL is intercepted in onStartCommand, which flags the running loader or
 * expander and calls stopSelf; onDestroy cancels them too. Outcomes are sent as local broadcasts
 * whose actions and extras are the constants declared below.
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
 * Manages loading, expanding and saving the {@link Playlist}.
 * The work is done on the worker thread of this IntentService; results are reported
 * through local broadcasts.
 */
public class Audio51525_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; assigned after a successful, non-cancelled
     * load or expand and through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread but read or changed by onStartCommand and
     * onDestroy on the main thread, so volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last updateStatus value, used for STATUS extras and the onDestroy
     * check; each new instance starts at UNKNOWN even though the stored preference keeps the
     * previous value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name given to the superclass names the IntentService worker thread.
     */
    public Audio51525_PlaylistManager()
    {
        super("Audio51525_PlaylistManager");
    }


    /**
     * Builds a LOAD request for this service; because the max age is 0, loadPlaylist takes its
     * maxAgeMilliseconds <= 0 branch and never treats the file as stale.
     */
    static Intent createLoadIntent(Context wrapper, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null,  wrapper, Audio51525_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = don't-care
        return loadIntent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns whether the last stored status of the playlist is {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper Context wrapper with enough info to create a {@link SharedPreferences} object
     * @return true if the stored status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is recorded as in progress, judged only from the stored
     * preference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the same preference file that writeStatusPreference writes; returns UNKNOWN if the
     * file has no STATUS key. Enum.valueOf throws IllegalArgumentException for a stored string
     * that is not a constant name, so only names written by updateStatus are expected here.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // Must match the name in writeStatusPreference, or readers and the writer would use
        // different files.
        final String PREFERENCE_NAME = "teldedor.classicalradio.Audio51525.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Every ACTION_ constant below starts with this prefix; the EXTRA_ keys use a different prefix
     * and do not match it.
     */
    public static String getActionPrefix()
    {
        return "teldedor.classicalradio.Audio51525.PlaylistManager.";
    }

    // Commands
    private static final String ACTION_LOAD = "teldedor.classicalradio.Audio51525.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Returned values
    private static final String EXTRA_PLAYLIST_ID = "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms, used only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60L*60L*24L*1000L; // 24 hours

    private static final String ACTION_SAVE = "teldedor.classicalradio.Audio51525.PlaylistManager.action.SAVE";
    // Takes the FILENAME extra

    private static final String ACTION_EXPAND = "teldedor.classicalradio.Audio51525.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";

    private static final String ACTION_CANCEL = "teldedor.classicalradio.Audio51525.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // FILENAME + PLAYLIST_ID follow in extras

    private static final String ACTION_PLAYLIST_NOT_LOADED = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries status.name(), the status set just before the broadcast.
     */
    private static final String EXTRA_STATUS = "teldedor.classicalradio.PlaylistManager.extra.STATUS";
    // FILENAME + STATUS follow in extras

    private static final String ACTION_PLAYLIST_EXPANDED = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // PLAYLIST_ID follows this action. An additional extra isn't required.

    private static final String ACTION_PLAYLIST_SAVED = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.ERROR";
    // STATUS, and PLAYLIST_ID or FILENAME, follow in extras.

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while open or load is running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before open, so the age is measured from the start of the request.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader returns null without changing the status, so it stays
                // LOADING. A failed one sets ERROR_LOADING, sent as the STATUS extra of
                // PLAYLIST_NOT_LOADED.
                if(! loader.isCancelled() && !loader.hasFailed())
                {
                    long  timeLoaded = loader.timestamp;
                    long ageMillisecs = timeNow - timeLoaded;

                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // timeNow, the age exceeds the limit and the result is STALE. A timestamp
                    // later than timeNow gives a negative age, which is also STALE unless the max
                    // age is 0 or less.
                    if(maxAgeMilliseconds <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliseconds))
                    {
                        // The .xml file hasn't aged so parse it.
                        playlist = loader.load(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and assigns currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (loader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is neither null nor empty;
     * otherwise it skips straight to ERROR_SAVING. playlistID stays null, so an error broadcast
     * from here carries only the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        String filenameToBroadcast = filename;
        String playlistID = null;
        boolean success = false;

        if(playlist != null && filename != null && ! "".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) try
            {
                loader.save(this, filename);
                success = true;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        if(success)
        {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameToBroadcast);
        }
        else
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToBroadcast, playlistID);
        }
    }

    /**
     * Keeps the field and the stored preference in step; every call writes the preference
     * synchronously on the calling thread.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatusPreference("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filenameToBroadcast)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToBroadcast);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void writeStatusPreference(String key, PlaylistStatus newStatus)
    {
        final String PREFERENCE_NAME = "teldedor.classicalradio.Audio51525.PlaylistManager";
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();  // Returns success/failure but we don't need to store that.
            }
        }
    }

    /**
     * Sends status.name() as it stands, so callers must call updateStatus with the failure status
     * before calling this.
     */
    private void broadcastError(String filenameToBroadcast, String playlistIDtoBroadcast)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filenameToBroadcast != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToBroadcast);
        }
        if(playlistIDtoBroadcast != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIDtoBroadcast);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onHandleIntent and every broadcast helper run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests are handled one at a time on the worker thread, in the order they were queued.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Playlist loadedPlaylist;
                // LOADING is stored before the filename is checked, so readers see the request as
                // soon as it begins.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to the 24-hour default; createLoadIntent
                // always supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of three signals counts as cancellation: the flag set by onStartCommand,
                    // a cancelled loader, or a cancelled expander.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))  // Expand current playlist
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // The track data arrays are taken from the resource IDs passed in the intent.
                Playlist expandedPlaylist = null;
                // Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist;
                // without one it records ERROR_EXPANDING and the error broadcast carries neither a
                // filename nor an ID.
                Playlist playlistToBeExpanded = Audio51525_PlaylistManager.getCurrentPlaylist();
                if(playlistToBeExpanded != null)
                {
                    String currentPlaylistID = playlistToBeExpanded.id;
                    // A missing extra yields 0, which is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException, and nothing here
                    // catches it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToBroadcast = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a set flag still calls
                    // savePlaylist, which rejects null and reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filenameToBroadcast)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the whole expansion.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    }
                    else
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Stored in the field so cancel requests can reach it; the metadata
                            // below is copied from the source playlist before tracks are added.
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if(expander != null)
                            {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.description = playlistToBeExpanded.description;
                                expander.author = playlistToBeExpanded.author;
                                expander.version = playlistToBeExpanded.version;
                                expander.date = playlistToBeExpanded.date;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins even if build returned a playlist; that playlist is then
                    // dropped and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Let the AudioService know the playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // Runs in the same request, so the stored status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpand)
                            savePlaylist(expandedPlaylist, filenameToBroadcast);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, currentPlaylistID);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before the checks in savePlaylist, so invalid input still passes through
                // SAVING before ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audio51525_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread after stopSelf or when the system stops the service. The loader is
     * spared during SAVING because savePlaylist reuses that field, while a pending or running
     * expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING)  // don't prematurely stop the saving process
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     *
     * @param intent Intent with the action and extras of the request
     * @param flags additional data about this request
     * @param startId unique integer representing this request
     * @return The return value indicates what semantics the system should
     *         use for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here, not in onHandleIntent, because the worker thread is busy with the
            // current request and the CANCEL intent would only be processed after it finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf also leads to onDestroy, which repeats the cancellation for any loader
                // or expander still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
