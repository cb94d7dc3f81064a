/*
 * Shows one playlist in a list and plays it through a bound AudioService, with play, pause,
 * previous, next, seek, shuffle and repeat controls kept in step with the service's local
 * broadcasts. The list comes either straight from resource arrays or, when those arrays make it
 * expandable, from Audio51277_PlaylistManager, which is asked by intent to load, expand or save a
 * JSON file and answers with broadcasts. The playlist and audioService fields are the shared
 * state: onStart binds the service and registers the receivers, onStop undoes both, and most UI
 * methods compare the two playlists with isSameAs before acting. Row context menus offer playing,
 * caching, track info, sharing and setting a track as ringtone, notification or alarm sound once
 * the needed permissions are granted.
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
 * The activity is its own click listener for the transport buttons and indicators, and refreshList
 * passes it twice to PlaylistAdapter as the item-click and context-menu listener, so row taps
 * arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio51277 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean autoPlayEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether this activity has the "material"
     * style.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Set by onToolbarSwatchReady when it gets a real window colour, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers each one only while its field is null, and onStop unregisters and clears it, so
     * none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Index passed to StationNames; -1 until onCreate fills in the default. It only supplies the
     * "listening to" fallback text when a share has nothing better to say.
     */
    int stationIndex = -1;
    /**
     * A save-sound request that is waiting on a permission. The type is one of REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION or REQUEST_ALARM and is also the permission request code; the item is
     * the playlist position. Both are -1 when nothing is pending, and grant, refusal, cancel and
     * completion all reset them together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; all receivers register through it, so they only hear broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop whenever it is set.
     */
    private PlaylistCacheTask trackInfoTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * from the trackInfo fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    int trackInfoScrollY;           // Save scroll position from view across rotations

    String trackInfoTitle;           // These have come from metadata - so not resource strings.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener statistics text that showTrackInfo builds for live streams; it is empty for other
     * items, so the dialog hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose track info is being fetched. The context menu sets it before showing the wait
     * dialog, and onPrepareDialog starts the fetch from it. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a rotation mid-fetch restarts the fetch instead of losing it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata came back null or empty. hasNewBadHtml is false
     * for that URL, so reopening its track info shows the dialog at once with empty metadata
     * instead of fetching again. It is saved across rotations under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio51277_PlaylistManager must
     * expand. It selects the manager path in onCreate, the save in onStop and the reload in
     * onRestart, and it survives rotation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, a newly connected service or a refreshed list starts track 0 if the service is
     * idle; onCreate clears it and it is cleared again once acted on.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    /**
     * Both are created in onCreate; several methods call recyclerView.getAdapter() without
     * checking recyclerView for null, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is set only while the options menu exists and needsRefresh keeps
     * the item in it; while it is null, a progress request is remembered in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when progress was asked for before the refresh item existed; it is saved across
     * rotations so the spinner reappears in the rebuilt menu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is up. Both ways of closing the dialog clear it, and it is
     * saved so onCreate knows the dialog is coming back and loads the playlist with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list. It can be replaced by the service's own instance when isSameAs says
     * they match, and by the manager's list when a load or expand finishes.
     */
    private Playlist playlist;

    /**
     * Read from the binder's reference in the connection callbacks. It may be null if that
     * reference is empty, so callers check it before use; onDestroy drops it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private CacheSession cacheSession;
    /**
     * These views are looked up lazily: each setter fetches its view when the field is null.
     * onStop clears trackTitleView and seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to the track title. It is kept even when the view is missing and is saved in
     * the bundle; comparisons against the no_track string decide whether later updates may replace
     * it.
     */
    private String statusText;

    /**
     * Both colours keep this default until applyThemeColors runs. accentColor tints the transport
     * buttons and time labels, toolbarAccentColor the shuffle and repeat indicators in their
     * inactive look.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBindPending is set whenever bindService is called and serviceBound when the
     * connection arrives. onStop unbinds if either is set, so a bind that has not connected yet is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;

    /**
     * Switches for the row context menu entries; shareMenuAllowed controls the share item in the
     * options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Blink phase: whether the next blink step makes the current time label visible.
     */
    private boolean iconVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; track info results are handed over through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the audio service. Once the service is up they reconcile the two
     * playlists and run a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is taken to be a ServiceBinder, and the service is read through its
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Runs before any null check, so the controls fall back to the no-track state even
            // when the reference is empty.
            refreshPlaybackUi();
            if (audioService != null) {
                // Receivers are only registered from onStart, so a pause that happened earlier is
                // picked up here: a service already paused on this list starts the blinking time
                // label.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the activity's list.
                    // Start position and pending resume are reset so nothing left over from an
                    // earlier list carries on.
                    if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                    } else {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance and points the adapter at it, so index changes
                        // made by either side are seen by both.
                        if (playlist.isSameAs(servicePlaylist)) {

                            playlist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // Idle means the service is stopped, or paused on some other list. For
                    // example, a service paused on a different list gives true and the auto-play
                    // track starts; one paused on this list gives false and the paused track is
                    // kept.
                    boolean idle = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An auto-play request takes priority over refreshPending, and both are
                    // cleared whether or not the service was idle.
                    if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        if (idle) {
                            playTrackAt(0);
                        }
                        refreshPending = false;
                    }
                }
            }
            // Indicators are drawn from the saved preferences first, so they show the user's last
            // choice even before the playlist carries it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; its fields are set on connect and the session is dropped
     * on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then this screen's own file name is passed
            // to mergeAndDelete, so the merge runs with the shared file already chosen.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio51277_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run shows the label if iconVisible was set and then flips the flag, so
                // successive runs alternate visible and invisible; stopBlinking forces the label
                // back to visible.
                currentTimeView.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
                iconVisible = !iconVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and current
     * time label, then reposts itself only if isPlaying, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();

                // -1 is the service's value for no known position; the label then falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The repost sits inside the seekBar check, so nothing is reposted while seekBar
                // is null, as after onStop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "Title (Year, Artist, Album)" from the parts that are present, for example title
     * T, artist A and album B give "T (A, B)". Remote items add their path after a space. A
     * missing title falls back to the path alone. The result is wrapped in the listening_to
     * string unless it is empty.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String year = item.year;
                String artist = item.artist;
                String album = item.album;

                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);

                // Worked example: title "T", year "1901", empty artist and album "B" give "T
                // (1901, B)"; with only artist "A" the result is "T (A)"; with none of the three
                // the title stays bare and no brackets are added.
                if (hasYear || hasArtist || hasAlbum) {
                    text = text + " (";
                    if (hasYear) {
                        text = text + year;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                    }
                    text += ")";
                }
                // The text is never empty here because the title was non-empty, so a web link
                // always gets a space before its URL, e.g. "T (A)" then a space then the URL.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    description = text + item.url;
                } else {
                    description = text;
                }
            } else {
                // Without a title the URL alone is used; a null or empty URL leaves the
                // description empty.
                String path = item.url;

                if (path != null && path.length() > 0) {
                    description = item.url;
                }
            }
        }
        // An empty description is returned as "" instead of being wrapped, so callers can test its
        // length and fall back to the station name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Sets a track as a system sound once external storage write permission is held. With the
     * permission it maps the request type to a RingtoneManager type and calls setAsSound. Without
     * it, it first shows a rationale dialog when Android asks for one, or requests the permission
     * straight away. The request code is the type, so onRequestPermissionsResult can finish the
     * job from pendingPermissionItem.
     */
    private void requestSaveSound(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Positive requests the permission with the stored type as request
                                // code; the negative button, any other button and cancelling all
                                // drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio51277.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface arg0) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // An unknown type does nothing but still clears the pending request.
            int soundType = -1;
            switch (type) {
                case REQUEST_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(position, soundType);
                    break;
                case REQUEST_NOTIFICATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(position, soundType);
                    break;
                case REQUEST_ALARM:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(position, soundType);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }


    /**
     * Asks Audio51277_PlaylistManager to load the JSON playlist file, with maxAge carried in
     * milliseconds in the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("teldedor.classicalradio.Audio51277.PlaylistManager.action.LOAD",
                null, Audio51277.this, Audio51277_PlaylistManager.class);

        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
                "Audio51277_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog later shows; it builds text only and touches
     * no views.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        String description = "";
        String eol = System.getProperty("line.separator");
        // Without metadata only the item title is kept and the statistics text stays empty, so a
        // live stream then shows no statistics section.
        if (info == null || info == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
        } else {
            if (info.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the item title, two line separators
                // and the song title, e.g. "Station", a blank line, then "Song".
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int status_string_id;
            // Any non-zero status counts as online. The statistics are joined with the system line
            // separator: status, current and unique listeners, peak, maximum and bitrate, one per
            // line, with no separator after the bitrate.
            if (info.status != 0) {
                status_string_id = R.string.metadata_status_online;
            } else {
                status_string_id = R.string.metadata_status_offline;
            }
            description = getString(status_string_id) + eol;
            description += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + eol;
            description += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
            description += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
            description += getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = item.type.isLiveStream() ? description : "";
        // Artist, album and year come from a file's tags; a stream's statistics have none, so
        // those sections are hidden for streams, and the stream section is hidden for files.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";

        // The description comes from the playlist item, not from the metadata, so it is shown even
        // when the fetch failed.
        trackInfoDescription = item.description;
    }

    /**
     * Result sink for every info task. The pending fields are cleared at once, so a state save
     * while the dialog opens no longer records a fetch; the dialog swap is posted to the handler
     * so it runs on the UI thread after the current callback returns.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    showTrackInfo(item, info);
                    // A new result always opens the dialog scrolled to the top; only a rotation
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the muted toolbarAccentColor, SHUFFLE keeps the current
     * drawable and tints it with the full accentColor, and any other value draws the icon muted
     * and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color = accentColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarAccentColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, redraws the indicator and
     * persists the choice under PLAYLIST_MODE with a synchronous commit. Menu paths pass null and
     * get no toast; the indicator button passes a message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // The service's list is reshuffled only when the activity has no list, or when
        // hasSameOrder says its order differs from the freshly shuffled activity list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the repeat icon in muted toolbarAccentColor; ONE_TRACK draws the repeat-one icon
     * and ALL_TRACKS the repeat icon, both ending in accentColor; an unknown value draws the muted
     * repeat icon and returns.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color = accentColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarAccentColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator and commits
     * it under REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so its onClick must switch on which; closing with back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause shows only when playing is true and the service holds this activity's list; exactly
     * one of play and pause is visible afterwards, so a service playing another list leaves play
     * showing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty file name, and an existing file at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose metadata failed; null gives false.
     */
    private boolean hasNewBadHtml(final String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queuing behind it; null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * -1 means the accent comes from the toolbar theme: the contrast colour of the theme's
     * resolved colour. If the theme attribute resolves to 0, accentColor keeps its previous value.
     * toolbarAccentColor starts equal to accentColor and, when a theme exists, becomes a muted mix
     * of theme colour and accent.
     */
    private void applyThemeColors(final int newAccentColor) {
        if (newAccentColor == -1) {
            final int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, toolbarThemeID));
            }
        } else {
            accentColor = newAccentColor;
        }
        toolbarAccentColor = accentColor;

        final int attr_id = R.attr.toolbar_theme;
        final int toolbarThemeID = ThemeUtils.getAttrResourceId(this, attr_id);
        if (toolbarThemeID != 0) {
            toolbarAccentColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, toolbarThemeID),
                    accentColor);
        }
        // Transport buttons and time labels get the full accent, the shuffle and repeat indicators
        // the muted one; updateShuffleIndicator and updateRepeatIndicator override the indicators
        // when they run.
        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item, not a live
     * stream, and telephony for ringtones, toasting the first failure. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes
     * back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int soundType) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream is refused, and the sound type is named in the message.
                    if (item.type.isLiveStream()) {
                        final String formatString = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices whose phone type is NONE; notification
                        // and alarm sounds are not affected.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio51277.this, SetRingtoneService.class);

                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String formatString = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
        }
    }


    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row: sets the playlist index, takes the item at the same position from the
     * adapter, pushes the activity's list to the service and sends the play action with
     * TRACK_INDEX. It needs recyclerView from onCreate. Without an adapter item or a service the
     * index still moves but nothing plays.
     */
    private void playTrackAt(final int position) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        {
            item = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                item = adapter.getItem(position);
                if (item != null) {
                    if (audioService != null) {
                        // Propagate any changes in the playlist back to the service's playlist

                        audioService.setPlaylist(playlist);

                        // startPosition 0 and no resume are set before the play intent goes out.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Audio51277.this, audioService.getClass());

                        intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", position);

                        startService(intent);
                        trackTitleView = null;          // Reset the cached value

                        // Binding with the same intent lets onServiceConnected redraw the controls
                        // once the service is up; when already bound they are redrawn now.
                        if (!serviceBound) {
                            serviceBindPending = true;
                            bindService(intent, audioConnection, BIND_AUTO_CREATE);
                        } else {
                            refreshPlaybackUi();
                        }
                    }
                }
            }
        }
    }


    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; anything else throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(final int soundType) {
        int typeNameResourceId;
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        typeName = getString(typeNameResourceId);
        return typeName;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls to
     * that row; nothing happens before layoutManager exists.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int itemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);

            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index. It runs on onPause and before a refresh expands the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the bundle and later
     * comparisons still see the text.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True when the service holds a list that isSameAs the activity's; it does not look at whether
     * anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) ? true :
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or absent storage gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState()) ? true : false;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A skeleton list with the
     * path, automatic load mode and current modes is handed over through setCurrentPlaylist, while
     * the intent carries only the resource ids, file name and save-after flag. The local name
     * shadows the field, so the activity's own list is untouched until PLAYLIST_EXPANDED arrives;
     * the spinner runs until that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51277.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio51277_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio51277/playlist_3";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist playlist = expander.build();

        Audio51277_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51277_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51277_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51277_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51277_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
                "Audio51277_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the list to the adapter, creating it on first use with this activity as both
     * listeners, then restores the scroll position. With a list and a service it runs a pending
     * auto-play or refreshPending start under the same idle rule as onServiceConnected; with no
     * request it returns without touching refreshPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio51277);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a preferences file under a fixed name that is not tied to
     * this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("teldedor.classicalradio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode is null only when the preferences object is null, because a missing key
     * falls back to OFF, so the playlist and service fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL; a
     * missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String repeatName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // so only mode names may be written under this key.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String shuffleName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule for PLAYLIST_MODE: the stored text must be a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * When the menu item does not exist yet, startProgressWhenReady records the request.
     * onCreateOptionsMenu then calls this again once the item is there.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            // refresh_progress replaces the item's icon with a progress view, which stays until
            // hideRefreshItem clears the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears both the spinner and any remembered request, so a later menu rebuild does not start
     * it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play or pause state from the service. It looks up the
     * seek bar afresh and does nothing without one. When the service does not hold this list,
     * everything goes back to zero and no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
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
                return;
            }
            seekBar.setEnabled(true);

            // Before the player is prepared the bar is enabled but left at 0 with no max or times
            // set.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing useful is shown yet, so an error or
                // now-playing text set by a broadcast stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every redraw, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it holds this list, but the
                    // label follows the thumb either way.
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Sends the SAVE action; the intent carries only the file name, so the list itself goes over
     * through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51277.PlaylistManager.action.SAVE",
                null, this, Audio51277_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51277_playlist.json");
        Audio51277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // Brings the cache state of every playlist item in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {

        Audio51277 audio;

        @Override
        protected final Object doInBackground(final Object... args) {
            boolean needRefresh = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                boolean wantCache = NetworkState.isCacheCheckEnabled();
                boolean wantDownload = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean playerPlaying = audio.playlist.isSameAs(
                            audio.audioService.getPlaylist());
                    // When the service plays another list, playerItem is the empty item, so no row
                    // counts as the one playing.
                    AudioItem playerItem = playerPlaying
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int itemCount = audio.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean playerItemMatch = item.isSameItem(playerItem);

                            // Reconciles each cache entry with its file. Example: an entry marked
                            // complete whose file is gone, or with isCacheCheckEnabled false, is
                            // marked incomplete; a DOWNLOADED entry not yet complete becomes
                            // complete if its file exists and checks are on, and otherwise goes
                            // back to NONE.
                            if (audio.audioCacheService.containsItem(path)) {
                                CacheItem cacheNode = audio.audioCacheService.getItem(path);
                                if (cacheNode.complete) {
                                    if (!(wantCache && audio.hasCachedFile(cacheNode.fileName))) {
                                        audio.audioCacheService.setItemComplete(path, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheNode.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantCache && audio.hasCachedFile(cacheNode.fileName)) {
                                        audio.audioCacheService.setItemComplete(path, true);
                                    } else {
                                        audio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheNode.state;

                                // Entries left QUEUED are queued again when downloads are allowed,
                                // skipping live streams and uncacheable items.
                                if (wantDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!playerPlaying || !playerItemMatch)) {
                                    audio.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // leaves the entry as it is.
                            if (playerPlaying && playerItemMatch) {
                                CacheItem.CacheState state;
                                if (audio.audioService.isPlaying()) {
                                    state = audio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setItemState(path, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file reconciliation runs; entries that are
                    // already consistent are skipped before needRefresh is set.
                    final int itemCount = audio.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;

                            if (audio.audioCacheService.containsItem(path)) {
                                CacheItem cacheNode = audio.audioCacheService.getItem(path);
                                if (cacheNode.complete) {
                                    if (wantCache && audio.hasCachedFile(cacheNode.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemComplete(path, false);
                                } else {
                                    if (cacheNode.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wantCache && audio.hasCachedFile(cacheNode.fileName)) {
                                        audio.audioCacheService.setItemComplete(path, true);
                                    } else {
                                        audio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final boolean needRefresh = (Boolean) o;
            if (!isCancelled() && needRefresh) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Needs both the blinker and the label; the label is forced visible so stopping mid-blink
     * never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        final String event_name = buildEventName();
        final String activity_title = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51277");
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    static private String buildEventName() {
        String format = "Audio";
        return format.toLowerCase() + "_event";
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes. Track info needs a real item, the ringtone entry also needs
     * telephony, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem;
            playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when the theme helper finds the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a sound request
     * is pending, it re-enters requestSaveSound, which still checks the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_CAN_WRITE) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestSaveSound(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play pushes the activity's list, sets startPosition to 0 and sends the play action
            // for the list's current index, or 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio51277.this, audioService.getClass());

                final int item = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", item);
                intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String event_name = buildEventName();
                final String activity_title = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51277");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever list it holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio51277.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio51277.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, previous and next are sent to the service;
            // otherwise only the list's current index moves and the rows are redrawn, so the next
            // play starts from there.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Audio51277.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio51277.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast; two
            // taps from OFF give ALL_TRACKS.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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


    /**
     * Context menu group ids tell onContextItemSelected which action an entry stands for; the item
     * id carries the row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;

    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_NOW_2 = 15;
    private static final int GROUP_PAUSE_NOW = 16;
    private static final int GROUP_STOP_NOW = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_REMOVE = 19;

    /**
     * Request types stored in pendingPermissionType and used as permission request codes; they
     * must stay distinct from codes the base activity handles in the default branch of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CAN_WRITE = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row position comes from the item id; an id of -1 or an unknown group goes to the
        // base class.
        int position = item.getItemId();
        boolean done = position != -1;
        if (done) {
            Intent intent;
            switch (item.getGroupId()) {
                // Download then play: a play intent for AudioService with the track index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
                // file is wrapped in a PendingIntent and given to the download as its autoplay
                // intent. Live streams and uncacheable items are skipped.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem playlistItem;
                        playlistItem = playlist.getItem(position);
                        if ((playlistItem != null) && playlistItem.isCacheable()
                                && !playlistItem.type.isLiveStream()) {
                            // Fresh request codes keep the two PendingIntents apart, since Android
                            // hands back an existing PendingIntent for an equal intent with the
                            // same request code.
                            final int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = playlistItem.title;

                            intent = new Intent("teldedor.classicalradio.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio51277_PlaylistManager.getPrefix());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                intent.putExtra("teldedor.classicalradio.extra.TITLE", itemTitle);
                            }
                            Intent managerIntent = Audio51277_PlaylistManager
                                    .createLoadIntent(Audio51277.this, "Audio51277_playlist.json");

                            PendingIntent managerPending =
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), managerIntent, 0);

                            intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                    managerPending);

                            PendingIntent playIntent = PendingIntent.getService(this,
                                    playRequestCode, intent, 0);
                            if (playIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // URL, autoplay flag and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.url,
                                            false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "teldedor.classicalradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                            playlistItem.url);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                final String event_name = buildEventName();
                                final String activity_title = getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio51277");
                            } else {
                                Toast.makeText(Audio51277.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_PLAY_NOW:
                case GROUP_PLAY_NOW_2: {
                    // Play-now entries reuse the row-click path.
                    playTrackAt(position);
                    final String event_name = buildEventName();
                    final String activity_title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51277");
                }
                break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem playlistItem;
                        playlistItem = playlist.getItem(position);
                        if ((playlistItem != null) && playlistItem.isCacheable()
                                && !playlistItem.type.isLiveStream()) {
                            // Download only: through the bound cache service's queue, or by
                            // starting the service with autoplay off.
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "teldedor.classicalradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                        playlistItem.url);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(playlistItem.url);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_CANCEL:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem;
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    break;
                case GROUP_PAUSE_NOW:
                    // Pause acts only on the row that is this list's current index while the
                    // service holds the list; other rows are ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean canPause = playlist.isSameAs(audioService.getPlaylist());
                        if (canPause) {
                            canPause = playlist.isCurrentIndex(position);
                        }
                        if (canPause) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            intent = new Intent(audioService.getPauseAction(),
                                    null, Audio51277.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP_NOW:
                    if ((audioService != null) && (playlist != null)) {
                        // Stop follows the same rule as pause.
                        boolean canStop = playlist.isSameAs(audioService.getPlaylist());
                        if (canStop) {
                            canStop = playlist.isCurrentIndex(position);
                        }
                        if (canStop) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            intent = new Intent(audioService.getStopAction(),
                                    null, Audio51277.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_RESET_POSITION: {
                    boolean changed = false;
                    // Reset on the current row also seeks the player to 0; on any row the cached
                    // size, keyed by getItemKey, is set to 0 when the cache service is bound, and
                    // the rows are redrawn if anything changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(position);
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Removes the row's cached file, not the row from the playlist.
                case GROUP_REMOVE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "teldedor.classicalradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.classicalradio.extra.FROM_URI",
                                        playlistItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(playlistItem.url);
                            }
                        }
                    }

                    break;
                case GROUP_TRACK_INFO:
                    // Only stores the item and shows the wait dialog; onPrepareDialog for that
                    // dialog starts the fetch.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    // Each sound type first needs permission to write system settings, then
                    // requestSaveSound checks storage permission; a disabled type does nothing.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSaveSound(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveSound(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveSound(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    // Shares the row's description, falling back to the station name when
                    // describeItem gives nothing; errors toast and send nothing.
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String description = describeItem(playlistItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            StationNames.getName(Audio51277.this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    done = super.onContextItemSelected(item);
                    break;
            }
        } else {
            done = super.onContextItemSelected(item);
        }
        return done;
    }

    /**
     * Explains the need, then on OK opens the system screen for writing settings for this package;
     * the result returns to onActivityResult under REQUEST_CODE_CAN_WRITE, and any other answer
     * drops the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.classicalradio"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters below: the stub is inflated before the buttons are looked up, and the
        // bundle is read before the playlist source is chosen, because that choice depends on
        // showingTrackInfo and on a pending fetch.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51277_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the ids of the inflated layout, so the lookups below
            // find play, pause and the other controls.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes do not alter the RecyclerView's own size, so layout can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys mirror onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running at the time the state was saved.
            wasGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so a rotation does not replay the track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its file with a max age of
        // one day (1000*60*60*24 = 86,400,000 ms), or 0 when track info is showing or being
        // fetched. A non-expandable list is built from the resource arrays at once and shown.
        if (!Audio51277_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51277_track_types, R.array.Audio51277_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                if (!showingTrackInfo && !wasGettingTrackInfo) {
                    loadPlaylist(1000 * 60 * 60 * 24);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.path = "Audio51277/playlist_3";
                expander = expander.fromResources(this, R.array.Audio51277_track_files,
                        R.array.Audio51277_track_titles,
                        R.array.Audio51277_track_descriptions,
                        R.array.Audio51277_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is busy and its broadcast will deliver the list. The expandable flag is
            // recomputed only on a fresh start, since a rotation already restored it, and the
            // spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51277_track_types, R.array.Audio51277_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio51277_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the two managed dialogs. Both ways of closing track info clear showingTrackInfo;
        // cancelling the wait dialog cancels a running fetch and drops it.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);

                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this).setView(
                            trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;
            case DIALOG_PLEASE_WAIT:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface arg0) {
                            // With no running task the cancel only dismisses the dialog.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PLEASE_WAIT);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps or removes share and refresh, captures the refresh item so showRefreshItem can put
        // the spinner on it, and replays a spinner requested before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean result = true;
        if (shareMenuAllowed) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items set done and the rest go to the base class; the two shuffle entries leave
        // done false, so the base class also sees them.
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                final String event_name = buildEventName();
                final String activity_title = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51277");
                done = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            case R.id.share:
                // Share text is the service's now-playing text when prepared and not no_track,
                // plus the URL for web links; otherwise the list's current item via describeItem;
                // otherwise the station name.
                String description = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, track);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if ((item_ != null) && item_.isWebLink()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + item_.url;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StationNames.getName(Audio51277.this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                done = true;
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row and play state are saved on every pause.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills a managed dialog each time it is shown, including when the system shows it again
        // after a rotation.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Apart from the title, each of the five sections has a heading, a divider and text,
            // shown only when its text is non-empty and hidden otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // it sits in the description branch, so only a dialog with a description
                        // restores its offset.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Starts the fetch for pendingItem. After a rotation the restored item restarts it;
            // with no item the wait dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL last failed skips the fetch and shows the dialog
                    // with empty metadata; otherwise StreamMetadataTask fetches it, and the
                    // callback records the URL when the result is null or empty.
                    if (hasNewBadHtml(item.url)) {
                        pendingItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void done(final String url, final TrackMetadata info) {
                                if (info == null || info == TrackMetadata.empty()) lastBadHtml = url;
                                onTrackInfoReady(item, info);
                            }
                        };

                        StreamMetadataTask infoTask = new StreamMetadataTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.url});
                    } else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void done(final String url, final TrackMetadata info) {
                            onTrackInfoReady(item, info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.url;
                            // Assets are opened under the playlist folder, e.g. folder "music" and
                            // URL "a.mp3" give "music/a.mp3"; a missing or empty folder uses the
                            // URL alone.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if ((assetPath != null) && !"".equals(assetPath)) {
                                filename = assetPath + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens, with empty
                            // metadata and the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                        showTrackInfo(item, TrackMetadata.empty());
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // StreamInfoTask from their URL.
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the current modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(shuffleModeItem);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(repeatModeItem);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {
        // Finishes a save-sound request once storage permission is granted. A refusal or empty
        // result does nothing visible, other request codes go to the base class, and the pending
        // request is cleared in every case.
        int permissionItem = -1;

        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionItem = pendingPermissionItem;
                    setAsSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionItem = pendingPermissionItem;
                    setAsSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionItem = pendingPermissionItem;
                    setAsSound(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list refreshes the ad and acts on the manager's last status:
        // EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
        // leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus managerStatus = Audio51277_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (managerStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves what onCreate restores. The scroll offset is read from the live dialog only while
        // it is showing; otherwise no offset is written and onCreate uses 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the service with the START action and registers the three receivers, then redraws
        // the controls; before the connection arrives that redraw shows the no-track state.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Only one bind at a time; onStop clears both flags.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent audioIntent = new Intent(
                    "teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection,
                    BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.classicalradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, then
        // releases the bind and receivers, drops cached views and stops the spinner and blinking.
        if (playlistExpandable) {
            if (!Audio51277_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinding only after a bind avoids the IllegalArgumentException that unbindService
        // throws for a connection that was never bound.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(final int windowColor, final int newAccentColor) {
        // A window colour of -1 means none, and then only the accent is applied.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(newAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Mirrors service broadcasts in the controls; every broadcast is ignored unless the service
     * holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                final int playerType = intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the service must always
                // send a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Stopped clears the position and time, and blanks the title only when it
                    // currently shows something other than no_track.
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the new title and the pause button at once, before the
                    // player reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                }

                // After any state, including ones the switch does not handle, the rows are
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String content = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track. Otherwise, when the service is Stopped and
                // the title shows something other than no_track, the title is blanked; in every
                // other case the new text is shown. E.g. "Song" while playing shows "Song", and
                // "Song" while stopped after "Old" shows "".
                final String displayText = ((content != null) && (content.length() != 0))
                        ? ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        ? "" : content : getString(R.string.no_track);
                setTrackTitleText(displayText);
            } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null one is ignored.
                final String error = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Applies results from Audio51277_PlaylistManager to the activity's list and, where it follows
     * along, to the service's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped: true when the service has no list or holds
                // the old one, so it should follow the new one.
                final boolean processing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The user's modes are read before the swap and copied onto the new list, so a
                // reload never resets shuffle or repeat.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist servicePlaylist = Audio51277_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    Playlist serviceParam = playlist;
                    selectPlaylist:
                    {
                        // If the service holds a list that matches the new one, the new list goes
                        // to the service as is. If it does not match but isSameAs does, the
                        // service's current track is looked up in the new list so playback keeps
                        // its place. If neither, the break leaves the service's list alone.
                        if ((audioService != null) && (serviceParam != null)) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (currentPlaylist != null) {
                                boolean findTrackPosition = false;
                                int matchIndex;
                                Playlist.prepareMerge();
                                if (!currentPlaylist.matches(playlist)) {
                                    if (!currentPlaylist.isSameAs(serviceParam)) {
                                        break selectPlaylist;
                                    }
                                    findTrackPosition = true;
                                }
                                matchIndex = -1;
                                if (findTrackPosition) {
                                    matchIndex = currentPlaylist.getCurrentIndex();
                                    // Example: the service's index is 3 but its current item is
                                    // not item 3 of its list; the item is searched in the new list
                                    // by equality, then by URL. Found at 5, the new list's index
                                    // becomes 5; not found gives -1, which fails isValidIndex and
                                    // leaves the index unchanged.
                                    if ((matchIndex == -1) ||
                                            !AudioItem.areEqual(currentPlaylist.getItem(matchIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        int result = -1;
                                        if (currentItem != null) {
                                            result = serviceParam.indexOf(currentItem);
                                            if (result == -1) {
                                                result = serviceParam.indexOfUrl(currentItem.url);
                                            }
                                        }
                                        matchIndex = result;
                                    }
                                    if (serviceParam.isValidIndex(matchIndex)) {
                                        serviceParam.setCurrentIndex(matchIndex);
                                    }
                                }
                                // Copied only when the service already had a list; for a service
                                // without one the new list keeps its own player state.
                                serviceParam.playerState = audioService.getPlayerState();
                            }
                            audioService.setPlaylist(serviceParam);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is saved back to the file, and a service that was following
                    // the old list is given the new one again.
                    savePlaylist();
                    if (processing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A service paused on this list starts the blinking, as in onServiceConnected.
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same merge as PLAYLIST_LOADED but without a save here, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden whether
                // or not a list came back.
                final boolean processing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist servicePlaylist = Audio51277_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    Playlist serviceParam = playlist;
                    selectPlaylist:
                    {
                        if ((audioService != null) && (serviceParam != null)) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (currentPlaylist != null) {
                                boolean findTrackPosition = false;
                                int matchIndex;
                                Playlist.prepareMerge();
                                if (!currentPlaylist.matches(playlist)) {
                                    if (!currentPlaylist.isSameAs(serviceParam)) {
                                        break selectPlaylist;
                                    }
                                    findTrackPosition = true;
                                }
                                matchIndex = -1;
                                if (findTrackPosition) {
                                    matchIndex = currentPlaylist.getCurrentIndex();
                                    if ((matchIndex == -1) ||
                                            !AudioItem.areEqual(currentPlaylist.getItem(matchIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        int result = -1;
                                        if (currentItem != null) {
                                            result = serviceParam.indexOf(currentItem);
                                            if (result == -1) {
                                                result = serviceParam.indexOfUrl(currentItem.url);
                                            }
                                        }
                                        matchIndex = result;
                                    }
                                    if (serviceParam.isValidIndex(matchIndex)) {
                                        serviceParam.setCurrentIndex(matchIndex);
                                    }
                                }
                                serviceParam.playerState = audioService.getPlayerState();
                            }
                            audioService.setPlaylist(serviceParam);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (processing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("teldedor.classicalradio.Audio51277.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, which is hiding the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
