/*
 * Shows a list of audio tracks and drives their playback through a bound audio service. A playlist
 * manager service loads, expands and saves that list and reports back by local broadcast. onStart
 * binds the audio service and registers the receivers; onStop unbinds, unregisters and saves the
 * playlist. The shared playlist, audioService and auto-play fields link the connection callback,
 * the receivers and refreshPlaylistView. Context menu entries set a track as ringtone,
 * notification or alarm sound after storage and system-settings permission checks, share text,
 * fetch track details into a dialog, and start cache downloads.
 */
package teldedor.classicalradio;

import android.annotation.TargetApi;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio51283 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Keys into the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back. The track info values are kept so a dialog that was open during recreation is refilled
     * by onPrepareDialog instead of being fetched again.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Category given to Analytics.logEvent for every play and refresh event. getEventName also
     * lowercases it to build its event name.
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String ACTIVITY_TITLE = "Audio51283";

    /**
     * Keys in the shared "AudioActivity" preferences file returned by getAudioPreferences. The
     * shuffle mode is stored under the string PLAYLIST_MODE, and both values are enum names that
     * are read back with valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in this activity's own getPreferences store, written by saveListPosition. Only
     * listIndex is read back, by restoreListPosition, to scroll the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * More bundle keys. The refresh-spinner flag, the refresh-action flag and the expandable flag
     * are restored in onCreate, so the options menu and the loading path behave the same after
     * recreation.
     */
    private static final String START_PROGRESS_BEFORE_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * permission requests use the kinds 1 to 3 as their codes instead, and those results arrive in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the menu item
     * id carries the playlist position, because onCreateItemContextMenu passes selectedItem as the
     * item id to menu.add.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int ADD_TO_CACHE_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int PLAY_LIVE_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int CLEAR_ITEM_SIZE_MENU_GROUP_ID = 18;
    private static final int REMOVE_FROM_CACHE_MENU_GROUP_ID = 19;

    /**
     * Interval between progressUpdater runs, in milliseconds. While the service reports playing,
     * the seek bar and current time refresh once a second.
     */
    private static final long PROGRESS_UPDATE_DELAY = 1000L;

    private static final String PERM_WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Shared by all instances. isParentReachable asks it whether the "material" style is present.
     */
    private static AndromoActivity.ThemeHelper sThemeChecker = new AndromoActivity.ThemeHelper();

    private int toolbarColor;
    /**
     * Index passed to StationNames for the share text fallback. It is -1 until onCreate fills it
     * with the default index.
     */
    int stationIndex = -1;

    // pending permission request
    private int pendingRequestKind = -1;
    /**
     * The kind is 1, 2 or 3 (ringtone, notification, alarm) and pendingPosition is the playlist
     * position. Both are -1 when nothing is pending.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;

    private static boolean enabledFlag = true;

    /**
     * Tints for the player controls. applyThemeColors replaces both from the toolbar theme or the
     * accent colour. The shuffle and repeat indicators switch between them to show whether a mode
     * is on or off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, and from then on the two share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled, these flags decide which sound entries the context menu
     * offers. onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon. When
     * false, the item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * View references looked up lazily by the setter helpers. onStop nulls trackTitleView and
     * seekBar so they are found again after restart, and playTrackAt also nulls trackTitleView.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    // blinker
    private boolean blinkVisible = false;
    /**
     * A Handler created while the activity is built on the main thread is bound to the main
     * Looper. Runnables posted from track info callbacks therefore run on the UI thread, where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The Refresh menu item, kept so startRefreshSpinner and stopRefreshSpinner can set or clear
     * its action view. It is null before the menu exists and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    // track to play once the audio service is bound
    private int autoPlayTrack = -1;

    // start playback after loading new playlist
    private boolean autoPlayPending;

    // true when the playlist is loaded and expanded by the playlist manager
    private boolean playlistExpandable;

    // start the refresh animation once the refresh action exists
    private boolean startProgressWhenActionReady;

    // need to show the Refresh action
    private boolean needRefreshAction;

    // track info dialog
    static final int DIALOG_TRACK_INFO_AUDIO51283 = 2;

    // progress dialog while track info is retrieved
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // dialog - track info
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. It is saved across recreation, checked
     * by onPrepareDialog, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    // track info values
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    // restored when track info dialog is redisplayed
    int trackInfoScrollY;

    // metadata
    AudioItem pendingItem;
    /**
     * pendingItem and pendingTask hold the item whose details are being fetched and the task doing
     * it. Both are cleared when results arrive or the progress dialog is cancelled. pendingItem is
     * saved in the bundle, so the fetch restarts after recreation.
     */
    TrackInfoTask pendingTask;
    /**
     * Last URL whose stream metadata came back null or empty, compared by isUntriedUrl so that URL
     * is not fetched again. It is volatile, so a write made on one thread is visible to others,
     * and it survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Text last given to setTrackTitleText, kept even when the title view is missing and saved
     * across recreation. Several places compare it with the no_track string to decide whether a
     * real title is showing.
     */
    private String statusText;

    /**
     * Local broadcast manager that delivers the audio service, ringtone service and playlist
     * manager events inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache service reference and its bound flag, set and cleared by cacheConnection. Every cache
     * action falls back to starting AudioCacheService with an intent when audioCacheService is
     * null.
     */
    private CacheSession cacheSession;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Callbacks for the audio service binding. On connect, the activity reconciles its playlist
     * with the service's, refreshes the controls and consumes any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can be null after this cast, so every later step checks it before use.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Fills the seek bar, times, title and buttons now that the service can be queried.
            updatePlaybackUi();
            // onStop stopped the blinker, so a track still paused on this playlist starts blinking
            // again after the rebind.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // blink the current time while paused
                if (blinker != null) {
                    blinker.start();
                }
            }

            // With no playlist yet, for example while an expandable playlist is still loading,
            // this block is skipped and any auto-play request waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so index and order changes made by the service appear in the list.
                    // The adapter is pointed at the same object.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is given the activity's playlist, with a
                    // start position of 0 and resume turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto-play may only start when nothing of this playlist would be interrupted: the
                // service is stopped, or it is paused on a different playlist. For example, if it
                // is paused on this same playlist, idle is false, nothing plays, and the request
                // is still used up.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track index from the launching intent wins over plain auto-play of the first
                // track. Both flags are cleared here, so each request runs at most once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which take precedence over the
            // playlist's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding to the cache service selects the cache file and then merges the named
            // per-activity cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // select cache file
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio51283_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session belongs to the lost connection, so it is dropped.
            cacheSession = null;
        }
    };

    // toggles the current time view while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility. blinkVisible holds the state to apply on the next run, so
            // it starts by hiding the time and then alternates between hidden and shown. The run
            // rate is set by Blinker.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * updates the progress bar when a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops silently when the service or the seek bar is gone.
            // updatePlaybackUi posts it again later.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // getPosition returns -1 when no position is available. The text then reads 0:00;
            // otherwise it shows the formatted position.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // The updater reposts itself only while the service reports playing, so the loop ends
            // by itself after a pause or stop.
            if (audioService.isPlaying()) {
                // run again in a second
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
            }
        }
    };

    /**
     * Builds the share text for an item: the title, with any of artist, album and year in
     * parentheses. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * Without a title the URL is used. A null item, or one with neither, gives an empty track
     * title, and then the result is empty too.
     */
    private String getListeningToText(AudioItem item) {

        // listening to track_title (artist, album, year)
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Web link items also get their URL appended after a space, giving the title, its
                // details, a space and then the URL.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackTitle = title;
            } else {
                // Without a title the bare URL is used, so a web link never shows its URL twice.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }

        // The text is wrapped in the listening_to format string only when it is non-empty. Callers
        // then fall back to the station name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Runs a sound request once storage permission is held. kind 1, 2 and 3 map to the
     * RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), and position is the
     * playlist position. Both wait in the pending fields so an asynchronous permission result can
     * resume the request.
     */
    private void saveWithStoragePermission(int kind, int position) {
        // The pending fields are stored first, so the rationale dialog and the asynchronous
        // permission result can resume the request later.
        this.pendingRequestKind = kind;
        this.pendingPosition = position;
        // Only the storage permission is checked here. Callers check the write-settings permission
        // with canWriteSettings before calling.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, PERM_WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path is taken when the platform reports that an explanation should be
            // shown, typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERM_WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // One listener serves both dialog buttons, so it tells them apart by
                        // which. Only OK goes on to the system permission prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                                pendingRequestKind = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: // ok
                                // pendingRequestKind serves as the request code, so
                                // onRequestPermissionsResult can map the code back to the sound
                                // type.
                                ActivityCompat.requestPermissions(
                                        Audio51283.this, new String[]{PERM_WRITE_EXTERNAL_STORAGE},
                                        pendingRequestKind);
                                break;

                            default:
                                pendingRequestKind = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestKind = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionRationale(text, listener, cancelListener);
                return;
            } else {
                // With no rationale needed, the request goes straight out. The pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{PERM_WRITE_EXTERNAL_STORAGE},
                        kind);
                return;
            }
        }
        // With the permission held, the request runs now. A kind outside 1 to 3 matches no case
        // and does nothing. The pending fields are cleared either way.
        switch (kind) {
            case 1:
                this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestKind = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, no older than maxAge
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the latter starts expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("teldedor.classicalradio.Audio51283.PlaylistManager.action.LOAD",
                null, this, Audio51283_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51283_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Show the track info dialog for the specified audio item.
     * The dialog is shown from a handler on the UI thread.
     *
     * @param metadata TrackMetadata object, or null when the stream has no metadata
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting, so a late cancel of the progress dialog finds no task to cancel,
        // and onSaveInstanceState no longer restarts the fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the info dialog replaces it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastData;
                    // A null result and the shared empty instance both mean no metadata; the
                    // second is compared by identity.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The song title goes two line breaks below the item title. For an item
                        // "Radio" streaming "Song", the title is "Radio", a blank line, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + metadata.getSongTitle();
                        }
                        // A non-zero status reads as online, and zero as offline. The listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        shoutcastData = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        ) + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners
                        ) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) + newLine
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastData = "";
                    }
                    // Listener statistics are shown only for live streams. File items get an empty
                    // string, so onPrepareDialog hides that section.
                    trackInfoShoutcast = item.type.isLiveStream() ? shoutcastData : "";
                    // A file's tags; onPrepareDialog hides the artist, album and year rows left
                    // empty.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts at the top. Only a dialog restored after
                    // recreation uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog after its first creation and runs
                    // onPrepareDialog before each showing, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO_AUDIO51283);
                    isUntriedUrl(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon and tints it with the muted colour. SHUFFLE keeps the
     * current icon and tints it with the primary colour. Any other value gets the muted tint and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
     * indicator, stores the mode and shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the activity's playlist right away; turning it off only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when hasSameOrder reports a different order
            // from the activity's. With no activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored because getShuffleMode prefers the saved value. Without this write the indicator
        // and the menu would fall back to the old mode on the next read.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the muted tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint. Unknown values get the plain icon
     * with the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service, then on the playlist, redraws the indicator and stores
     * the mode. Menu callers pass a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to both buttons and decides by button id. The cancel
     * listener covers back presses and touches outside, which click no button.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }


    /**
     * Pause shows only when the caller says playing and the service holds this playlist. Playback
     * of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL counts as tried, so it is never fetched.
     */
    private boolean isUntriedUrl(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Hands the loaded playlist to the audio service, keeping its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareMerge();
            // The callers set the playlist field to the new playlist before calling. When the
            // service playlist matches it, the index search is skipped and only the player state
            // is copied before the hand-over.
            if (!servicePlaylist.matches(playlist)) {
                // A service playlist for some other playlist is left alone, and the service keeps
                // it.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // If the service's current index no longer points at the item it is playing, the
                // item is searched in the new playlist, first as an equal item and then by URL.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, or one out of range for the new playlist, leaves its current
                // index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist carries over the service's player state, so the list shows the
            // right play or pause state.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // startPosition is reset to 0 on every hand-over, as at every other setPlaylist call in this
        // class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reached only when canWriteSettings is false, which can happen only on Android 6 and later,
     * matching the target API annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int kind, int position) {
        this.pendingRequestKind = kind;
        this.pendingPosition = position;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                        pendingRequestKind = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: // ok
                        // Opens the system write-settings screen for this package. Returning from
                        // it calls onActivityResult with REQUEST_WRITE_SETTINGS, which resumes the
                        // pending request.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:teldedor.classicalradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestKind = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestKind = -1;
                pendingPosition = -1;
            }
        };
        showPermissionRationale(text, listener, cancelListener);
    }

    /**
     * Empty or null messages show nothing. The single toast is created once and then only
     * retexted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means derive it from the toolbar theme. With no toolbar theme, primaryColor
     * keeps its previous value.
     */
    private void applyThemeColors(int mainColor) {

        if (mainColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                mainColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, themeId));
                primaryColor = mainColor;
            }
        } else {
            primaryColor = mainColor;
        }
        // The muted colour starts equal to the primary colour and is softened against the toolbar
        // theme colour only when a theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, themeId), primaryColor);
        }

        // Play, pause, previous, next, title and times take the primary colour. Shuffle and repeat
        // take the muted colour until their update methods recolour them.
        ImageView imageView1 = (ImageView) findViewById(R.id.play);
        if (imageView1 != null) {
            imageView1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView1 = (TextView) findViewById(R.id.track_title);
        if (textView1 != null) {
            textView1.setTextColor(primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(primaryColor);
        }
    }

    /**
     * True only when the platform reports the primary external storage as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
     * phone for ringtones. The first failure shows a long toast and stops.
     */
    private void startSetRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Only the ringtone type needs telephony. Notification and alarm sounds are allowed on
            // devices without phone service.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // The actual work runs in SetRingtoneService, which receives the item, the playlist
            // folder and the RingtoneManager type. Its outcome comes back as a broadcast to
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        }
    }

    /**
     * The view is looked up on first use and the call is skipped when the layout lacks it.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Start playing the specified track.
     */
    private void playTrackAt(int position) {
        PlaylistAdapter adapter;
        AudioItem item;

        // The index is set before the item lookup, so even an unplayable position moves the
        // playlist's current index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. A missing adapter or an out-of-range position gives
        // null, and no play request is sent.
        item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null) {
            return;
        }
        // Without a service reference, only the current index changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // send play action to AudioService, load track at position
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // Tells the service which track to load from the playlist it was just given.
            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Forces the next title update to look the view up again.
            trackTitleView = null;
            // The same intent binds the service when no binding exists, so onServiceConnected
            // refreshes the UI. Otherwise the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /*
     @return "audio_event"
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /*
        Returns a user-friendly name of the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        // The callers in this activity pass only those three.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitleText(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Builds a fresh playlist descriptor from the resource arrays and the stored modes and
     * registers it with the manager. It then starts EXPAND, and the manager saves the result and
     * broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51283.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio51283_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio51283/playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio51283_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51283_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51283_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51283_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51283_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51283_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PlaylistManagerReceiver stops it on expansion or on an expansion
        // error.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards. The saved
     * scroll position is restored after each refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio51283));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null) {
            return;
        }
        // Until the service is bound, auto-play requests stay pending. onServiceConnected consumes
        // them instead.
        if (audioService == null) {
            return;
        }
        // Autoplay starts only while the service is stopped or is paused on a different
        // playlist, so it never interrupts playback. Either way the request is used up.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached from both auto-play branches, so an index request also clears plain auto-play.
        autoPlayPending = false;
    }

    /*
         Shared preferences holding the shuffle mode (PLAYLIST_MODE)
         and the repeat mode (REPEAT_MODE) of the audio activities.
       */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                "teldedor.classicalradio.AudioActivity",
                MODE_PRIVATE
        );
    }

    /**
     * loadSavedRepeatMode returns OFF by default whenever preferences exist. The playlist and
     * service fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored mode first, defaulting to SEQUENTIAL, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the position saved by saveListPosition. With nothing saved, the default of 0
        // scrolls to the top.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list. That case is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if the app can set the ringtone.
     *
     * @return true on versions of Android before 6 (API 23)
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if this phone has a telephony service, and
     * false if it is an Android Wi-Fi tablet.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service, so the ringtone option stays
        // offered.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item does not exist yet, the flag is set. onCreateOptionsMenu sees the flag and
     * starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Run after audio service has been started and bound to this activity.
     */
    private void updatePlaybackUi() {

        // fill in the title, if playing
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up fresh on every call. Without it, none of the controls are
        // updated.
        if (seekBar == null) {
            return;
        }
        if (audioService != null
                && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player. Before preparation the
            // bar stays at 0 but is enabled.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is showing yet, so a title or
                // error message set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String value;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    value = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    value = "0:00";
                }
                setCurrentTimeText(value);

                position = audioService.getDuration();
                if (position != -1) {
                    value = TimeFormatter.format(position);
                } else {
                    value = "0:00";
                }
                setTotalTimeText(value);

                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek, and only while the
            // service holds this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The service is absent or holds another playlist: controls reset, the title reads
            // no_track, and the list is redrawn so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE service is
     * started, and the manager saves it to Audio51283_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51283.PlaylistManager.action.SAVE",
                null, this, Audio51283_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51283_playlist.json");
        Audio51283_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        // The blinker stops only when the time view exists, and the view is left visible so the
        // time is not stuck hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // OVERRIDE

    @Override
    public void onItemClick(int selectedItem) {
        // Negative positions, such as a click on no row, are ignored.
        if (selectedItem < 0) {
            return;
        }
        playTrackAt(selectedItem);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_TITLE);
    }

    // OVERRIDE
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
        // The menu is built only for a valid position. Each entry's item id carries that position
        // back to onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(selectedItem)) {
            return;
        }
        AudioItem item = playlist.getItem(selectedItem);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP_ID, selectedItem, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices without telephony, matching the check in
        // startSetRingtone.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(RINGTONE_MENU_GROUP_ID, selectedItem, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, selectedItem, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU_GROUP_ID, selectedItem, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, selectedItem, 0, R.string.audio_context_menu_share);
        }
    }

    // OVERRIDE
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Each control is told apart by view id. Play, pause and stop need a service reference and
        // do nothing without one.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play always hands the activity's playlist to the service first, replacing whatever
            // it held. The track is the playlist's current index, or 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // send play action to AudioService, load track at position
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            int index = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
            intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_TITLE);
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track. Otherwise only
            // the list's selection moves back, and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                // The same rule applies as for previous, with the local step marked as a manual
                // advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes and shows a toast for the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // OVERRIDE
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1 means
        // the entry carries no position and is left to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        AudioItem selectedItem;
        selectedItem = null;

        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    // Write-settings permission comes first. Once it is held,
                    // saveWithStoragePermission checks storage; otherwise the settings request
                    // runs, and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        this.saveWithStoragePermission(1, selectedIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.saveWithStoragePermission(2, selectedIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.saveWithStoragePermission(3, selectedIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            String shoutText = getListeningToText(selectedItem);
                            // If the item yields no text, the share text falls back to the station
                            // name.
                            if (shoutText.length() == 0) {
                                shoutText = getString(R.string.listening_to,
                                        StationNames.getName(this, this.stationIndex)
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shoutText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        // pendingItem is stored before showing the progress dialog, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next. Two
                        // with equal intents and the same code would otherwise resolve to the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("teldedor.classicalradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID",
                                    localPlaylist.id
                            );
                        }
                        intent.putExtra(
                                "teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51283_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                        }
                        // A second PendingIntent, carried inside the play intent, lets whoever
                        // fires it reload the saved playlist JSON before playback.
                        Intent serviceIntent = Audio51283_PlaylistManager.createLoadIntent(this,
                                "Audio51283_playlist.json");
                        intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        serviceIntent, 0
                                )
                        );
                        PendingIntent audioIntent = PendingIntent.getService(this, requestCode,
                                intent, 0
                        );
                        if (audioIntent != null) {
                            // A bound cache service gets the download request directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // URL and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url,
                                        false, true, audioIntent
                                );
                            } else {
                                intent = new Intent(
                                        "teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra(
                                        "teldedor.classicalradio.extra.FROM_URI",
                                        selectedItem.url
                                );
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "teldedor.classicalradio.extra.AUTOPLAY_INTENT",
                                        audioIntent
                                );
                                this.startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_TITLE);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            case ADD_TO_CACHE_MENU_GROUP_ID:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {
                        // A bound cache service gets the download queued directly. Otherwise the
                        // service is started with autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.url);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            case PLAY_MENU_GROUP_ID:
            case PLAY_LIVE_MENU_GROUP_ID:
                this.playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_TITLE);
                break;

            case PAUSE_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service holds.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case STOP_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case CLEAR_ITEM_SIZE_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, the player also seeks back to 0. Any other
                    // item only has its cached size reset, and only when the cache service is
                    // bound.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(selectedIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case REMOVE_FROM_CACHE_MENU_GROUP_ID:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        // Without a bound cache service, deletion is requested through a DELETE
                        // intent instead.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "teldedor.classicalradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra(
                                    "teldedor.classicalradio.extra.FROM_URI", selectedItem.url
                            );
                            this.startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its checks prevented any action.
        return true;
    }

    // OVERRIDE
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // resultCode is not used. The permission is checked again directly, since the
                // settings screen returns no grant result.
                if (canWriteSettings()) {
                    // The request resumes only if both pending values survived. A denial clears
                    // them.
                    if (pendingRequestKind != -1 && pendingPosition != -1) {
                        saveWithStoragePermission(pendingRequestKind, pendingPosition);
                    }
                } else {
                    pendingRequestKind = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * INITIALIZATION:
     * <p/>
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51283_activity_title);

        // The controls layout is put into the stub. NO_ID keeps the inflated root's own id rather
        // than giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // get the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // get the previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // get the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // get the shuffle mode indicator
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        // get the repeat mode indicator
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used without a null check here
        // and in refreshPlaylistView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restore activity state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            // A saved pendingItem means a detail fetch was running. gettingTrackInfo then prevents
            // a refresh on reload.
            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_BEFORE_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreation does not replay the
            // launching intent's track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // don't autoplay if activity is being resurrected, or from notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // load playlist
        if (!Audio51283_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides the playlist kind only when the manager is not already loading or expanding
            // this playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51283_track_types, R.array.Audio51283_track_files);

            // A regular playlist is built straight from the resource arrays and shown at once.
            // Auto-play waits for the service binding.
            if (!playlistExpandable) {
                // regular playlist
                Playlist.PlaylistExpander builder2;
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio51283/playlist_6";
                builder2 = builder.fromResources(this,
                        R.array.Audio51283_track_files,
                        R.array.Audio51283_track_titles,
                        R.array.Audio51283_track_descriptions,
                        R.array.Audio51283_track_types);
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = this.getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            } else {
                // expandable playlist, uses PlaylistManager
                needRefreshAction = true;
                // The maximum age is one day, 86,400,000 ms or 24 × 60 × 60 × 1000. While a track
                // info dialog is shown or fetched, 0 is passed instead.
                boolean needRefresh = (!showingTrackInfo && !gettingTrackInfo);
                loadPlaylistWithMaxAge(needRefresh ? 86400000L : 0L);
            }
        } else {
            // the playlist manager is already busy with this playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio51283_track_types, R.array.Audio51283_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner runs while the manager is expanding.
            if (Audio51283_PlaylistManager.isExpanding(this)) {
                // animate refresh icon while expanding
                startRefreshSpinner();
            }
        }

        // volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies an accent colour.
        applyThemeColors(-1);
    }

    /**
     * Called to restore per-instance state for an activity
     * being re-created.
     * <p/>
     * This method is called after onStart() but before onPostCreate().
     *
     * @param savedInstanceState Return value from onSaveInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called to do initial creation of a dialog.
     * onPrepareDialog() will be called before a dialog is displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id's dialog is created once and kept by the activity until removeDialog.
        // onPrepareDialog fills it before each showing.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_AUDIO51283:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Clearing the flag stops onPrepareDialog and onSaveInstanceState
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels a running fetch and drops the dialog. With no task running,
                // the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the toolbar or removed, depending on shareAsAction.
        if (shareAsAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the menu item
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item only when the refresh action is needed. A spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // animate refresh icon if requested before the menu existed
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            // remove the refresh menu item
            menu.removeItem(R.id.refresh);
        }

        final boolean includeAll = true;
        // Passes the inflater and menu on to the superclass with includeAll set to true.
        return super.onCreateOptionsMenu(inflater, menu, includeAll);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the superclass's delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * FINALIZATION: Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending references dropped before the activity goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                final Toast toast;
                toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView scrolls back
                // to it after the reload.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, "Refresh", ACTIVITY_TITLE);
                handled = true;
            }
            break;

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

            case R.id.share: {
                String displayText = "";
                String trackTitle;
                // A prepared service supplies its now-playing text, plus the URL for web links.
                // Otherwise the playlist's current item is used, and with neither, the station
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        displayText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += currentItem.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        displayText = getListeningToText(currentItem);
                    }
                }
                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to,
                            StationNames.getName(this, this.stationIndex)
                    );
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, displayText);
                this.startActivity(intent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                // Both shuffle entries leave handled false, so the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is reported as handled even without a service reference.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved whenever the activity leaves the foreground.
        super.onPause();
        this.saveListPosition();
        retainingConfig = false;
    }

    /**
     * Prepares the specified dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item;
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_AUDIO51283: {
                // The views are filled only while the dialog should be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String title = trackInfoTitle;
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text instead.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and text, shown only when its
                    // value is non-empty and hidden otherwise. Album, year, shoutcast and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the dialog has been
                                // laid out. Scrolling earlier would have no content height to move
                                // within.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                item = pendingItem;
                if (item != null) {
                    final AudioItem itemRef = item;
                    // A live stream gets a stream metadata fetch unless its URL already failed. A
                    // failed URL gets an empty-metadata dialog at once.
                    if (item.type.isLiveStream()) {
                        if (isUntriedUrl(item.url)) {
                            pendingItem = itemRef;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Callback() {
                                @Override
                                public void done(String url, TrackMetadata metadata) {
                                    // A URL with no usable metadata is remembered, so the next
                                    // request for it skips the fetch.
                                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = url;
                                    showTrackInfoDialog(itemRef, metadata);
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{itemRef.url});
                        } else {
                            // live source, but URL is same as last bad URL
                            showTrackInfoDialog(itemRef, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = itemRef;
                        TrackInfoTask.Callback fileListener = new TrackInfoTask.Callback() {
                            @Override
                            public void done(String url, TrackMetadata metadata) {
                                showTrackInfoDialog(itemRef, metadata);
                            }
                        };
                        // Assets are opened by path: folder "music" with URL "a.mp3" gives
                        // "music/a.mp3", and an empty or missing folder uses the URL alone. Other
                        // files are read through the stream info task.
                        if (itemRef.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            pendingTask = assetTask;
                            try {
                                String url = itemRef.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // openFd failed: the fetch is abandoned, and the error toast is
                                // posted together with the dialog removal.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{itemRef.url});
                        }
                    }
                } else {
                    // No pending item: the progress dialog is removed in a posted runnable, so
                    // removal happens after the current preparation, and a toast explains why.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.no_current_track));
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent;
        MenuItem item;
        SubMenu submenu;

        // Checks the shuffle submenu entry for the current mode: off for SEQUENTIAL, on otherwise.
        parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {
                int itemId;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the kinds passed to requestPermissions. The position comes from
        // pendingPosition, which must still hold the value saved before the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes handed to the
        // superclass.
        this.pendingRequestKind = -1;
        this.pendingPosition = -1;
    }

    /**
     * Called after onStop() when the current activity is being re-displayed
     * to the user.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An EXPANDED status expands again, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51283_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves per-instance state so that it can be restored in onCreate(Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch is saved, so onCreate restores pendingItem and the fetch restarts.
        if (pendingItem != null) {
            // restart progress dialog on resume
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view, because trackInfoScrollY is
        // otherwise only set when the dialog opens.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_BEFORE_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        Intent intent;

        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // start and bind AudioService for SeekBar Updater
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("teldedor.classicalradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // register broadcast receivers
        IntentFilter filter;

        // Each receiver is registered only if its field is null, so a second onStart without an
        // onStop does not register it twice.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Fills the controls from whatever the service reference holds. The full refresh follows
        // once the connection is made.
        updatePlaybackUi();
    }

    /**
     * Called when activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved on stop, unless the manager is already saving or
            // expanding it.
            if (!Audio51283_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // disconnect service and unregister any broadcast receivers
        if (serviceBound || bindRequested) {
            // Unbinding also runs when a bind was only requested, since bindService was already
            // called for this connection.
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so that after restart both views are looked up again.
        trackTitleView = null;
        seekBar = null;
        // refresh
        stopRefreshSpinner();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    /**
     * Clears the action view, which restores the plain refresh icon, and drops any spinner request
     * that was waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base activity asks for the content view.
        setContentView(R.layout.audio_main);
    }

    // INTERNAL

    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio51283 activity;

        /**
         * Brings the cache states of the playlist items in line with
         * the cached files and the player.
         *
         * @param params not used
         * @return true if any cache state was changed
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateRequired;
            updateRequired = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // The cache-check flag decides whether file existence is tested at all. The
                // download flag decides whether queued items are queued again.
                boolean wifi = NetworkState.isCacheCheckEnabled();
                boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Same playlist test as isCurrentPlaylistPlaying. Only then is the service's
                    // current item compared.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    String currentUrl;
                    AudioItem currentItem;
                    AudioItem item;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Otherwise an empty item stands in, so isSameItem always has something to
                        // compare against.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size
                            && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUrl = item.url;
                            boolean matchesItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(currentUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);
                                // A complete item whose file is not found is marked incomplete.
                                // With the cache check off, the file is not looked for and the
                                // item is marked incomplete too.
                                if (cacheItem.complete) {
                                    boolean downloaded = false;
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String localPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(localPath);
                                        if (file.exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemComplete(currentUrl, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String localPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(localPath);

                                        if (file.exists()) {
                                            activity.audioCacheService.setItemComplete(currentUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemState(
                                                    currentUrl, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are sent to the download queue again when downloads
                                // are allowed, as long as they are cacheable and not live.
                                if (online
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item the service is not on
                                    // goes back to STOPPED.
                                    if (!playing || !matchesItem) {
                                        activity.audioCacheService.setItemState(
                                                currentUrl, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped player changes nothing here.
                            if (playing && matchesItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                currentUrl,
                                                CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                currentUrl,
                                                CacheItem.CacheState.PLAYING
                                        );
                                    }
                                    updateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            currentUrl, CacheItem.CacheState.PAUSED
                                    );
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // audio service unavailable
                    String currentUrl;
                    // Without a service, only the file checks run. Play states and queued
                    // downloads are left unchanged.
                    AudioItem item;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size
                            && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUrl = item.url;
                            if (activity.audioCacheService.containsItem(currentUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);
                                if (cacheItem.complete) {
                                    boolean downloaded = false;
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String localPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(localPath);
                                        if (file.exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemComplete(currentUrl, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String localPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(localPath);
                                        if (file.exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setItemComplete(currentUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateRequired;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateRequired) {
            // After a cancel nothing is redrawn. Otherwise the list refreshes only when some cache
            // state changed.
            if (!isCancelled()) {
                // update playlist
                if (updateRequired) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced: the service is updated
                // only if it holds nothing or holds the playlist the activity showed.
                updateService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are read before the swap and applied to the loaded playlist, so
                // user choices override what was saved with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio51283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the playlist is saved again through the manager, and the
                    // blinker restarts if playback on it is paused.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // if paused, then blink, otherwise, do not blink
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it is built by expansion instead.
                expandPlaylist();
            } else if ("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, without saving, since the manager saves after
                // expanding. The spinner stops afterwards.
                updateService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio51283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("teldedor.classicalradio.Audio51283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expansion error needs handling here: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events are ignored unless the service holds this activity's playlist, so playback of
            // another playlist does not touch these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlayerState constant; a null or
                // unknown name makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to 0:00.
                    case Preparing:
                        // update track title
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // toggle play/pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // set progress to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time and shows the play button. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear the title unless it already says there is no track
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        // toggle play/pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // blink
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter;
                // After any state change the rows are redrawn, so the list reflects the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the player is stopped
                // is blanked, unless the title already reads no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitleText(newTitle);
            } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                // Error messages replace the title.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        String activityTitle = null;

        // The analytics title is the localised activity title resource.
        activityTitle = getString(R.string.Audio51283_activity_title);

        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper finds the "material" style.
        return sThemeChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // A valid primary colour is painted behind the music controls bar. The accent colour then
        // drives applyThemeColors, where -1 again means derive from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout barView = (LinearLayout) findViewById(R.id.music_controls);
            if (barView != null) {
                barView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

}
