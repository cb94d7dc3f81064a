/*
 * Runs a playlist screen that plays tracks through a bound AudioService, lists them in a
 * RecyclerView and mirrors playback in buttons, a seek bar and time labels. onCreate builds the
 * playlist, or asks Audio51280_PlaylistManager to load or expand it. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters. The
 * playlist field and the audioService reference are the shared state: most paths call
 * isPlayingThisPlaylist before touching playback. Repeat and shuffle modes persist in
 * SharedPreferences, and a per-track context menu drives a track info dialog, ringtone setting
 * behind permission checks, sharing and cache actions.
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
 * The PlaylistAdapter reports row taps through onItemClick and long-press menus through
 * onCreateItemContextMenu. Taps on the music control buttons arrive in onClick, which onCreate
 * wires to play, pause, previous, next, shuffle and repeat.
 */
public class Audio51280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * refreshPlaybackUi looks this up again on every call, and onStop clears it. Callers check it
     * for null, since the layout may not contain a seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, and refreshPlaybackUi treats a null
     * view as the signal to reload the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of the station whose name becomes the share text when a track yields none; it stays -1
     * until onCreate asks StationNames for the default.
     */
    int stationIndex;
    private int toolbarColor;
    /**
     * Ringtone request in progress: 1 for ringtone, 2 for notification, 3 for alarm. It is kept
     * across the write-settings screen and the runtime permission prompt, and -1 means nothing is
     * pending. Every exit from that flow resets it together with pendingPosition.
     */
    private int pendingRequestCode;
    /**
     * Playlist position the pending ringtone request applies to, read back by onActivityResult and
     * by handleStoragePermission.
     */
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused by showToast, so quick mode changes replace the visible message instead
     * of queueing one toast per tap.
     */
    private Toast toast;
    private AudioService audioService;
    /**
     * Tint for active controls, and for the repeat or shuffle indicator when its mode is on;
     * applyThemeColors sets it.
     */
    private int primaryColor;
    /**
     * Muted tint for inactive indicators; applyThemeColors derives it from the toolbar theme and
     * primaryColor.
     */
    private int secondaryColor;
    /**
     * True only between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before any connection arrives. This stops onStart from
     * binding twice while a connection is pending, and lets onStop unbind a binding that never
     * connected.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu, all set to true in the constructor.
     * onCreateItemContextMenu adds an entry only when its switch is on, and onContextItemSelected
     * checks the same switch again.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, the share action is pinned to the action bar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar;
    /**
     * Current phase of the time-label blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted here from
     * task callbacks change dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever of updateAdapter or onServiceConnected first has both a playlist and a service
     * uses it once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * The list this screen shows. PlaylistManager broadcasts replace it. When the service already
     * holds an equal list, the service's own instance replaces it, so both then share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is compared against the no_track string and saved
     * across recreation.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true, the list goes
     * through the PlaylistManager load, expand and save cycle instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the playlist and the service are both ready; onCreate clears
     * it, and it is cleared again after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Blinker blinker;
    /**
     * Refresh entry of the options menu; null before the menu is built and whenever refreshNeeded
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should appear once the menu exists, because showRefreshItem
     * can run before onCreateOptionsMenu. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Seek bar ticker. It reschedules itself every 1000 ms only while the service reports playing,
     * so it stops on its own after a pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater;

    // Track info
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Fields shown by the track info dialog. fillTrackInfo or a task listener writes them,
     * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while progress dialog 3 is loading, and it
     * is saved as GettingTrackInfo so onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back null or empty. isNewHtml compares
     * against it, so the same stream is not queried again and the title-only dialog shows at once.
     * It is volatile because task callbacks write it.
     */
    volatile String lastBadHtml;

    private static boolean isFirstRun = true;

    /**
     * One ThemeHelper shared by all instances and queried by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * -1 marks "none yet": no station index, no pending ringtone request, no rotation read and no
     * auto-play track.
     */
    public Audio51280() {
        stationIndex = -1;
        pendingRequestCode = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // applyThemeColors(-1) at the end of onCreate replaces both tints, and
        // onToolbarSwatchReady replaces them again.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareInActionBar = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Binding callbacks for AudioService. On connect, the service playlist is adopted or
        // seeded, the controls are refreshed, and any auto-play request that was waiting for the
        // service runs.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder hands the service out through reference.get(). Every later step checks
                // audioService for null before using it.
                audioService = (AudioService)((ServiceBinder)ibinder).reference.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service already paused on this playlist restarts the blinking time label, as
                // the Paused broadcast does.
                if(audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinker != null)
                    blinker.start();
                if(playlist != null && audioService != null)
                {
                    // A service with no list, or an empty one, gets this screen's list.
                    // startPosition 0 and setResumePlayback(false) make the next play begin at the
                    // start of a track.
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 == null || playlist1.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else
                    if(playlist.isSameAs(playlist1))
                    {
                        playlist = playlist1;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(playlist1);
                    }
                    // Auto-play runs only when it would not cut into playback. A stopped service
                    // counts as idle, and so does one paused on another playlist. A service paused
                    // on this playlist, or playing anything, is not idle.
                    boolean idle = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack wins over autoPlayPending. Both are cleared even
                    // when idle is false, so the launch request is dropped, not retried later.
                    if(autoPlayTrack >= 0)
                    {
                        if(idle)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending)
                    {
                        if(idle)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The indicators are redrawn after connecting because getShuffleMode and
                // getRepeatMode can fall back to the service's modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }
        };
        // Binding callbacks for AudioCacheService. On connect, the service is pointed at
        // audio_cache.dat and handed Audio51280_cache.dat through mergeAndDelete. A disconnect
        // clears cacheBound and cacheSession.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).reference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio51280_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheSession = null;
        }
        };
        // Blink tick for the current time label, switching it between VISIBLE (0) and INVISIBLE
        // (4). INVISIBLE keeps the label's space, so the controls row does not shift while it
        // blinks.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run()
            {
                if(currentTimeView != null)
                {
                    TextView textview = currentTimeView;
                    int i = 0;
                    if(!blinkVisible)
                        i = 4;
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                // Before the service connects there is nothing to show, and the ticker ends until
                // refreshPlaybackUi posts it again.
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    // A position of -1 means no position. SeekBar clamps setProgress(-1) to its
                    // minimum, and the label shows 0:00.
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop once playback pauses or stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Category string for the base activity's analytics; the same "Audio" literal starts every
     * Analytics.logEvent call here.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * Delegates to the shared ThemeHelper with the style key "material".
     */
    @Override
    protected boolean isParentReachable()
    {

        return parentChecker.hasStyle(this,"material");

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds share text for one item: the title, then any of artist, album and year in
     * parentheses, then the URL for web links. Example: title Nocturne, artist Chopin, no album
     * and year 1832 gives "Nocturne (Chopin, 1832)". An item without a title uses its URL alone.
     * An empty result comes back as "" so callers can fall back to the station name.
     */
    private String getListeningText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses appear only when at least one detail exists; a bare title stays
                // bare.
                if(hasArtist || hasAlbum || hasYear)
                {
                    // prefix collects "title (" and then the details joined by ", ", in the order
                    // artist, album, year, so a missing field leaves no stray comma.
                    String prefix = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasArtist)
                    {
                        String withArtist = (new StringBuilder()).append(prefix).append(artist).toString();
                        if(hasAlbum)
                            withArtist = (new StringBuilder()).append(withArtist).append(", ").append(album).toString();
                        if(hasYear)
                            prefix = (new StringBuilder()).append(withArtist).append(", ").append(year).toString();
                        else
                            prefix = withArtist;
                    } else
                    if(hasAlbum)
                    {
                        prefix = (new StringBuilder()).append(prefix).append(album).toString();
                        if(hasYear)
                            prefix = (new StringBuilder()).append(prefix).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        prefix = (new StringBuilder()).append(prefix).append(year).toString();
                    title = (new StringBuilder()).append(prefix).append(")").toString();
                }
                text = title;
                // A web-link item also carries its URL, after one space.
                if(audioitem.isWebLink())
                {
                    if(text.length() > 0)
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    text = (new StringBuilder()).append(text).append(audioitem.url).toString();
                }
            } else
            {
                // Without a title the URL stands alone, and the web-link suffix is not added, so
                // the URL does not appear twice.
                String url = audioitem.url;
                if(url != null && url.length() > 0)
                    text = audioitem.url;
            }
        }
        // Only non-empty text is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] {
            text
        }) : "";
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument: -1 is
     * positive, -2 is negative. Dismissing with back or an outside touch goes to the cancel
     * listener instead.
     */
    private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {

        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }


    /**
     * Title reported with analytics events, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51280_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * Supplies the audio_main layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows exactly one of play and pause, using visibility 8 (GONE) and 0 (VISIBLE). Pause shows
     * only when the caller reports active playback and the service holds this playlist, so a
     * service playing a different list still shows play here.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean flag1 = false;
        if(flag && isPlayingThisPlaylist())
            flag1 = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            int i;
            if(flag1)
                i = 8;
            else
                i = 0;
            playButton.setVisibility(i);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            int j;
            if(flag1)
                j = 0;
            else
                j = 8;
            pauseButton.setVisibility(j);
        }
    }

    /**
     * Update repeat indicator with an image based on the repeat mode
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // The indicator is optional in the layout. Without it the mode still applies; it is just
        // not drawn.
        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgRepeat == null) {
            return;
        }

        int color;
        // OFF draws the plain icon in the muted tint. ONE_TRACK switches to the repeat-one icon
        // and ALL_TRACKS keeps the plain icon, both in the active tint.
        switch (repeatMode) {
            case OFF:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Update shuffle indicator with an image based on the shuffle mode.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // Same scheme as the repeat indicator: SEQUENTIAL in the muted tint, SHUFFLE in the active
        // tint.
        ImageButton imgShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgShuffle == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imgShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Applies the mode to the local list and the service's list, redraws the indicator, stores the
     * name under PLAYLIST_MODE and shows an optional toast. Menu items pass null for a silent
     * change; the shuffle button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service holds the same object as this screen, that list was just shuffled
            // above and hasSameOrder is true, so it is not shuffled a second time. A separate
            // service list with a different order, or no local list at all, gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode reads the new value right away.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat: the service first, then the local list, the
     * indicator, the REPEAT_MODE preference and the optional toast. Repeat needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Picks an active tint and a muted tint and applies them to the controls. With color -1, the
     * active tint is the contrast colour of the toolbar theme, or stays as it was when no
     * toolbar_theme attribute resolves. Play, pause, previous, next, the title and both times get
     * the active tint. Shuffle and repeat get the muted one until their update methods recolour
     * them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor so it has a value without a toolbar theme.
        // When a theme exists, it becomes a muted blend of the theme colour and primaryColor.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, theme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }


    /**
     * Checks, in order: external storage, a loaded playlist, a valid position, a non-live track,
     * and telephony for the ringtone type. The first failure shows a long toast. Otherwise
     * SetRingtoneService does the work with the item, the playlist folder and the RingtoneManager
     * type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int pos, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem song = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (song != null) {
                // A live stream is refused for all three types.
                if (song.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", song);
                    intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time labels are looked up once and then cached; a view absent from the layout is
     * skipped.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * Starts playback of position i from this screen's list. The local cursor moves first, the
     * item is read through the adapter, and the whole list goes to the service before the play
     * intent carries TRACK_INDEX. Nothing happens until the service has connected, because
     * audioService must be non-null.
     */
    private void playTrack(int i) {

        if (playlist != null) playlist.setCurrentIndex(i);
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null) audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // startService keeps the service running apart from this activity's binding and
            // delivers the play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi reload the now-playing text.
            trackTitleView = null;
            // A service reference that outlived a disconnect is bound again with the same intent;
            // the connection callback then does the refresh.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * Handles the music control buttons. Play resends the list and the current index. Prev and
     * next steer the service only when it holds this playlist; otherwise they move the local
     * cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view) {

        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent;
                intent = new Intent(audioService.getPlayAction(),null, this, audioService.getClass());
                // With no playlist, the service is asked for index 0.
                intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value that onStart and the download-and-play path
                // send.
                intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51280");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),  null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and is switched off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Builds "audio_event" from the "Audio" literal.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch(type)
        {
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
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Redraws all playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled, and once the service is prepared it takes its maximum, position, times
     * and title from the service and starts the ticker if playing. Otherwise everything resets to
     * 0:00 and the no_track title, the blink stops and the list redraws. Without a seek bar in the
     * layout, the method does nothing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Before the service is prepared, duration and position are not read, and the bar
                // sits at 0.
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view was reset, nothing was shown yet,
                    // or it reads no_track, so text set by a broadcast survives a refresh.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // A value of -1 from getPosition or getDuration means unknown and shows as
                    // 0:00.
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int i1 = audioService.getDuration();
                    String s;
                    if(i1 != -1)
                        s = TimeFormatter.format(i1);
                    else
                        s = "0:00";
                    setTotalTime(s);
                    // Restarts the one-second ticker, which progressUpdater ends on its own once
                    // playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh, replacing the old one, because a
                // SeekBar holds a single change listener.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int j, boolean flag)
                    {
                        // fromUser limits this to drags, so the ticker's own setProgress calls do
                        // not seek.
                        if(flag && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(j);
                            setCurrentTime(TimeFormatter.format(j));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // The service's playing state sets the buttons; the enclosing branch has already
                // confirmed this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and forces the label visible, so a blink stopped in its invisible phase
     * does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText gets the text even when no view exists, because other code compares it against
     * no_track and it is saved across recreation.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in Audio51280_PlaylistManager. The
     * expander set up here becomes the manager's current playlist before the EXPAND intent is
     * sent; the intent itself carries only resource ids, the file name and SAVE_AFTER_EXPANDING.
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, whose receiver branches
     * hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51280_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio51280/playlist_5";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio51280_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51280_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51280_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51280_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51280_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51280_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist. The adapter is created with the audio_list_row_audio51280 row
     * layout on first use; after that only its list is swapped. The saved scroll position is
     * restored, then a waiting auto-play request is used with the same idle rule as
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51280));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor autoPlayPending, there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1) playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private-mode (0) preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity's getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("teldedor.classicalradio.AudioActivity", 0);
    }

    /**
     * Tries the saved value, then the playlist's mode, then the service's, then OFF. Because the
     * saved lookup returns OFF when nothing is stored, the later fallbacks apply only if getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) repeatmode = playlist.repeatMode;
            else if (audioService != null) repeatmode = audioService.getRepeatMode();
            else repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
        if (shufflemode == null) {
            if (playlist != null) shufflemode = playlist.shuffleMode;
            else if (audioService != null) shufflemode = audioService.getShuffleMode();
            else shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatmode;
    }

    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shufflemode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, plus the list's player state and current index when a
     * list exists. A result of -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i;
            android.content.SharedPreferences.Editor editor;
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                editor = sharedpreferences.edit();
                if (editor == null) return;
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's list is the same as this screen's by isSameAs, whether or not audio
     * is playing; in effect it means the service is on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing;
        if (audioService != null && playlist != null) {

            playing = playlist.isSameAs(audioService.getPlaylist());

        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems
     * need the settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;

    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
     * as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) hasPhone = true;
        else hasPhone = false;
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view becomes the refresh_progress spinner now. Otherwise
     * progressWhenReady asks onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The list reaches the manager through its static current playlist, set before the SAVE intent
     * starts, not inside the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51280.PlaylistManager.action.SAVE", null, this, Audio51280_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51280_playlist.json");
        Audio51280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareMerge is called before the comparisons below.
                Playlist.prepareMerge();
                // Re-indexing happens only when the service's list differs from this screen's old
                // list but is the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on an unrelated playlist, so it keeps that list and this
                    // method changes nothing.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // actually on; otherwise the new list is searched by item, then by URL.
                    // Example: the service list's cursor is 3 but the service plays the item at
                    // URL X, and the reloaded list holds X at 5, so the new list's cursor becomes
                    // 5.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An item that is not found leaves -1, and the new list keeps the cursor it
                    // was loaded with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. If the
     * app can now write settings, the saved request continues to the storage check; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    handleStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,intent);

    }

    /**
     * Wires the controls and the list, and restores dialog and menu state from the bundle. It then
     * chooses how to get the playlist: wait for a manager already loading or expanding, ask the
     * manager to load an expandable list, or build a fixed list from resources straight away. Ads,
     * the volume stream, rotation and tints are set up last.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        boolean flag = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51280_activity_title);
        // The controls come from a ViewStub. If inflation returns null, the stub is hidden.
        ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            musicView.setInflatedId(-1);
            if (musicView.inflate() == null) musicView.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) btnNext.setOnClickListener(this);
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) btnRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The share text uses stationIndex to name the station.
        if (stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);
        // flag ends up true when the info dialog was showing or a fetch was in progress, and it
        // decides the load age further down.
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
            // again.
            if (bundle == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager that is already busy is not sent a second request. A fresh start still works
        // out whether the list is expandable, and the spinner shows if an expansion is running.
        if (Audio51280_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51280_track_types, R.array.Audio51280_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio51280_PlaylistManager.isExpanding(this)) showRefreshItem();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51280_track_types, R.array.Audio51280_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long l;
                // 0x5265c00 is 86,400,000 ms, or 24 hours, sent as the maximum age of the saved
                // playlist file; when a dialog is being restored, 0 is sent instead.
                if (!showingTrackInfo && !flag) l = 0x5265c00L;
                else l = 0L;
                loadPlaylist(l);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio51280/playlist_5";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.fromResources(this, R.array.Audio51280_track_files, R.array.Audio51280_track_titles, R.array.Audio51280_track_descriptions, R.array.Audio51280_track_types);
                playlistexpander1.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getShuffleMode();
                playlistexpander1.repeatMode = getRepeatMode();
                playlistexpander1.ownerClassName = getClass().getName();
                playlist = playlistexpander1.build();
                updateAdapter();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);

    }



    /**
     * Sends a LOAD request for Audio51280_playlist.json with a maximum age in milliseconds. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("teldedor.classicalradio.Audio51280.PlaylistManager.action.LOAD", null, this, Audio51280_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51280_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * A null URL counts as not new, so it is not queried.
     */
    private boolean isNewHtml(String html) {
        return html != null && !(html.equals(lastBadHtml));
    }


    /**
     * Ends a live-stream fetch. The task fields clear at once, and the posted runnable swaps
     * progress dialog 3 for info dialog 2, scrolled back to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata loadResult) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. Example: item "Radio A" with song title "Aria"
     * gets the title "Radio A", a blank line, then "Aria". The stats text lists online or offline
     * (status 0 means offline), current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata loadResult) {
        String s;
        // TrackMetadata.empty() is compared by reference. That instance, or null, yields a title-only
        // dialog.
        if (loadResult != null && loadResult != TrackMetadata.empty()) {
            // System line separator, used twice after the item title to leave a blank line.
            String s1 = System.getProperty("line.separator");
            trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + s1 + s1 + loadResult.getSongTitle() : audioItem.title;
            s = (new StringBuilder())
                    .append(getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
                    .append(getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)
                    })).append(s1)
                    .append(getString(R.string.metadata_peak_listeners, new Object[] {
                        Integer.valueOf(loadResult.peakListeners)
                    })).append(s1)
                    .append(getString(R.string.metadata_max_listeners, new Object[] {
                        Integer.valueOf(loadResult.maxListeners)
                    })).append(s1)
                    .append(getString(R.string.metadata_bitrate, new Object[] {
                        Integer.valueOf(loadResult.bitrate)
                    })).toString();
        } else {
            trackInfoTitle = audioItem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView; OK and cancel both clear
     * showingTrackInfo so it is not restored after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running loader. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        if (i == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int j1) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (i == 3) {
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    // removeDialog discards the managed instance, so the next showDialog(3) builds
                    // a new one and onPrepareDialog starts a fresh load.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
        } else {
            dialog = super.onCreateDialog(i);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, pinning share and its icon to the
                // action bar.
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    /**
     * Builds the long-press menu for row i. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back: 6 is info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. A position outside the list adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, the same check setRingtone
            // makes.
            if (ringtoneEnabled && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches a context action by group id, using the item id as the playlist position. Groups
     * 1 to 3 take the permission path: the write-settings screen first when needed, then storage
     * permission, then setRingtone. Groups 11 to 19 drive playback and the audio cache. An item id
     * of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);

        switch (menuitem.getGroupId()) {

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, i);
                    } else {
                        handleWriteSettingsPermission(2, i);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, i);
                    } else {
                        handleWriteSettingsPermission(1, i);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, i);
                    } else {
                        handleWriteSettingsPermission(3, i);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if (audioitem2 != null) {

                            String shareText = getListeningText(audioitem2);
                            // Falls back to the station name when the item yields no text.
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            case 16: // Pause
                // Pause and stop act only on the row that is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent10 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent10);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent11 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent11);
                }
                break;

            // Groups 14 and 15 both play the row.
            case 15:
            case 14: // Play
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51280");
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct, because
                        // PendingIntents that differ only in their extras would match each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, an optional title, and a PendingIntent for a LOAD
                        // request on Audio51280_playlist.json.
                        Intent playIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", i);
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51280_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio51280_PlaylistManager.createLoadIntent(this, "Audio51280_playlist.json");
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (null != playPendingIntent) {

                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set starts AudioCacheService with the
                            // same play PendingIntent.
                            if (null != cacheService) {

                                cacheService.download(audioItem.url, false, true, playPendingIntent);

                            } else {

                                Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);

                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio51280");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same bound-or-intent choice as download-and-play, but with AUTOPLAY false and no
            // play intent; only cacheable, non-live items qualify.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        Intent intent3;
                        if (cacheService == null) {
                            intent3 = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("teldedor.classicalradio.extra.FROM_URI", audioitem.url);
                            intent3.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                        } else {
                            intent3 = null;
                            cacheService.queueDownload(audioitem.url);
                        }
                        if (intent3 != null) startService(intent3);
                    }
                }
                break;

            // Needs a bound cache service; there is no intent route for cancelling.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if (audioitem1 != null) {
                        cacheService.cancelDownload(audioitem1.url);
                    }
                }
                break;

            // A bound service deletes the file directly; otherwise a DELETE intent carries the
            // URL.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null) {
                        Intent intent4;
                        if (cacheService == null) {
                            intent4 = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("teldedor.classicalradio.extra.FROM_URI", audioitem3.url);
                        } else {
                            intent4 = null;
                            cacheService.deleteCachedFile(audioitem3.url);
                        }
                        if (intent4 != null) startService(intent4);
                    }
                }
                break;

            // Resets a track's saved progress. If the row is the service's current track, the
            // service also seeks to 0. In either case a bound cache service sets the item's size
            // entry to 0, and the list redraws only when something changed.
            case 18: // Reset position to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean flag = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    if (flag) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemSize(playlist.getItemKey(i), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Options menu actions. Refresh saves the scroll position, then expands the playlist. The
     * repeat items need a loaded playlist, and the two shuffle items leave flag false, so the base
     * class also sees them. Share tries the service's now-playing text when the service is
     * prepared, then the playlist's current item, then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = false;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51280");
                flag = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                flag = true;
                break;
            case R.id.share:
                String listeningText = "";
                // The service's now-playing text is checked before this screen's list, and the
                // no_track string is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem1 = audioService.getCurrentItem();
                    if (audioitem1 != null && audioitem1.isWebLink()) {
                        if (listeningText.length() > 0) listeningText = (new StringBuilder()).append(listeningText).append(" ").toString();
                        listeningText = (new StringBuilder()).append(listeningText).append(audioitem1.url).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioitem2 = playlist.getCurrentItem();
                    listeningText = getListeningText(audioitem2);
                }
                String shareText = listeningText;
                if (listeningText.length() == 0) shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                flag = true;
                break;
        }
        return (flag) || super.onOptionsItemSelected(menuitem);

    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Clearing it here keeps configRetained true only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        configRetained = false;
    }

    /**
     * Shows one dialog section: heading, divider line and text together.
     */
    private static void showSection(View heading, View line, TextView text, String value) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
            text.setText(value);
            text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE collapses all three views, so an empty field leaves no gap.
     */
    private static void hideSection(View heading, View line, TextView text) {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the stored fields into
     * the view, hides empty sections and restores the scroll offset. For dialog 3 it starts the
     * loader for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int i, final Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    showSection(artistHeading, artistLine, artistText, trackInfoArtist);
                } else {
                    hideSection(artistHeading, artistLine, artistText);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    showSection(albumHeading, albumLine, albumText, trackInfoAlbum);
                } else {
                    hideSection(albumHeading, albumLine, albumText);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    showSection(yearHeading, yearLine, yearText, trackInfoYear);
                } else {
                    hideSection(yearHeading, yearLine, yearText);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    showSection(shoutcastHeading, shoutcastLine, shoutcastText, trackInfoShoutcast);
                } else {
                    hideSection(shoutcastHeading, shoutcastLine, shoutcastText);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    showSection(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
                    if (descriptionText != null) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // has its height and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    hideSection(descriptionHeading, descriptionLine, descriptionText);
                }
            }
        } else if (i == 3) {
            // Dialog 3 starts exactly one loader and returns. Live streams use StreamMetadataTask,
            // bundled assets use AssetInfoTask, and everything else uses StreamInfoTask.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream that already returned nothing is not queried again; it goes
                    // straight to a title-only dialog through TrackMetadata.empty().
                    if (isNewHtml(trackItem.url)) {
                        trackInfoItem = trackItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Callback() {
                            @Override
                            public void done(String url, TrackMetadata result) {
                                // Null or empty metadata marks this URL as bad for isNewHtml.
                                if (result == null || result == TrackMetadata.empty()) lastBadHtml = url;
                                showTrackInfo(trackItem, result);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = trackItem;
                // Listener for asset and remote files. It clears the task state, closes dialog 3
                // and fills dialog 2 from the tags, using the item's own title when the tag title
                // is empty, plus the item description. The shoutcast stats stay blank for files.
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void done(String url, TrackMetadata metadata) {
                        String title = metadata.getSongTitle(), artist = metadata.artist, album = metadata.album, year = metadata.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled files are read through an AssetFileDescriptor opened by path. Any other
                // item goes to StreamInfoTask with its URL.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = trackItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder music and url a.mp3
                        // open music/a.mp3, while a null or empty folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets a dialog, with only the title
                        // and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.url});
                return;
            }
            // With no item, dialog 3 is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    /**
     * Before the menu shows, checks the submenu entries that match the current modes. Repeat
     * checks the off entry for OFF or any value other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu = null;
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                menuitem = submenu.findItem(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            } else {
                menuitem = null;
            }
            if (menuitem != null) menuitem.setChecked(true);
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) submenu = menuitem.getSubMenu();
        else submenu = null;
        if (submenu != null) {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            int i = R.id.repeat_mode_off;
            MenuItem menuitem1;
            switch (repeatmode){
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            menuitem1 = submenu.findItem(i);
            if (menuitem1 != null) menuitem1.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request started by handleStoragePermission. An empty grant
     * array, which the system returns when the prompt is interrupted, counts as a denial. Either
     * way the pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // The request codes match handleStoragePermission. pendingPosition carries the
            // track position saved there.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When the screen comes back with an expandable playlist, the ad refreshes and the manager's
     * stored status picks the next step. EXPANDED sends a new expansion, SAVED reloads with a
     * 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and menu state for onCreate to restore. The scroll offset is written only while
     * the info dialog is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved so onCreate can tell the dialog was in use.
        if (trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is pending;
     * BIND_AUTO_CREATE creates the service if needed. Each receiver is registered only while its
     * field is null, and onStop nulls the fields, so every registration pairs with one
     * unregistration. The last refresh uses whatever service reference is held, and
     * onServiceConnected refreshes again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            intentfilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            intentfilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            intentfilter.addAction("teldedor.classicalradio.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters the three receivers and drops cached views.
     * audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {

        super.onStop();
        if (playlistExpandable) {
            boolean flag;
            if (!Audio51280_PlaylistManager.isSavingOrExpanding(this)) flag = false;
            else flag = true;
            if (!flag) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cleared views are looked up again on the next refresh.
        trackTitleView = null;
        seekBar = null;
        // hideRefreshItem also clears progressWhenReady, so the next menu build does not bring the
        // spinner back.
        hideRefreshItem();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrant, int controlColor) {
        // -1 means no toolbar colour, and the controls background is left as it is. controlColor
        // goes to applyThemeColors, where -1 means derive the colour from the theme.
        int noColor = -1;
        if (lightVibrant != noColor) {
            toolbarColor = lightVibrant;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(controlColor);
    }


    /**
     * Empty override; leaving the screen triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Explains why WRITE_SETTINGS is needed. On OK (-1) it opens the system screen for this
     * package with request code 50, which onActivityResult handles. Cancel (-2), any other button
     * or a dismissal drops the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int j) {
                        switch (j) {
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:teldedor.classicalradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. pendingPosition
     * holds the track position.
     */
    private void handleStoragePermission(final int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        // If the permission is not yet granted, the rationale dialog shows when the system
        // suggests it; otherwise the permission is requested directly. Either way the request code
        // is the ringtone kind, so onRequestPermissionsResult can tell which type to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int j) {
                                switch (j) {
                                    case -1:
                                        // pendingRequestCode is read when OK is tapped, so it
                                        // holds the value stored above unless another request has
                                        // replaced it since.
                                        ActivityCompat.requestPermissions(Audio51280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case -2:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialoginterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int type;
            // If the permission is already granted, the kind maps straight to a RingtoneManager
            // type. Kind 3 maps to TYPE_ALARM, whose value is 4, so the kinds are not the
            // RingtoneManager constants themselves.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingPosition, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingPosition, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingPosition, type);
                    break;
            }
            // Cleared here because no later callback follows on this path.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio51280");
        }
    }


    /**
     * After the base class's delayed ad load, the content ad slot is loaded again.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadAd(this,  (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops the service reference before the base teardown;
     * onStop has already released the binding.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED adopt the manager's current playlist
     * with this screen's saved modes, sync it into the service and redraw; LOADED also saves the
     * list and refreshes playback, and EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String simpleAction = intent.getAction();
            if("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(simpleAction)) {
                    // Computed before the playlist is replaced: true when the service has no list
                    // or is on this screen's old one, which means it should move to the new list
                    // below.
                    boolean flag = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist playlist1 = Audio51280_PlaylistManager.getCurrentPlaylist();
                    if(playlist1 != null) {
                        playlist = playlist1;
                        // The saved modes overwrite whatever modes the loaded list holds, so list,
                        // indicators and preferences agree.
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        // syncServicePlaylist runs first and may already hand the list over. The
                        // flag check below then makes sure a service that was on the old list
                        // moves to the new one.
                        syncServicePlaylist(playlist);
                        updateAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        savePlaylist();
                        if(flag) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        refreshPlaybackUi();
                        // A service paused on the adopted list restarts the blinking time label.
                        if(audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if(blinker != null)
                                blinker.start();
                        }
                    }
            } else if("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(simpleAction)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(simpleAction)) {
                boolean flag1 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode1 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode1 = getShuffleMode();
                Playlist playlist3 = Audio51280_PlaylistManager.getCurrentPlaylist();
                if(playlist3 != null) {
                    playlist = playlist3;
                    playlist.repeatMode = repeatMode1;
                    playlist.shuffleMode = shuffleMode1;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(flag1) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(simpleAction)) {
                // nothing to do once the playlist is saved
            } else if("teldedor.classicalradio.Audio51280.PlaylistManager.broadcast.ERROR".equals(simpleAction)) {
                // The status string is a PlaylistStatus name; valueOf throws if it is not one.
                String s = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if(s != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status) {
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String s = intent.getAction();
            if(!"teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "teldedor.classicalradio.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them while the service holds
     * another playlist. STATE_CHANGED sets buttons, blinking, position and title by player state,
     * then redraws the list. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlayerState playerState;
            if (!(isPlayingThisPlaylist()))
                return;
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("teldedor.classicalradio.extra.STATE"));
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the position before any
                    // audio starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // The title is blanked only if it is not the no_track string, so that text
                    // stays.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (seekBar != null) {
                    int i = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                }
            } else {
                if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                    if (s != null && s.length() != 0) {
                        // Empty text becomes no_track. Non-empty text is blanked while the service
                        // is stopped and statusText holds a title other than no_track, which keeps
                        // the blank title the Stopped branch leaves.
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    } else {
                        s = getString(R.string.no_track);
                    }
                    setTrackTitle(s);
                } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes are reported through the state broadcasts
                } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String s1 = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                    if (s1 != null) setTrackTitle(s1);
                }
            }
        }
    }


    /**
     * Reconciles the cache service's entry for each playlist item with the files on disk and with
     * what the service is playing. It runs off the main thread, stops early once cancelled, and
     * returns whether any entry changed. onPostExecute redraws the list only for a true result. It
     * reaches the enclosing screen through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio51280 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean flag1 = false;
            Playlist playlist1 = activity.playlist;
            if (playlist1 == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                // flag2 gates the file existence checks, and flag3 gates requeueing. With checks
                // disabled the existence flag stays false, so a complete entry is marked
                // incomplete and a DOWNLOADED entry drops to NONE.
                boolean flag2 = NetworkState.isCacheCheckEnabled();
                boolean flag3 = NetworkState.isDownloadAllowed();
                AudioItem audioItem;
                if (activity.audioService != null) {
                    // flag4 says the service is on this playlist. The compared item is then the
                    // service's current one; otherwise it is AudioItem.empty().
                    boolean flag4 = playlist1.isSameAs(activity.audioService.getPlaylist());
                    if (flag4) audioItem = activity.audioService.getCurrentItem();
                    else audioItem = AudioItem.empty();
                    int i = playlist1.size();
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem playlistItem3 = playlist1.getItem(j);
                        if (playlistItem3 != null) {
                            String url = playlistItem3.url;
                            boolean flag6 = playlistItem3.isSameItem(audioItem);
                            // Only items with a cache entry get the file and state checks.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem2 = activity.cacheService.getItem(url);
                                // A complete entry whose file is gone, or was not checked, loses
                                // its complete mark.
                                if (cacheItem2.complete) {
                                    boolean flag = false;
                                    if (flag2 && activity.cacheService != null) {
                                        flag = cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem2.fileName)).exists();
                                    }
                                    if (!flag) {
                                        activity.cacheService.setItemComplete(url, false);
                                        flag1 = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes complete when its file exists and
                                    // drops to NONE otherwise; both outcomes count as a change.
                                    boolean flag9 = false;
                                    if (flag2 && activity.cacheService != null) {
                                        flag9 = cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem2.fileName)).exists();
                                    }
                                    if (flag9) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    flag1 = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem2.state;
                                // QUEUED entries are queued again only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (flag3 && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem3.isCacheable() && !playlistItem3.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem3.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row the service is not on
                                    // is reset to STOPPED.
                                    if (!flag4 || !flag6) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        flag1 = true;
                                    }
                                }
                            }
                            // The row the service is on becomes STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped service leaves the row
                            // alone and records no change.
                            if (flag4 && flag6) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                flag1 = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback marks stay as they
                    // are.
                    int k = playlist1.size();
                    for (int j = 0; j < k && !isCancelled(); j++) {
                        AudioItem playlistItem2 = playlist1.getItem(j);
                        if (playlistItem2 != null) {
                            String url = playlistItem2.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem1 = activity.cacheService.getItem(url);
                                if (cacheItem1.complete) {
                                    boolean flag = false;
                                    if (flag2 && activity.cacheService != null) {
                                        flag = cacheItem1.fileName != null && cacheItem1.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem1.fileName)).exists();
                                    }
                                    if (!flag) {
                                        activity.cacheService.setItemComplete(url, false);
                                        flag1 = true;
                                    }
                                } else if (cacheItem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean flag9 = false;
                                    if (flag2 && activity.cacheService != null) {
                                        flag9 = cacheItem1.fileName != null && cacheItem1.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem1.fileName)).exists();
                                    }
                                    if (flag9) activity.cacheService.setItemComplete(url, true);
                                    else activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    flag1 = true;
                                }
                            }
                        }
                    }
                }
                return flag1;
            }
            return flag1;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, a false result or a null recyclerView skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && (boolean1).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
