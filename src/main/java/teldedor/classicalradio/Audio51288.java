/*
 * Runs a screen that lists one audio playlist and controls its playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio51288_PlaylistManager, which replies through
 * local broadcasts that PlaylistManagerReceiver handles. Each reply replaces the playlist field,
 * is passed to the service and is redrawn in the RecyclerView. Service state reaches the controls
 * through AudioServiceReceiver broadcasts and a one-second progressUpdater loop, and the
 * serviceBound and bindRequested flags pair the bind in onStart with the unbind in onStop.
 * Ringtone-style context actions go through write-settings and storage permission steps, holding
 * the request in pendingRequestCode and pendingTrackIndex until a result arrives.
 */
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
 * Activity that is its own click, row-click and row context-menu listener: refreshList passes this
 * instance three times to the PlaylistAdapter it creates, so row taps come back to onItemClick and
 * row menus to onCreateItemContextMenu.
 */
public class Audio51288 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared helper that isParentReachable asks whether this activity carries the "material"
     * style.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * now-playing text may overwrite the title, and it is saved and restored across recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private int controlsColor;
    /**
     * Cache check task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    /**
     * Text shown by the track info dialog (id 2). showTrackInfo or the metadata callback in
     * onPrepareDialog fills these fields, and onSaveInstanceState stores them so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description, read from the live view when state
     * is saved and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be open. OK or cancel clears it, and onPrepareDialog skips
     * filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching. Non-null means a fetch is wanted
     * or running; it is saved in state, and showTrackInfo or the fetch callback clears it when the
     * fetch ends.
     */
    AudioItem pendingItem;
    /**
     * Fetch task now running. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose fetch returned null or the empty metadata. A later info
     * request for the same URL skips the network fetch and shows empty metadata at once. It is
     * volatile because the fetch callback writes it.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once it has found refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist. refreshList and
     * onServiceConnected consume it, and onCreate resets it to false.
     */
    private boolean playOnLoad;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * Index passed to StationNames; -1 until onCreate takes the default. The station name becomes
     * the share text when no track text is available.
     */
    int stationId = -1;
    private Playlist playlist;
    /**
     * Ringtone request code (1 ringtone, 2 notification sound, 3 alarm) and the row position it
     * applies to. They are kept while the confirm dialogs, the system settings screen and the
     * permission prompt run; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls; applyThemeColors overwrites it from the theme or from the
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Dimmer tint that marks the shuffle and repeat indicators as off.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only when the connection delivers the service. bindRequested turns
     * true as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * Flags that gate the share, ringtone, notification and alarm menu entries. The context-menu
     * flags are checked both when the menu is built and again when an entry is chosen.
     */
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    /**
     * Blink phase: when true the next blinker tick shows the current-time view, when false it
     * hides it.
     */
    private boolean titleVisible = false;
    /**
     * Handler made on the thread that constructs the activity. Fetch callbacks post dialog changes
     * through it so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList first has both a playlist and the
     * service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls, then
     * either adopts the service's matching playlist or hands this screen's playlist to the
     * service, and finally runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; every later step checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this playlist starts the time view blinking again after a rebind,
            // since onStop stopped the blink.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, the
                // service's object replaces ours so both sides share one current index and player
                // state, and the adapter is pointed at it too. A non-empty playlist that does not
                // match is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by this screen's, set to
                    // start at position 0 without resuming.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // idle is true when the service is stopped, or paused on some other playlist.
                // Auto-play therefore never interrupts a playing track, nor a paused track of this
                // playlist.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over playOnLoad. Both requests are cleared even
                // when idle is false, so a request that finds the service busy is dropped, not
                // retried.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    if (idle) {
                        playTrack(0);
                    }
                    playOnLoad = false;
                }
            }
            // Indicators are redrawn now that the service can serve as a fallback source for the
            // modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects "audio_cache.dat" first and then
     * calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio51288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheSession belongs to the connection, so it is dropped with it.
            cacheSession = null;
        }
    };
    /**
     * Blinks the current-time view while paused. Each run flips its visibility and the phase flag,
     * and does nothing until that view has been looked up; stopBlinking forces the view back to
     * VISIBLE.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });
    /**
     * Moves the seek bar and time label once a second while the service reports playing. It
     * reschedules itself with postDelayed on the seek bar and stops by itself when playback halts,
     * when audioService is null or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Yields "audio_event", built from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. Title "T", artist "A" and
     * year "1990" give "T (A, 1990)"; album "Al" alone gives "T (Al)". Remote items get their URL
     * after a space. With no title the URL alone is used, and a null item yields an empty
     * result.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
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
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                s = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string. An empty one stays empty
        // so the share handlers can put the station name in its place.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it as JSON. The manager replies with PLAYLIST_EXPANDED or ERROR, and
     * PlaylistManagerReceiver hides the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51288.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51288_PlaylistManager.class);
        // The template goes to the manager through its static setCurrentPlaylist, not the intent,
        // and is set before startService so it is in place when the service starts.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio51288/playlist_15";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from the stored preferences, so the expanded list keeps the user's shuffle
        // and repeat choice.
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio51288_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51288_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51288_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51288_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51288_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51288_playlist.json");
        // Saving after expansion writes the same Audio51288_playlist.json that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the progress view into the refresh item. If the options menu has not been built yet, it
     * sets startProgressWhenReady so that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a menu built later does not bring the
     * spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Writes the current playlist to the JSON file through the manager. As in expandPlaylist, the
     * playlist passes through the static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "teldedor.classicalradio.Audio51288.PlaylistManager.action.SAVE",
                null,
                this,
                Audio51288_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
                "Audio51288_playlist.json");
        Audio51288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON with a maximum age of ms milliseconds. Callers pass
     * 86400000 (one day) or 0. A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist
     * instead.
     */
    private void loadPlaylist(long ms) {
        Intent intent = new Intent("teldedor.classicalradio.Audio51288.PlaylistManager.action.LOAD", null,
                this, Audio51288_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
                "Audio51288_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    /**
     * Fills the info fields from live-stream metadata and swaps the progress dialog (id 3) for the
     * info dialog (id 2). Everything after the first two assignments is posted to the handler, so
     * the dialog calls run on its thread even when a task callback calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clearing these marks the fetch as finished, so saved state will not ask for it again.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity, so only null or that exact
                    // instance counts as no data.
                    if (info != null && info != TrackMetadata.empty()) {
                        String n = System.getProperty("line.separator");
                        // With a song title, an item titled "Radio" and a song "Tune" give
                        // "Radio", two line separators, then "Tune"; without one the item title
                        // stands alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + n + n + info.getSongTitle() : item.title;
                        // Server block, one line each: online or offline from status, current and
                        // unique listeners, peak listeners, maximum listeners, then bitrate.
                        shoutcast += getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcast += n
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += n
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += n
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += n
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata has no artist, album or year, so those three sections are
                    // hidden when the dialog is filled.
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

    /**
     * Picks the two tints and applies them to every control found. controlsColor -1 means derive:
     * primary becomes the contrast colour of the toolbar theme colour, or keeps its previous value
     * when no toolbar theme attribute exists. Any other value is used as is. The accent is a muted
     * mix of the toolbar colour and primary, or equals primary without a toolbar theme.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils
                        .resolveThemeColor(this, tt));
            }
        } else {
            primaryColor = controlsColor;
        }
        accentColor = primaryColor;
        int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this,
                    tt), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent tint; updateShuffleIcon and updateRepeatIcon
        // switch them to primary when their mode is on.
        ImageView shuf = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            shuf.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView rep = (ImageView) findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Plays a row: marks it current, hands the playlist to the service set to start at 0 without
     * resuming, and sends the play action with the index. Without an adapter item or a service
     * nothing is sent, although the playlist's current index has already moved.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (pa != null) {
            item = pa.getItem(which);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playintent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playintent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", which);
            startService(playintent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the controls once connected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playintent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blink is stopped only once the time view is known, and the view is forced visible so it
     * cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is present, the name is non-empty and the service's path
     * for it names an existing file. CacheSyncTask uses it to check cache records against the
     * disk.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. With no service playlist, the new
        // one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches the old playlist nor isSameAs the
                    // new one is left alone, and the method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URL; -1 results when it is absent or when the service has
                    // no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, -1 included, leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new playlist whenever the service
                // holds a playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Preferences file under the AudioActivity name that holds the shuffle and repeat modes; list
     * position lives separately in getPreferences(0).
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences(
                "teldedor.classicalradio.AudioActivity", 0);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index in this activity's own preferences. restoreListPosition reads
     * back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                if ((playlist != null)) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the caller goes on.
                edit.commit();
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Lookup order: stored preference, then this playlist, then the service, then OFF. Since
     * loadRepeatMode falls back to OFF itself, the later steps are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
    }

    /**
     * SHUFFLE tints with primary and keeps whatever drawable is set. Other modes reset the shuffle
     * drawable and use the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the icon, stores
     * the mode and shows text if given. Turning shuffle on always shuffles this playlist, but
     * shuffles the service's only when its order differs from ours. A shared object, or one
     * already in the same order, is therefore not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist ap = (audioService != null) ? audioService.getPlaylist() : null;
        if (ap != null) {
            ap.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!ap.hasSameOrder(playlist)) {
                        ap.shuffle();
                    }
                } else {
                    ap.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end in the primary tint and OFF in the accent. The switch only
     * picks the colour, and the setColorFilter after it applies it, so that last call decides the
     * tint for the three named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon, stores the mode and
     * shows text if given. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Last step before setting a sound. It records the request, runs it at once if storage writing
     * is already granted, and otherwise asks. When a rationale is due, a confirm dialog comes
     * before the system prompt. The prompt's answer reaches onRequestPermissionsResult under the
     * same code, 1, 2 or 3.
     */
    private void requestStoragePermission(int which, int position) {
        pendingRequestCode = which;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // The inner which is the dialog button and shadows the request
                                // code, so the request code is taken from pendingRequestCode.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio51288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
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
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm. The pending values are
            // cleared after a direct run.
            switch (which) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Most control updates depend on this: the service exists, this playlist exists, and the
     * service's playlist isSameAs it.
     */
    private boolean isPlayingOwnPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for a null URL or for the URL last recorded as giving no stream metadata.
     */
    private boolean isNewHtml(String text) {
        return ((text != null) && !text.equals(lastBadHtml));
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult rechecks access and continues to the storage step with the
     * pending values. Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int which, int position) {
        pendingRequestCode = which;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.classicalradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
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
     * One Toast is reused, so quick mode changes replace its text instead of queueing separate
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause shows only when the player started and the service is on this playlist, otherwise play
     * shows. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playerStarted) {
        boolean show = playerStarted && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back or outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as no phone,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getTypeLabel(int type) {
        int id;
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

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream and,
     * for ringtones only, a phone. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int type) {
        if (Audio51288.isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                (getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type))),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    (getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type))),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the control strip from the service. When the service is on this playlist, the bar
     * is enabled and gets duration, position and title. Otherwise the strip resets to 0:00 and
     * no_track and blinking stops. The seek bar is looked up on every call because onStop clears
     * it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title view not yet cached, or a title still reading no_track, takes the
                    // now-playing text; any other text, such as an error message, is kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if ((statusText == null)
                                || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same local is reused for the duration, which is -1 when unknown and then
                    // shows 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater is posted only while playing, and it reschedules itself from
                    // there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOwnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so they reflect the reset state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise hands it the playlist, then restores the
     * scroll position. With both a playlist and a service, it handles a pending auto-play under
     * the same idle rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio51288));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                // The request is cleared even when the service was busy, so it is not tried again.
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request, nothing more happens unless playOnLoad is set.
                if (!playOnLoad)
                    return;
                boolean isOwnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused() && !isOwnPlaylist) {
                        playTrack(0);
                    }
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It returns true when any record changed, so onPostExecute
     * redraws the list. activity is read without a null check and must be set before execute. The
     * loop tests isCancelled at each item, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio51288 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With cache checks off, fileExists is always false, so every complete record is
                // marked incomplete and every DOWNLOADED record is reset to NONE.
                boolean cacheEnabled = NetworkState.isCacheCheckEnabled();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, serviceItem is AudioItem.empty();
                    // the play-state updates below also require playingOwnPlaylist.
                    AudioItem serviceItem = playingOwnPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean thisItemIsPlaying = item.isSameItem(serviceItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A complete record whose file is gone becomes incomplete. An
                                // incomplete DOWNLOADED record becomes complete when its file
                                // exists and is reset to NONE when it does not.
                                if (ci.complete) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFile(ci.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                                cacheEnabled && activity.isCachedFile(ci.fileName);
                                        if (fileExists) {
                                            activity.cacheService.setItemComplete(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // QUEUED records are queued for download when downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else {
                                    // Records still marked PLAYING or STREAMING become STOPPED
                                    // unless the service is playing that very item from this
                                    // playlist.
                                    if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                            && (!playingOwnPlaylist || !thisItemIsPlaying)) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The item the service is playing from this playlist gets STREAMING or
                            // PLAYING, or PAUSED when the service is paused. This runs whether or
                            // not a cache record exists.
                            if (playingOwnPlaylist && thisItemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(url,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem c = activity.cacheService.getItem(url);
                                if (c.complete) {
                                    boolean fileExists =
                                            cacheEnabled && activity.isCachedFile(c.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                                cacheEnabled && activity.isCachedFile(c.fileName);
                                        if (fileExists) {
                                            activity.cacheService.setItemComplete(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's local broadcasts to the controls. Every broadcast is ignored
     * unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingOwnPlaylist()) return;
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        // The bar may not have been looked up yet, so it is looked up here before
                        // resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks a real title but keeps the no_track text.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button at once and resets the time to 0:00 before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole strip, which sets the bar's maximum and starts
                    // the one-second updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time view blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change, since the adapter may show per-row
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                // The position extra defaults to 0. A bar not looked up yet ignores the update.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String text = intent
                        .getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title already shows something other than no_track, so a stopped
                // player does not bring back a stale title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("teldedor.classicalradio.broadcast.ERROR".equals(intentAction)) {
                // A non-null error message replaces the title until later state or text broadcasts
                // overwrite it.
                String errorMessage = intent
                        .getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expansion, and an ERROR with the ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // pending is true when the service exists and either holds no playlist or holds
                // one that isSameAs the old playlist, that is, the service follows this screen. It
                // is computed before the field is replaced, so it compares against the old list.
                boolean pending = !((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Stored modes override whatever the loaded playlist carried.
                Playlist tempPlaylist = Audio51288_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is written straight back through savePlaylist, carrying the
                    // modes just applied.
                    savePlaylist();
                    if (pending) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Unlike expansion, a load also refreshes the strip and restarts blinking for
                    // a paused track of this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
            } else if ("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same handover as LOADED, but without saving (the expansion request already asked
                // the manager to save) and without a strip refresh.
                boolean pending = !((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tempPlaylist = Audio51288_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (pending) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            } else if ("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent
                        .getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "teldedor.classicalradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio51288.parentChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity may treat as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51288_activity_title);
    }

    /**
     * Request 50 returns from the system write-settings screen. resultCode is not consulted;
     * canWriteSettings is rechecked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues to the storage step only when both pending values are still
                // set; without access it is dropped.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches strip clicks. Play hands the playlist to the service and plays the playlist's
     * current index, or 0 without a playlist. Prev and next go to the service only while it is on
     * this playlist; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51288");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingOwnPlaylist()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
            // new mode.
            switch (repeat) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position is played and logged.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51288");
    }

    /**
     * Builds a row's menu. Each entry's group id names its action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back. Rows outside the playlist get no menu, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (!((playlist != null) && playlist.isValidIndex(position))) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasPhoneService())
            menu.add(1, position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(2, position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(3, position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        if (showShareOption) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id and uses the item id as the row position. Besides the groups this
     * class adds, groups 11 to 19 start a download that then plays, queue or cancel a download,
     * play, pause, stop, rewind and delete. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is never a row position here, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean logPlayEvent = false;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                // The sound flow: without write-settings access the settings screen comes first,
                // and both paths end in requestStoragePermission with the same code.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // An empty description falls back to "listening to" plus the station
                            // name.
                            String text = describeTrack(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Info stores the item and shows the progress dialog; onPrepareDialog starts the fetch
            // for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download then play: a service PendingIntent that plays this index,
                        // carrying the playlist id, the manager's action prefix, the title and a
                        // second PendingIntent that reloads the playlist JSON, becomes the
                        // download's autoplay action. Each PendingIntent gets its own code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51288_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio51288_PlaylistManager
                                .createLoadIntent(this, "Audio51288_playlist.json");
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, playIntent, 0);

                        // The bound cache service takes the download directly; without it a
                        // DOWNLOAD intent carries the same URL and autoplay extras.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        item.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                        item.url);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback, directly when the cache service is bound and
            // through a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                    item.url);
                            intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(item.url);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            // Both groups play the row the same way a row tap does.
            case 14:
            case 15:
                playTrack(itemId);
                logPlayEvent = true;
                break;

            // Pause and stop act only when the row is the current track of this playlist in the
            // service. The start position and resume flag are reset first.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Rewind: when the row is the service's current track of this playlist, the service
            // seeks to 0. With a bound cache service, setItemSize is called with 0 for the row's
            // key. The rows are redrawn only when one of these happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean clearedPosition = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(itemId), 0);
                        }
                        clearedPosition = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(itemId), 0);
                        clearedPosition = true;
                    }
                    if (clearedPosition) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "teldedor.classicalradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                    item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only the play and download-then-play groups log a play event.
        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio51288");
        }
        return true;
    }

    /**
     * Inflates the control strip, wires the listeners, restores dialog and title state from the
     * bundle, then obtains the playlist. Expandable lists load asynchronously through the manager,
     * or the manager's reply is awaited when it is already busy; other lists are built from
     * resources at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51288_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its layout instead of
            // receiving a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuf = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            shuf.setOnClickListener(this);
        }
        ImageButton rep = (ImageButton) findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // later handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean gettingItemInfo = false;
        // A saved pendingItem means an info fetch was running. It forces the shorter load age
        // below, and preparing the progress dialog again restarts the fetch.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingItemInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingItemInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = bundle
                    .getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start
            // the track again.
            if (bundle == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // When the manager is idle, this activity starts the work itself.
        if (!Audio51288_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51288_track_types, R.array.Audio51288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while an info dialog or fetch is being restored and 86400000 (one
                // day) otherwise.
                loadPlaylist((!showingTrackInfo && !gettingItemInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe
                        = new Playlist.PlaylistExpander(this);
                pe.path = "Audio51288/playlist_15";
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander loaded = pe.fromResources(this,
                        R.array.Audio51288_track_files,
                        R.array.Audio51288_track_titles,
                        R.array.Audio51288_track_descriptions,
                        R.array.Audio51288_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The running job's broadcast will deliver the playlist. Only a fresh start recomputes
            // the expandable flag, and the spinner is shown while expansion runs.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51288_track_types, R.array.Audio51288_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51288_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyThemeColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady passes real colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog built on a freshly inflated view kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is a cancellable indeterminate progress dialog shown while
     * metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so saved
                                // state does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With a task running, cancelling aborts it and removes the dialog
                                // so the next request builds a fresh one; otherwise the dialog
                                // only closes.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progDialog;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its reference is kept so a
        // deferred spinner request can now be applied.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Any item not marked handled falls through to the superclass. The two shuffle items set the
     * mode but leave ok false, so they also reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51288");
                ok = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            // Share text: the service's now-playing text when it is prepared and not no_track,
            // plus the URL for web links. Otherwise it describes the playlist's current item, and
            // the station name is used when both give nothing.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isWebLink()) {
                            if (text.length() > 0) text += " ";
                            text += item2.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                ok = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                ok = true;
                break;
        }
        if (!ok) {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so onCreate and refreshList
        // restore the scroll after recreation.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section is filled from the info fields, and the heading, divider and text
     * of an empty section are hidden. For dialog 3, the fetch for pendingItem starts: stream
     * metadata for live streams, asset metadata for bundled assets, URL metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;
        String text;
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is no longer wanted or the view has not been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) return;
                tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                View artist_head = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artist_head != null)
                        artist_head.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_head != null)
                        artist_head.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View album_head = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (album_head != null)
                        album_head.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_head != null)
                        album_head.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View year_head = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (year_head != null)
                        year_head.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_head != null)
                        year_head.setVisibility(View.GONE);
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View v2 = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView
                        .findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView s = scrollView;
                            // The scroll is posted so it runs after layout and restores the saved
                            // offset, which showTrackInfo and the fetch callback reset to 0 for
                            // new content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    s.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // With no item to fetch, the progress dialog is removed in a later message instead
                // of during its own prepare.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose URL last gave no metadata skips the network and goes
                    // straight to an info dialog with empty metadata.
                    if (!isNewHtml(item.url)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Callback() {
                        @Override
                        public void done(String url, TrackMetadata info) {
                            // A null or empty result records the URL, so the next request for it
                            // skips the fetch; the dialog opens either way.
                            if (info == null || info == TrackMetadata.empty()) {
                                lastBadHtml = item.url;
                            }
                            showTrackInfo(item, info);
                        }
                    });
                    infoTask = streamTask;
                    streamTask.execute(item.url);
                    return;
                }
                pendingItem = item;
                final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void done(String url, TrackMetadata info) {
                        // The result fields are read before posting; the dialog swap itself runs
                        // on the handler.
                        final String title = info.getSongTitle(), artist = info.artist, album = info.album, year = info.year;
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The metadata title wins; otherwise the playlist title is
                                    // used. The artist, album and year come only from metadata.
                                    trackInfoTitle = ((title != null) && (title.length() > 0))
                                            ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor; everything else goes by
                // URL.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // With a folder, the path is folder/file, so folder "a" and file "b.mp3"
                        // give "a/b.mp3"; an empty or missing folder leaves the file name alone.
                        String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Non-asset, non-live items are fetched from their URL with the same callback.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(item.url);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle entry follows the stored mode: off for SEQUENTIAL, on for
                // any other mode.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                item = subMenu
                        .findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked repeat entry follows the stored mode; OFF is also the starting
                // choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match requestStoragePermission. A grant runs the saved request for
        // pendingTrackIndex, a denial or an empty result drops it, and the pending values are
        // cleared in every case, unknown codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list rechecks the manager's last status: EXPANDED triggers
        // another expansion, and SAVED a reload with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Audio51288_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is wanted; onCreate restarts it from there.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so the dialog reopens at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start; onStop clears both flags so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("teldedor.classicalradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if the field is null; onStop unregisters it and nulls
        // the field, keeping registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.classicalradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.classicalradio.Audio51288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        // Refreshes with whatever service reference is held; onServiceConnected refreshes again
        // once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds, unregisters the receivers and drops the cached views so they are looked up
     * again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio51288_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested also covers a bind that has not connected yet, so that bind is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are looked up again later, and the progress updater stops at
        // its next run once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the strip colour alone. A text colour of -1 makes
        // applyThemeColors derive the tints from the theme instead.
        if (background != -1) {
            controlsColor = background;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(text);
    }
}
