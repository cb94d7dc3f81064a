/*
 * Runs playlist work in the background as an IntentService: LOAD, EXPAND and SAVE intents are
 * handled one at a time on the worker thread, while CANCEL is caught in onStartCommand on the main
 * thread so it can flag running tasks at once. LOAD opens a file through a PlaylistLoader, rejects
 * it when older than the allowed age, reads it and keeps it in the static currentPlaylist. EXPAND
 * builds a new playlist from four string-array resources plus the current playlist's details, and
 * may then save it. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so the static query helpers work from any context. Outcomes go out as local broadcasts, and
 * loaded or expanded playlists are also handed to AudioService.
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

public class Audio51288_PlaylistManager extends IntentService {

  /**
   * Holds the loader for both loading and saving; it is written on the worker thread and read from
   * onStartCommand and onDestroy on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
   * SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist;

  private android.support.v4.content.LocalBroadcastManager broadcaster;

  private final static String PREFS_NAME = "teldedor.classicalradio.Audio51288.PlaylistManager";

  public Audio51288_PlaylistManager() {
    super("Audio51288_PlaylistManager");
  }

  // Shortcut methods for creating intents

  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 switches off the staleness check in loadPlaylist, so intents built here never
    // end as STALE; the 24-hour default applies only when the extra is absent.
    Intent intent = new Intent("teldedor.classicalradio.Audio51288.PlaylistManager.action.LOAD", null, context, Audio51288_PlaylistManager.class);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
    long defaultMaxAgeMsecs = 0;
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMsecs);
    return intent;
  }

  /**
   * Returns null on every failure and leaves the cause in status, which the caller copies into its
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist result = null;

    // Always start with a fresh loader.
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask == null) return result;

    // Try to load the playlist and then read it if it was successfully loaded.
    try
    {
      long startTime = System.currentTimeMillis();
      loadTask.open(this,filename);
      // Cancellation sets no status here; onHandleIntent turns it into CANCELLED_LOADING
      // afterwards.
      if (loadTask.isCancelled() || loadTask.hasFailed())
      {
        // load() failed or was cancelled.
        if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }

      // Check staleness
      long ageMillis = startTime - loadTask.timestamp;
      if (maxAgeMillis > 0 &&
          (ageMillis < 0 || ageMillis > maxAgeMillis))
      {
        setStatus(PlaylistStatus.STALE);
        return result;
      }

      // Read from completed load
      result = loadTask.load(this);
      setStatus(PlaylistStatus.FRESH);

      // Hand the loaded playlist to AudioService
      AudioService.onPlaylistLoaded(result);

      return result;
    }
    catch (FileNotFoundException e1) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first for a
      // missing file to be reported as NOT_FOUND.
      setStatus(PlaylistStatus.NOT_FOUND);
      return result;
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return result;
    }

  }

  
  /**
   * Reads the persisted status rather than a field, so it works without a service instance;
   * valueOf throws if the stored text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  
  /**
   * Every action and broadcast name in this class begins with this prefix.
   */
  public static String getActionPrefix() {
    return "teldedor.classicalradio.Audio51288.PlaylistManager.";
  }
  
  
  /**
  Sets the current playlist. Use with caution, as this does not check status.
  */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio51288_PlaylistManager.currentPlaylist = playlist;
  }

  
  /**
   * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty filename;
   * otherwise it saves through a loader wrapping the playlist, which replaces loadTask.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null ||
        filename == null ||
        "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING also keeps onDestroy from cancelling the loader that is now in loadTask.
    setStatus(PlaylistStatus.SAVING);

    loadTask = new Playlist.PlaylistLoader(playlist);
    if (loadTask == null) return;
    
    try
    {
    
      loadTask.save(this,filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
          
    }
    catch (IOException e)
    {
      // The failure falls through to the error status and broadcast below.
      e.printStackTrace();
    }
      
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  
  }
  

  /**
   * commit writes synchronously, so readStatus called elsewhere sees the new status as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }


  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcastIntent); // Send to anyone who has registered to receive
  }


  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }


  /**
   * Sends the current status name, so callers set the status first; filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(broadcastIntent); // Send to anyone who has registered to receive
  }


  /**
   * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return 
        readStatus(contextWrapper) ==
        PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * A status stays stored until the next setStatus, so these helpers can still report LOADING or
   * EXPANDING after the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return 
        status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return 
        status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }  
  

  @Override
  public void onCreate() {
    super.onCreate();

    // Created here because every broadcast in onHandleIntent relies on it, and onCreate runs
    // before any intent is handled.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {

    // If a load is still underway and we are not saving, cancel the task
    if (status != PlaylistStatus.SAVING &&
      loadTask != null && (
        loadTask.isPending() ||
        loadTask.isRunning()))
    {
      // While SAVING, loadTask holds the save loader, which is left to finish.
      loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    // If in the process of expanding, stop the expander.
    if (expandTask != null && (
        expandTask.isPending() ||
        expandTask.isRunning()))
    {
      expandTask.cancel();
    }

    super.onDestroy();

  }


  /**
   * Runs on the worker thread for each queued intent; every branch records a status before doing
   * work, and each outcome ends in exactly one broadcast, plus a save broadcast when an expansion
   * is saved.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("teldedor.classicalradio.Audio51288.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");

        // Used only when the intent carries no max age.
        long defaultMaxAgeMsecs = 86400000L; // 24h, 60m/h 60s/m 1000ms/s
        long maxAgeMillis =
          intent.getLongExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMsecs);

        // Get the file
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Checked after the load because CANCEL can arrive while loadPlaylist runs; cancellation
          // wins even if a playlist was read, and a cancelled expander left from an earlier EXPAND
          // in this instance also counts.
          if (cancelled ||
            (loadTask != null && loadTask.isCancelled()) ||
            (expandTask != null && expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {

            // Broadcast success after playlist loaded.
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before broadcasting so receivers calling getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcastIntent); // Send to anyone who has registered to receive
            }

            return;
          }

          else {
            // Broadcast failure after playlist load failed, leaving status as the load set it.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers learn the cause from the status loadPlaylist set, such as NOT_FOUND or
            // STALE.
            broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent); // Send to anyone who has registered to receive
            return;
          }

        }

      }
      else if ("teldedor.classicalradio.Audio51288.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        String playlistId;
        if (playlist != null) {
          playlistId = playlist.id; // Kept for the error broadcasts below.

          // Get arguments
          int filesResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
          boolean save = !("".equals(filename)) &&
            intent.getBooleanExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expanded = null;

          // Cancelled before expanding started
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          // Expand the playlist
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander gets the current id and name, then the description, author, version
              // and date below, so the expanded playlist keeps the current playlist's identity
              // while its tracks come from the four resource arrays.
              expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expandTask != null) {
                // Expand and build playlist
                String trackSources[] =
                  resources.getStringArray(filesResId);
                String trackTitles[] =
                  resources.getStringArray(titlesResId);
                String trackDescriptions[] =
                  resources.getStringArray(descriptionsResId);
                String trackTypeNames[] =
                  resources.getStringArray(trackTypesResId);

                // Copy the playlist's details to the expander
                expandTask.description = playlist.description;
                expandTask.author = playlist.author;
                expandTask.version = playlist.version;
                expandTask.date = playlist.date;
                expanded = expandTask.addTracks(
                  trackSources,
                  trackTitles,
                  trackDescriptions,
                  trackTypeNames).build();
              }
            }
          }

          // Checked before using the result, since CANCEL may have stopped the expander while it
          // was building.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Hand the expanded playlist to AudioService
            AudioService.onPlaylistExpanded(expanded);

            // Broadcast success after playlist expanded.
            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the current playlist, so a later SAVE writes the expanded one.
              currentPlaylist = expanded;
              broadcastIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcaster.sendBroadcast(broadcastIntent); // Send to anyone who has registered to receive
            }

            // Saving runs after the EXPANDED broadcast, moving the status on to SAVED or
            // ERROR_SAVING.
            if (save) {
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else {
          // Shouldn't be expanding if playlist wasn't loaded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no current playlist there is neither a filename nor an id to report.
          broadcastError(null, null);
          return;
        }
      }
      else if ("teldedor.classicalradio.Audio51288.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          currentPlaylist,
          intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME"));
      }
      else if ("teldedor.classicalradio.Audio51288.PlaylistManager.action.CANCEL".equals(action)) {
        // Nothing to do here; cancelling is handled in onStartCommand
      }
    }
  }


  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches the running loader or
   * expander at once instead of waiting behind it; the intent is still passed to super and later
   * reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("teldedor.classicalradio.Audio51288.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expandTask != null) expandTask.cancel();
        // stopSelf asks the system to stop the service, which ends in onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


}
