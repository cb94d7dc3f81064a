package teldedor.classicalradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button and its own item-click and
 * context-menu listener for PlaylistAdapter, so refreshList passes this three times when it
 * creates the adapter.
 */
public class Audio51281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One filename ties the save, load and expand requests to the playlist manager together, and
     * it is also embedded in the load intent that case 11 of onContextItemSelected wraps for
     * autoplay after a cache download.
     */
    private static final String PLAYLIST_FILENAME = "Audio51281_playlist.json";
    /**
     * Chosen as the active cache file as soon as the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to mergeAndDelete right after the audio cache file is selected, so the selection
     * happens first.
     */
    private static final String NON_AUDIO_CACHE_FILENAME = "Audio51281_cache.dat";

    /**
     * -1 means no station has been picked; onCreate replaces it with StationNames.getDefaultIndex,
     * and the value is only read to name the station in share text when no track text can be
     * built.
     */
    int stationIndex = -1;

    /**
     * Holds the pending ringtone (1), notification (2) or alarm (3) request while the
     * write-settings screen or the storage permission prompt is open; -1 in either field means
     * nothing is pending, and every cancel, deny or completion path resets both.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that setRingtone receives once the pending request is granted; read by
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;

    // For displaying toasts
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's dark color; the shuffle and repeat indicators
     * read them again every time their mode changes.
     */
    private int accentColor = -536870913;

    // Toolbar color
    private int toolbarColor;

    // UI controls
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition to read the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Helper for toolbar themes
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // Service binding
    private boolean serviceBound = false;
    /**
     * bindRequested is set before bindService returns so onStart does not issue a second bind
     * while the connection callback is still pending; serviceBound only turns true inside
     * onServiceConnected, and onStop clears both after a single unbindService.
     */
    private boolean bindRequested = false;

    // Service
    private AudioService audioService;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Each receiver reference is null exactly when that receiver is not registered: onStart
     * creates and registers only null ones, and onStop unregisters and nulls them, so a second
     * onStart does not register twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Menu item options for the app
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both whether onCreateItemContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private static boolean sentinelFlag = true;

    // Blink current time when paused
    private boolean blinkVisible = false;
    /**
     * Each run of the blinker flips the current-time label between visible and invisible, giving a
     * blinking clock while playback is paused; showCurrentTime stops it and leaves the label
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, because setCurrentTimeText fills
            // currentTimeView lazily.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so two consecutive runs always produce
                // one visible and one invisible frame.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater
    private final Handler mainHandler = new Handler();
    /**
     * Refreshes the seek bar once and then reposts itself on the seek bar with a one-second delay
     * only while the service reports playing, so the chain ends by itself on pause or stop;
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Update seek bar to current position
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position; the label then shows 0:00
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar's own queue ties the next tick to that
                        // view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Play the first track once the playlist and the service are ready
    private boolean initialLoad;

    // Cache sync
    private CacheSyncTask cacheTask;

    // The playlist shown in the list
    private Playlist playlist;

    // The current cache session
    private CacheSession cacheSession;

    // Show share option in the action bar or the overflow menu?
    private boolean shareInActionBar = true;

    // For controls
    private SeekBar seekBar;
    /**
     * Time and title views are found lazily by setCurrentTimeText, setTotalTimeText and
     * setTrackTitle; onStop and playTrack null some of them so the next call looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause buttons sit in the same place; updatePlayPauseButtons keeps exactly one of
     * them visible whenever both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then starts the spinner, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * it is set.
     */
    private boolean needRefreshAction;

    // Playlist expansion?
    private boolean playlistExpandable;

    // A list item to play automatically
    private int autoPlayTrack = -1;

    // Track (song) name for listening to text
    private String statusText;

    // For getting track info
    boolean showingTrackInfo;
    /**
     * The strings shown in track info dialog 2; they are written by the task callbacks or
     * showTrackInfo just before showDialog(2) and saved and restored across recreation so an open
     * dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; non-null from the context-menu choice until the
     * fetch finishes or is cancelled, and saved as a parcelable so a recreated activity can
     * restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * The last stream URL whose status query returned no metadata; isNewHtml compares against it
     * so the same stream is not queried again. It is volatile, so a write made on any thread is
     * seen by later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the dialog's scroll view, restored after layout in onPrepareDialog and
     * reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The running fetch for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    // The activity is not being shut down because of
    // a configuration change
    private boolean retainingInstance;

    // Rotation check
    private int displayRotation = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Called when the service is connected
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder carries a reference to the service object, so the activity calls AudioService
        // methods directly once connected.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Obtain the service instance
            audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
            serviceBound = true;

            // Setup and update the Play controls
            updatePlaybackUi();
            // A service left paused on this screen's playlist resumes the blinking clock on
            // reconnect, since onStop stopped the blinker.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Load the playlist, if not loaded already
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both playlists describe the same list, the screen adopts the service's
                    // instance, so current index and player state are shared and the adapter rows
                    // reflect what is actually playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service without a playlist (null or size 0) receives this screen's list,
                    // so later play requests and indexes refer to the same tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // idle is true when the service is stopped, or paused on a different playlist; for
                // example, paused on this same list gives false and nothing restarts, while paused
                // on another list gives true and the requested track starts here.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track requested through the AutoPlayTrack intent extra wins over the
                // first-track rule; both markers are cleared whether or not playback started, so a
                // later rebind does not start a track again.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    if (idle) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Update the modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            // Reset the service
            serviceBound = false;
        }
    };

    // Called when the service is connected
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Obtain the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();
            cacheServiceBound = true;

            // Set the cache filenames
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            // The merge runs after the select call, so it acts with the audio cache file already
            // active.
            cacheService.mergeAndDelete(NON_AUDIO_CACHE_FILENAME);
        }

        // cacheSession is dropped on disconnect, so no cache session is treated as running against
        // a service that is gone.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            // Reset the service
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Broadcast manager for the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Action
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // samePlaylist is computed before the field is replaced, because afterwards the
            // comparison would be against the new list; a service without a playlist counts as a
            // match, so it receives the loaded list.
            if ("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the swap and written onto the loaded playlist, so
                // shuffle and repeat settings survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();   // Don't want to lose current state
                Playlist.ShuffleMode shuffleMode = getShuffleMode();    // Don't want to lose current state
                Playlist newPlaylist = Audio51281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, then the adapter, indicators and saved
                    // copy follow; savePlaylist also puts the list back into the manager's static
                    // slot.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Did it load its current playlist as the service playlist?
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed after the service may have switched to the loaded
                    // list, so the seek bar and buttons match the service's state.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist could not be loaded, so the list is rebuilt from the resource
                // arrays and the refresh spinner starts.
                expandPlaylist();
            }
            else if ("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, except the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped even when no playlist came back.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();   // Don't want to lose current state
                Playlist.ShuffleMode shuffleMode = getShuffleMode();    // Don't want to lose current state
                Playlist newPlaylist = Audio51281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Did it load its current playlist as the service playlist?
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any name that is not a constant, and a missing
                // extra skips the switch entirely.
                String status = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus updaterStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion failure needs handling here: it stops the refresh spinner
                    // that expandPlaylist started.
                    switch (updaterStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast manager for ringtone setting service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Action
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver for the Audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts from a service that is playing some other playlist are ignored, so that
            // list's progress and state never move these controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the now-playing title and the pause button and resets the
                    // clock to 0:00 before any position exists.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi sets the seek bar's maximum and restarts the one-second
                    // progress updater, neither of which the other states do.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused shows the play button and starts the blinking clock; showCurrentTime
                    // in the other states stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // A stopped player clears the title, unless the title already shows the
                        // no-track text, which is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service sends the position in the same units the seek bar uses, and the
                    // label is formatted from the same value.
                    int position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string; non-empty text that arrives
                // while the player is stopped and the title is not the no-track string becomes an
                // empty title, so a stopped player does not show a stale song.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title alone.
                String error = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Broadcast receiver for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Perform the cache sync in the background
    final class CacheSyncTask extends AsyncTask
    {
        // Parent class
        Audio51281 activity;

        /**
         * Reconciles each playlist row's cache entry with the files on disk and, when the service
         * is known, with the player's state, and returns Boolean true when any entry was changed
         * so onPostExecute can redraw the list; with no playlist or no cache service it returns
         * false at once.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Sanity check
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return false;
            }

            // Check for network connectivity
            boolean networkConnected = NetworkState.isConnected();
            boolean networkWiFi = NetworkState.isDownloadAllowed();

            // The playlist loaded?
            boolean dirty = false;
            // Two passes share the same file checks: with a service, rows are also marked playing,
            // streaming, paused or stopped from the player; without one, only the file checks run.
            if (activity.audioService != null) {

                // Current playlist active?
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // Get the currently playing item
                AudioItem playerItem;
                // When the service plays another list, the rows are compared against an empty item
                // instead of the service's current one.
                if (!samePlaylist) {
                    playerItem = AudioItem.empty();
                }
                else {
                    playerItem = activity.audioService.getCurrentItem();
                }

                // For each cache item in the list
                int count = activity.playlist.size();
                for (int pos = 0; pos < count; ++pos) {
                    // onStop cancels the task, and the check at the top of each row stops the scan
                    // between items.
                    if (isCancelled()) {
                        break;
                    }

                    // Get the item
                    AudioItem item = activity.playlist.getItem(pos);
                    if (item != null) {

                        // Get the filename
                        String filename = item.url;

                        // Is the current item?
                        boolean currentItem = item.isSameItem(playerItem);

                        // Item in the cache?
                        if (activity.cacheService.containsItem(filename)) {
                            // Cache entries are keyed by the track URL.
                            CacheItem cItem = activity.cacheService.getItem(filename);

                            // Cached audio item?
                            if (cItem.complete) {
                                // If the audio file was deleted, fix the entry
                                boolean fileExists = false;
                                if (networkConnected) {
                                    if (activity.cacheService != null) {
                                        if (cItem.fileName != null && cItem.fileName.length() > 0) {
                                            String cacheFilename = activity.cacheService.getFilePath(cItem.fileName);
                                            File file = new File(cacheFilename);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                // An entry marked complete whose file is not found is marked
                                // incomplete.
                                if (!fileExists) {
                                    activity.cacheService.setItemComplete(filename, false);
                                    dirty = true;
                                }
                            }

                            // An audio item?
                            else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // If the audio file was deleted, fix the entry
                                boolean fileExists = false;
                                if (networkConnected) {
                                    if (activity.cacheService != null) {
                                        if (cItem.fileName != null && cItem.fileName.length() > 0) {
                                            String cacheFilename = activity.cacheService.getFilePath(cItem.fileName);
                                            File file = new File(cacheFilename);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                // A DOWNLOADED entry is promoted to complete when its file is
                                // found, or reset to NONE when it is not; either way the row
                                // changed.
                                if (fileExists) {
                                    activity.cacheService.setItemComplete(filename, true);
                                }
                                else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            // Is the item currently queued?
                            CacheItem.CacheState cacheState = cItem.state;
                            // A queued entry is handed to the downloader again only when downloads
                            // are allowed and the item is cacheable and not a live stream.
                            if (networkWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming marker left on a row that is not the
                                // service's current item of this list is replaced by STOPPED.
                                if (!currentItem || !samePlaylist) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // Currently playing item?
                        if (samePlaylist && currentItem) {
                            // The current row's marker follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // marker unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {

                // For each cache item in the list
                int count = activity.playlist.size();
                for (int pos = 0; pos < count; ++pos) {
                    if (isCancelled()) {
                        break;
                    }

                    // Get the item
                    AudioItem item;
                    item = activity.playlist.getItem(pos);
                    if (item != null) {

                        // Get the filename
                        String filename = item.url;

                        // Item in the cache?
                        if (activity.cacheService.containsItem(filename)) {
                            CacheItem cItem = activity.cacheService.getItem(filename);

                            // Cached audio item?
                            if (cItem.complete) {
                                // If the audio file was deleted, fix the entry
                                boolean fileExists = false;
                                if (networkConnected) {
                                    if (activity.cacheService != null) {
                                        if (cItem.fileName != null && cItem.fileName.length() > 0) {
                                            String cacheFilename = activity.cacheService.getFilePath(cItem.fileName);
                                            File file = new File(cacheFilename);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemComplete(filename, false);
                                    dirty = true;
                                }
                            }

                            // An audio item?
                            else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // If the audio file was deleted, fix the entry
                                boolean fileExists = false;
                                if (networkConnected) {
                                    if (activity.cacheService != null) {
                                        if (cItem.fileName != null && cItem.fileName.length() > 0) {
                                            String cacheFilename = activity.cacheService.getFilePath(cItem.fileName);
                                            File file = new File(cacheFilename);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemComplete(filename, true);
                                }
                                else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return dirty;
        }

        // Call when the task completes
        @Override
        protected final void onPostExecute(Object param)
        {
            // Get the result (cache state has changed)
            Boolean dirty = (Boolean) param;

            // Refresh the list when something changed
            if (!isCancelled() && dirty) {
                // A cancelled run or one that changed nothing leaves the list untouched.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Call when the task is cancelled
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only with a bound service reference, a loaded playlist, and both describing the same
     * list; many handlers use it to decide whether a control acts through the service or only on
     * this screen.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * For example, with lastBadHtml holding a stream URL, the same URL gives false and any other
     * non-null URL gives true; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner goes into the same container used by onCreate.
        super.onDelayedAdLoad();

        // Load the banner ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // The superclass calls this hook to install the layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Let the Andromo classes have control over the setContentView() method
        super.onCreate(savedInstanceState);

        // Set up for local broadcasts
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio51281_activity_title);

        // Set up the play controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music-control bar is inflated into the stub; with the inflated id set to NO_ID the
        // inflated view keeps the id from its own layout, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up playback control buttons
        if (playButton == null) {
            // Buttons are cached in fields because updatePlayPauseButtons toggles them on every
            // state change; the other buttons only need their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recyclerView view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a value still at -1 is replaced, so a station set before onCreate is kept.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Check for saved data
        if (savedInstanceState != null) {
            // Every key read here is written by onSaveInstanceState under the same string, so
            // renaming one requires renaming both.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is restored at once so the control bar shows it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a saved list item to play
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                // AutoPlayTrack is read only on a fresh start, so recreating the activity after
                // rotation does not start the track again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch from the notification must not start the first track, so initialLoad
            // becomes false for it as well as for a restored instance.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Play the first track in the playlist if we are not restoring an instance of the activity
        initialLoad = (savedInstanceState == null && !fromNotification) ? true : false;

        // Load the playlist
        if (!Audio51281_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable list is loaded from the saved playlist file,
            // passing 0 as the age limit while track info is showing or being fetched and 86400000
            // otherwise; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51281_track_types, R.array.Audio51281_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 86400000);
            }
            else {
                // Set up a playlist runtime
                Playlist.PlaylistExpander runtime = new Playlist.PlaylistExpander(this);
                // A fixed list is built here synchronously from the four resource arrays, with the
                // same path and modes expandPlaylist uses, and shown at once.
                runtime.path = "Audio51281/playlist_9";
                Playlist.PlaylistExpander configuredRuntime = runtime.fromResources(this,
                R.array.Audio51281_track_files,
                R.array.Audio51281_track_titles,
                R.array.Audio51281_track_descriptions,
                R.array.Audio51281_track_types);
                configuredRuntime.loadMode = Playlist.LoadMode.AUTOMATIC;
                configuredRuntime.shuffleMode = getShuffleMode();
                configuredRuntime.repeatMode = getRepeatMode();
                // The owning class name is recorded on the playlist.
                configuredRuntime.ownerClassName = getClass().getName();
                playlist = configuredRuntime.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the expandable flags, and a
            // recreated activity keeps the values restored from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51281_track_types, R.array.Audio51281_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps its spinner across recreation.
            if (Audio51281_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        // The player type preference is read on every start.
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // The bind uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            bindRequested = true;
            Intent bindIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The receiver is registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process through the same manager reach it.
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Start listening for set ringtone
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Start listening for playlist manager service broadcasts
        if (playlistManagerReceiver == null) {
            // The playlist manager actions are registered here; AudioServiceReceiver and
            // PlaylistManagerReceiver act only on the actions they test for.
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.classicalradio.Audio51281.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so a later refreshList can scroll back to it.
        super.onPause();

        // Update private or shared state
        saveListPosition();
        // retainingInstance is cleared on every pause and set again only when a
        // configuration-change instance is retained.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Update private or shared state
        if (playlistExpandable && !Audio51281_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop, but not while the manager is already saving
            // or expanding, which would write it anyway.
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            // The cache scan is cancelled so it does not keep touching the activity's fields after
            // stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playing service
        if (serviceBound || bindRequested) {
            // Unbinding also runs when a bind was only requested and never connected, and both
            // flags are cleared so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening to service broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to ringtone service broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to playlist manager service broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release resources
        trackTitleView = null;
        // The title view and seek bar are dropped so they are looked up again after restart.
        seekBar = null;

        // Stop showing progress
        stopRefreshProgress();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        showCurrentTime();
    }

    @Override
    public void onDestroy() {

        // Cancel the background task
        if (trackInfoTask != null) {
            // The running track-info fetch is cancelled and its item dropped before the superclass
            // teardown.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Release resources
        audioService = null;

        super.onDestroy();
    }

    private void updatePlaybackUi() {

        // Can be called from multiple places
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Check if progress bar exists
        if (seekBar != null) {

            // Check if the current playlist is running
            if (audioService != null && isCurrentPlaylistActive()) {
                // Seeking is enabled only while the service plays this screen's list; otherwise
                // the bar is disabled and reset below.
                seekBar.setEnabled(true);

                // Streams of unknown length?
                if (audioService.isPrepared()) {

                    // Only a prepared player has a duration; until then the bar stays at 0 with
                    // its previous maximum.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when there is no cached view, no
                    // title, or the no-track text, so an error message or a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means an unknown length, which shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain; progressUpdater stops reposting
                        // once playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user drags seek, and only while
                // this list is still the service's, though the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                       @Override
                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                           if (fromUser) {
                               if (audioService != null) {
                                   if (isCurrentPlaylistActive()) {
                                       audioService.seekTo(progress);
                                   }
                                   setCurrentTimeText(TimeFormatter.format(progress));
                               }
                           }
                       }

                       @Override
                       public void onStartTrackingTouch(SeekBar seekBar) {
                       }

                       @Override
                       public void onStopTrackingTouch(SeekBar seekBar) {
                       }
                   });
                // The buttons follow the service's playing flag, and updatePlayPauseButtons checks
                // the active playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Nothing of this screen is playing, so every control is reset and the rows are
                // redrawn without playing markers.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Call the default handler first
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Call the default handler first
        super.onSaveInstanceState(state);

        // Save the track info task
        if (trackInfoItem != null) {
            // An item still being fetched is saved so the fetch can be resumed after recreation.
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save the playlist track info page
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // restored value is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save strings for showing the track info page
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onItemClick(int pos) {

        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }

        // Play the selected track
        playTrack(pos);

        // Send analytics information to the tracking service
        getAnalyticsEvent();
        // The analytics event is logged only after playTrack has been asked to play.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51281");
    }

    /**
     * Each context entry stores the row position as its item id and the action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both, so
     * these numbers must stay in sync with its cases.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {

        // Create the menu
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since it needs the item's
                // title and URL.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, which hasTelephony checks.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Item index returned in item id
        int pos = menuItem.getItemId();
        // An item id of -1 means the entry carries no position, so the superclass handles it.
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Info or ringtone selected?
        boolean refresh = false;
        switch (menuItem.getGroupId()) {
            // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog for dialog 3
            // reads that field to start the fetch.
            case 6:
                if (playlist != null) {

                    // Show the track info dialog
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Cases 1 to 3 share one flow: with settings write access setAudioAs runs at once,
            // otherwise requestWriteSettings asks first; the group id becomes the request code
            // that onActivityResult and onRequestPermissionsResult later map to a ringtone type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(1, pos);
                    }
                    else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(2, pos);
                    }
                    else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(3, pos);
                    }
                    else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 4:
                // The share text comes from buildListeningText; an empty result falls back to the
                // station name.
                if (shareEnabled) {

                    // Get the audio item
                    Intent content = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            // Build an intent for sending the message
                            content = new Intent(Intent.ACTION_SEND);
                            content.setType("text/plain");
                            content.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Share the message
                    if (content != null) {
                        startActivity(content);
                    }
                }
                break;
            // Case 11 downloads the track into the cache and plays it when done: the cache service
            // receives a PendingIntent for AudioService's PLAY action carrying the track index,
            // the playlist id, the manager prefix, the title, and a nested PendingIntent that
            // reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        // Build the intent that plays the track once it is cached
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51281_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio51281_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras and the
                            // service is started.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, service);
                            }
                            else {
                                Intent intent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }

                            // Send analytics information to the tracking service
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio51281");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Case 12 only queues a download, with autoplay off, for cacheable items that are
                // not live streams.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        // Download into the cache
                        if (cacheService == null) {
                            Intent intent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                            intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(item.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case 14:
            // Both groups play the row, exactly like tapping it.
            case 15:
                playTrack(pos);

                // Send analytics information to the tracking service
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51281");
                break;
            case 16:
                // Pause, stop and rewind apply only when the row is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current row the player seeks to 0 and the cached size for that item key is
            // set to 0; for another row only the size is reset, and the list is redrawn when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(pos), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(pos), 0);
                        refresh = true;
                    }

                    // Update the adapter
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes the cached file directly; otherwise the DELETE action
            // starts the service to do it.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    // Delete the file
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        }
                        else {
                            Intent intent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, even when its guards skipped the action.
        return true;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is re-synced on restart: status EXPANDED expands again,
        // SAVED reloads the saved file, and any other status leaves the current list in place.
        super.onRestart();

        // Retrieve playlist when the activity comes back
        if (playlistExpandable) {

            // Check ads
            AdManager.refresh();

            // Load or expand the playlist?
            PlaylistStatus status = Audio51281_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryDarkColor) {

        // Set the music controls color
        if (swatchColor != -1) {
            // -1 means no swatch color; the control bar then keeps its background.
            toolbarColor = swatchColor;
            LinearLayout llView = (LinearLayout) findViewById(R.id.music_controls);
            if (llView != null) {
                llView.setBackgroundColor(toolbarColor);
            }
        }

        // Apply colors to all UI elements
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyThemeColors(int primaryDarkColor) {

        // Determine the primary color
        if (primaryDarkColor == -1) {
            // Passing -1 derives the primary color as the contrast color of the toolbar theme's
            // color; if the theme attribute is missing, primaryColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryDarkColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme));
                primaryColor = primaryDarkColor;
            }
        }
        else {
            primaryColor = primaryDarkColor;
        }

        // Determine the accent color
        accentColor = primaryColor;
        // The accent is a muted mix of the toolbar color and the primary color, or the primary
        // color itself when the theme attribute is missing.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, toolbarTheme), primaryColor);
        }

        // Set the primary color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous and next icons, the title and both time labels take the primary
        // color, while the shuffle and repeat indicators take the accent; updateShuffleIndicator
        // and updateRepeatIndicator later recolor an active mode with the primary color.
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the accent color
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater menuInflater = getMenuInflater();
        // The refresh and share items are kept or removed by the flags below, so the menu varies
        // with the playlist type.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide or show share?
        if (shareInActionBar) {
            // With shareInActionBar set, share is always shown as an action with a fixed icon;
            // otherwise it is removed from the menu.
            MenuItem fixedMenuItem = menu.findItem(R.id.share);
            if (fixedMenuItem != null) {
                fixedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (fixedMenuItem != null) {
                    fixedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    fixedMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh button
        if (needRefreshAction) {
            // The refresh item is kept so startRefreshProgress can replace it with a spinner, and
            // a spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater too.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the correct shuffle menu item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the matching radio item
                // is checked.
                boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? false : true;
                MenuItem groupItem = subMenu.findItem(!shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (groupItem != null) {
                    groupItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int groupIndex;
                // ONE_TRACK checks the single item, ALL_TRACKS the all item, and any other mode,
                // OFF included, the off item.
                switch (repeat) {
                    case ONE_TRACK:
                        groupIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupIndex = R.id.repeat_mode_all;
                        break;
                    default:
                        groupIndex = R.id.repeat_mode_off;
                        break;
                }
                MenuItem groupItem = subMenu.findItem(groupIndex);
                if (groupItem != null) {
                    groupItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:

                // The scroll position is saved before the list is rebuilt so refreshList can
                // restore it.
                saveListPosition();
                expandPlaylist();
                // Send analytics information to the tracking service
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51281");
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only ever shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives the item
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a loaded playlist; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is reported as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    String text;
                    text = "";
                    String trackName;
                    AudioItem item2;
                    // The text prefers the service's now-playing title, with a web-link item's URL
                    // appended after a space; without a prepared player it is built from the
                    // playlist's current item; when both give nothing, the station name is used.
                    if (audioService != null && audioService.isPrepared()) {
                        trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackName);
                        }
                        item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isWebLink()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + item2.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildListeningText(currentItem);
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                    }

                    // Build an intent for sending the message
                    Intent content = new Intent(Intent.ACTION_SEND);
                    content.setType("text/plain");
                    content.putExtra(Intent.EXTRA_TEXT, text);

                    // Share the message
                    startActivity(content);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Request code 50 returns from the system write-settings screen opened by
                // requestWriteSettings; if access was granted, the saved request continues in
                // setAudioAs, which may still ask for storage permission, otherwise the pending
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            setAudioAs(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Make sure it's our original REQUEST_CODE, since an app can have multiple permissions
        switch (requestCode) {

            // Request codes 1, 2 and 3 are the ones setAudioAs passes when it asks for storage
            // permission, mapped to the ringtone, notification and alarm types; an empty grant
            // array means the prompt was dismissed.
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request
        pendingRequestCode = -1;
        // The pending request is cleared after any result, granted or not.
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // Dialog 2 shows the fetched track info; its view is kept in trackInfoView so
                // onPrepareDialog can fill it on each show, and dismissing it by OK or cancel
                // clears showingTrackInfo so it is not restored after recreation.
                LayoutInflater inflater = LayoutInflater.from(this);
                View mainView = inflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = mainView;
                builder = new AlertDialog.Builder(this);
                dialog = builder.setView(mainView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int id) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dlg) {

                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while the info is fetched;
                // cancelling it cancels the task and removes the dialog, so the next showDialog(3)
                // builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs before every show of a managed dialog, so dialog 2 is refilled from
        // the current trackInfo fields each time.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider and a text view, all shown
                    // when the value is non-empty and all hidden when it is null or empty; the
                    // same rule repeats below for album, year, status text and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The restored scroll offset is applied in a posted runnable, after
                            // the description has been laid out, so the scroll view has its full
                            // height when it scrolls.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem; with no item the progress dialog is
            // removed at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the stream's status through StreamMetadataTask. Other items
                // read tags from the asset or from the stream. Every path ends with dialog 3
                // removed and dialog 2 shown through the main handler.
                if (item.type.isLiveStream()) {

                    // Query the stream's status page unless it failed before
                    if (isNewHtml(item.url)) {
                        // The item is stored again so onSaveInstanceState can keep it while the
                        // query runs.
                        this.trackInfoItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void done(String url, TrackMetadata result) {
                                // A null or empty result records the URL as bad, so isNewHtml
                                // returns false for it and the next request for the same stream
                                // skips the query.
                                if (result == null || result == TrackMetadata.empty()) lastBadHtml = url;
                                showTrackInfo(item, result);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else {
                        // A stream whose last query failed is shown from the item's own title and
                        // description with an empty status.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    final AudioItem cacheItem = item;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void done(String url, TrackMetadata metadata) {
                            // The metadata is read in the callback and the fields are assigned
                            // inside the posted runnable, so the dialog fields change on the
                            // handler's thread together with showDialog(2).
                            final String title = metadata.getSongTitle(), album = metadata.album, artist = metadata.artist, year = metadata.year;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = cacheItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are read through a file descriptor; a non-empty playlist folder
                    // is prefixed, so folder "audio" and url "a.mp3" open "audio/a.mp3", while a
                    // null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = cacheItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String filename;
                            if (assetFolder != null && assetFolder.equals("") == false) {
                                filename = assetFolder + "/" + path;
                            }
                            else {
                                filename = path;
                            }

                            // Start sampling the file
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ex) {

                            // The asset could not be opened
                            ex.printStackTrace();
                            // When the asset cannot be opened, the dialog still appears, showing
                            // only the item's own title and description.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Show what the item itself knows about the track
                                        removeDialog(3);
                                        trackInfoTitle = cacheItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = cacheItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is a remote file, read from its URL.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { cacheItem.url });
                    }
                }
            }
            else if (mainHandler != null) {
                // Removing the progress dialog is posted rather than done here, because this runs
                // while the dialog is being prepared.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {

        // The task and item are cleared at once, so a later save or cancel no longer sees a fetch
        // in progress.
        trackInfoTask = null;
        this.trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newText;
                    if (result != null && result != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes below the item title after two line
                        // separators; an empty one leaves just the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line; a non-zero status
                        // counts as online.
                        newText = 
                        getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineSeparator +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + lineSeparator +
                        getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineSeparator +
                        getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineSeparator +
                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        newText = "";
                    }
                    Audio51281.this.trackInfoShoutcast = newText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service; both callers assign the playlist field before
        // calling, so playlist and newPlaylist are the same object here, and a service playlist
        // that neither matches it nor is the same list is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Remember the current track position
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areEqual(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            serviceTrack = newPlaylist.indexOf(playerItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        }
                        else {
                            serviceTrack = -1;
                        }
                    }
                    // An index that could not be found, -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The player's state is copied so rows show the right marker once the new list is
                // installed.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist simply receives the new one; startPosition is reset in
            // both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF serve as fallbacks only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Retrieve shared preferences
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The new mode is applied to the service and this screen's playlist, redrawn, and stored with
     * commit, which writes it synchronously before the optional toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {

        // Set the player service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the display
        updateRepeatIndicator(repeatMode);

        // Save the preference
        {
            SharedPreferences preferences = getPrefs();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }

        // Display a status
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * A missing key reads as OFF; the stored text is the enum name written by setRepeatMode, and
     * Enum.valueOf throws IllegalArgumentException for text that is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        // Retrieve shared preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
            preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            return repeat;
        }
        return null;
    }

    /**
     * One-track and all-tracks repeat are drawn in the primary color with their own icons; off and
     * any other mode use the plain repeat icon in the accent color, applied by the final color
     * filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // Update the indicator
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = accentColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    color = primaryColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = primaryColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    color = accentColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    color = accentColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Retrieve shared preferences
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * This screen's list is reshuffled on every switch to SHUFFLE; the service's list is shuffled
     * only when its order differs from this screen's, so a service list already in the same order
     * is left as is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {

        // Set the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the player service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the display
        updateShuffleIndicator(shuffleMode);

        // Save the preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Shuffle is stored under PLAYLIST_MODE and repeat under REPEAT_MODE, in the same
                // preferences file.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a status
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * A missing key reads as SEQUENTIAL; Enum.valueOf throws IllegalArgumentException for stored
     * text that is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        // Retrieve shared preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(
            preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            return mode;
        }
        return null;
    }

    /**
     * SHUFFLE keeps the current drawable and only turns primary; the other modes reset the shuffle
     * icon in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // Make sure the indicator is ready
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The row index lives in this activity's own preferences, separate from the named file used
     * for modes, and defaults to row 0.
     */
    private void restoreListPosition() {

        int listPos = 0;
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            listPos = savedValues.getInt("listIndex", 0);

            // Scroll to the previous position in the list
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * -1 means no row is completely visible, stored as 0; with a playlist, the player state name
     * and the current index are saved alongside.
     */
    private void saveListPosition() {

        // Already active?
        if (layoutManager != null) {

            // Current List index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the index
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time label visible; with no blinker or no label it does
     * nothing.
     */
    private void showCurrentTime() {

        if (blinker != null && currentTimeView != null) {

            // Stop the blinker
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The row becomes the playlist's current index even when nothing can be played; the item is
     * taken from the adapter, so a position the adapter cannot resolve, or a missing service,
     * stops here.
     */
    private void playTrack(int position) {

        // Set the current playlist position
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Start playing the item
            Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
            // The track index tells the service which row to start, after it has received this
            // screen's playlist.
            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", position);
            startService(intent);

            // Make sure this is blank for now
            trackTitleView = null;

            // Bind to the service if needed
            if (!serviceBound) {
                // audioService can still be set while serviceBound is false, as after onStop or a
                // disconnect, so the service is bound again with the same intent, and
                // onServiceConnected refreshes the controls instead of this method.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void savePlaylist() {

        // Launch the service to save the playlist in private or shared storage
        Intent serviceIntent = new Intent("teldedor.classicalradio.Audio51281.PlaylistManager.action.SAVE",
        null, this, Audio51281_PlaylistManager.class);
        // The playlist reaches the manager through setCurrentPlaylist, and the intent carries only
        // the target filename.
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Set the playlist
        Audio51281_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(serviceIntent);
    }

    private void expandPlaylist() {

        // Launch the service to expand the playlist
        Intent serviceIntent = new Intent("teldedor.classicalradio.Audio51281.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio51281_PlaylistManager.class);

        // Set up a playlist runtime
        Playlist.PlaylistExpander runtime = new Playlist.PlaylistExpander(this);
        // The manager's current playlist is replaced by one built from the same path and modes but
        // without the resource arrays, which travel as extras for the service to read.
        runtime.path = "Audio51281/playlist_9";
        runtime.loadMode = Playlist.LoadMode.AUTOMATIC;
        runtime.shuffleMode = getShuffleMode();
        runtime.repeatMode = getRepeatMode();
        runtime.ownerClassName = getClass().getName();
        Audio51281_PlaylistManager.setCurrentPlaylist(runtime.build());

        // Get the raw resource files and populate track titles, files and descriptions
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51281_track_files);
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51281_track_titles);
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51281_track_descriptions);
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51281_track_types);

        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED broadcast handler does not
        // save again.
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(serviceIntent);

        // Show that we are refreshing
        startRefreshProgress();
    }

    private void refreshList() {

        // The adapter is created on first use and reused afterwards, receiving the new playlist;
        // the saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51281));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto play requested?
        if (playlist != null) {
            if (audioService != null) {
                // Same auto-play rules as onServiceConnected, using autoPlayTrack before
                // initialLoad; without a service nothing starts here and the connection callback
                // handles it later.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (initialLoad) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // Neither marker is set, so nothing is started and initialLoad is left as it
                    // is.
                    return;
                }
                initialLoad = false;
            }
        }
    }

    private void loadPlaylist(final long minAgeMilliSecs) {

        // Launch the service to load the playlist from private or shared storage
        Intent serviceIntent = new Intent("teldedor.classicalradio.Audio51281.PlaylistManager.action.LOAD",
        null, this, Audio51281_PlaylistManager.class);
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit goes to the manager as the MAX_AGE_MILLISECS extra; the result arrives as
        // a broadcast.
        serviceIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMilliSecs);
        startService(serviceIntent);
    }

    private void setAudioAs(int requestCode, int pos) {

        // Save the request for when the permission check is complete
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;

        // Do we have write storage permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The click reads pendingRequestCode at click time, the same code
                                // 1 to 3 saved above.
                                ActivityCompat.requestPermissions(Audio51281.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {

            // Permission has already been granted
            switch (requestCode) {
                // With storage permission already granted, the code maps straight to a ringtone
                // type and the pending fields are cleared at once.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Handle button clicks in the app
    @Override
    public void onClick(View view) {
        // Each control is matched by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        if (buttonId == R.id.play) {

            // Ask the service to play the track
            if (audioService != null) {
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start playing
                Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
                intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Send analytics information to the tracking service
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51281");
            }
        }
        else if (buttonId == R.id.pause) {

            // Ask the service to pause the track
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (buttonId == R.id.stop) {

            // Ask the service to stop the track
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (buttonId == R.id.prev) {
            // With this list active, previous and next go through the service; otherwise only the
            // selection on this screen moves and the rows are redrawn.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any other mode counts
            // as shuffled.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat) {

            // The repeat button cycles ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, and OFF to
            // ONE_TRACK, each with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                default:
                    break;
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position with an
     * item, not a live stream, and telephony for the ringtone type only; the first failure shows
     * its toast and returns, and otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int pos, int ringtoneType) {

        // Not mounted?
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Tell the user that live stream ringtones are invalid
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Tell the user that ringtones are invalid
        if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Start the Set Ringtone Service
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private static boolean isExternalStorageMounted() {

        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean hasTelephony() {

        // Obtain a reference to the system services
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone; only PHONE_TYPE_NONE
        // reports no telephony.
        if (tm == null) {
            return true;
        }

        // Check the type of phone hardware found
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String status) {

        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper finds a material style.
        return themeHelper.hasStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private SharedPreferences getPrefs() {
        // Named file shared by every screen that opens the same name, unlike getPreferences, which
        // is private to this activity class.
        return getSharedPreferences("teldedor.classicalradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Example: title "Air", composer "Bach", no artist and performer "Casals" give "Air (Bach,
     * Casals)". A space and the address follow when the address is shareable, and the whole is
     * wrapped in listening_to. Without a title the address is used alone; with neither, the
     * result is empty.
     */
    private String buildListeningText(AudioItem item) {

        // "Listening to: "
        String listeningToString = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                listeningToString = item.title;

                // Set composer, artist and performer in brackets after the track name
                String componerStr = item.album;
                // album, artist and year are used as composer, artist and performer; for example,
                // an empty composer, artist "Tortelier" and performer "Orchestra" give "Title
                // (Tortelier, Orchestra)".
                String artistStr = item.artist;
                String performerStr = item.year;
                boolean componerSet;
                if (componerStr != null && componerStr.length() > 0) {
                    componerSet = true;
                }
                else {
                    componerSet = false;
                }
                boolean artistSet;
                if (artistStr != null && artistStr.length() > 0) {
                    artistSet = true;
                }
                else {
                    artistSet = false;
                }
                boolean performerSet;
                if (performerStr != null && performerStr.length() > 0) {
                    performerSet = true;
                }
                else {
                    performerSet = false;
                }
                // Commas only join fields that are present, so one field alone gives "Title
                // (Bach)" with no stray separator.
                if (componerSet || artistSet || performerSet) {
                    listeningToString += " (";
                    if (componerSet) {
                        listeningToString += componerStr;
                        if (artistSet) {
                            listeningToString += ", ";
                            listeningToString += artistStr;
                        }
                        if (performerSet) {
                            listeningToString += ", ";
                            listeningToString += performerStr;
                        }
                    }
                    else if (artistSet) {
                        listeningToString += artistStr;
                        if (performerSet) {
                            listeningToString += ", ";
                            listeningToString += performerStr;
                        }
                    }
                    else if (performerSet) {
                        listeningToString += performerStr;
                    }
                    listeningToString += ")";
                }

                // Append the item's address when it should be shared
                if (item.isWebLink()) {
                    // The separating space is added only when text already precedes the address.
                    if (listeningToString.length() > 0) {
                        listeningToString += " ";
                    }
                    listeningToString += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                listeningToString = item.url;
            }
        }

        // The listening_to wrapper is built every time but returned only for non-empty text.
        String status = getString(R.string.listening_to, listeningToString);
        return listeningToString.length() > 0 ? status : "";
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady and carried out
     * by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * toggle asks for the pause button, which is shown only if this screen's playlist is active;
     * otherwise play is shown, and the buttons are looked up if not cached.
     */
    private void updatePlayPauseButtons(boolean toggle) {

        // Update the play button
        boolean showPause = false;
        if (toggle) {
            showPause = isCurrentPlaylistActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API level 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {

        // Write settings is only ever required in Marshmallow and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(int requestCode, int pos) {

        // Save the request for when the permission check is complete.
        // Will be checked in onActivityResult
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;

        // Confirm permission is required
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page of this app.
                        intent.setData(Uri.parse("package:teldedor.classicalradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; back-press
     * dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    private void setTrackTitle(String name) {
        // The text is kept even when the view is missing, so it can be saved in the instance state
        // and compared against the no-track string elsewhere.
        this.statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    private void setCurrentTimeText(String time) {
        // Lazy lookup: once found, the view is reused until a caller nulls the field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Same lazy lookup as the current-time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private String getRingtoneTypeName(int type) {

        int id;
        // Only the three RingtoneManager types used by this screen have names; any other type
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
}
