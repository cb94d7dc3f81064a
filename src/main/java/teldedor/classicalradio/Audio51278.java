/*
 * Drives a screen that lists the tracks of one playlist and controls their playback through a
 * bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is built at once from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio51278_PlaylistManager. That manager hands the result back through a static shared playlist
 * and a local broadcast that PlaylistManagerReceiver handles. Playback state comes back the other
 * way as local broadcasts to AudioServiceReceiver, plus a once-a-second poll while playing.
 * onCreate obtains broadcastManager, which onStart then uses to register the receivers, and onStop
 * unbinds the service and unregisters them again. Per-track context menus add a track info dialog,
 * sharing, cache actions, and setting a track as ringtone, notification or alarm sound once the
 * needed permissions are held.
 */
package teldedor.classicalradio;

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
import android.content.res.Resources;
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. That is why refreshTrackList passes this
 * instance to the adapter three times, and why onClick, onItemClick and onCreateItemContextMenu
 * all live here and share the same playlist and audioService fields.
 */
public class Audio51278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the current theme
     * has the "material" style, and nothing else here touches it.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is read from the live view
     * in onSaveInstanceState, restored in onCreate, and reapplied by onPrepareDialog.
     * onTrackInfoLoaded resets it to 0, so each newly loaded track's info starts at the top.
     */
    int trackInfoScrollY;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held so that onStop can cancel it and drop the reference; onPostExecute checks isCancelled,
     * so a pass cancelled there never redraws the list of a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart and playTrackAt test them to avoid binding twice, and onStop
     * unbinds when either one is set, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the binding connects, and set back to null in onDestroy. Almost every control
     * path checks it before building service intents, because the action names and the service
     * class are read from this instance.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when the cache binding connects. When it is null, the download, delete and queue actions
     * fall back to starting AudioCacheService with an explicit intent, so they still work without
     * a binding.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons, the title and the times. It starts as a
     * white with alpha 0xDF until applyThemeColors derives it from the status bar swatch or the
     * toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint that shuffle and repeat use in their off look. applyThemeColors sets it equal to
     * primaryColor, then replaces it with a muted version of primaryColor when the theme defines a
     * toolbar style, so the on state in primaryColor stands out against it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * These switches are read both when a track's context menu is built and again when an entry is
     * chosen, so a disabled kind neither appears nor acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * When true, the first track plays once the service and playlist both exist and the service is
     * idle. onCreate resets it to false, and it is cleared again after it is used.
     */
    private boolean autoPlayFirst = false;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while playback of this playlist is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Started when the service reports Paused for this playlist, and stopped through stopBlinking,
     * which also leaves the time text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // setCurrentTimeText looks up the time view lazily, so ticks that come before that
            // lookup change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created on the activity's thread, so runnables posted from the metadata task callbacks show
     * and remove the managed dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether the title still needs the service's
     * text, and it is saved as StatusText across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station index used for the share text fallback through StationNames. -1 means none has been
     * chosen yet, and onCreate replaces it with the default index.
     */
    int stationId = -1;
    private CacheSession cacheSession;

    /**
     * The REQUEST_* code and the playlist index of a ringtone, notification or alarm request that
     * waits on a permission dialog or the settings screen. Both go back to -1 once the request is
     * carried out, declined, cancelled or answered.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start only,
     * with -1 meaning none. Whichever of onServiceConnected or refreshTrackList first sees both a
     * playlist and the service uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager. It
     * decides whether the screen loads or saves JSON and reacts to the stored status in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set only for expandable playlists
     * and survives recreation through the instance state bundle.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by showToast, so rapid shuffle or repeat taps change the text of
     * one toast rather than creating a new toast per message.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Whether the info dialog is meant to be on screen. It is cleared by the dialog's OK button or
     * by cancelling it, and it is restored from ShowingTrackInfo after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are the dialog's contents, written by onTrackInfoLoaded, read by
     * onPrepareDialog, and carried through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog and onDestroy can
     * cancel it; onTrackInfoLoaded clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while its track info is being fetched. It is saved under GettingTrackInfo, so
     * onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingItem; // from context menu
    /**
     * URL of the last live stream whose metadata lookup came back null or empty. isNewFailedUrl
     * compares against it, so the same stream is not queried again straight away. It is saved and
     * restored with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * Handles the AudioService binding made in onStart or playTrackAt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService is taken from the binder's reference and is checked for null before
            // each use below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused session of this playlist restarts the blinking time that onStop switched
            // off.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no tracks receives ours without
            // resuming. A service already holding the same playlist has its instance adopted, with
            // the adapter pointed at it, so screen and service share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Autoplay proceeds only when the service is stopped, or paused on a different
                // playlist, so it never interrupts this playlist's own session. Either request is
                // cleared whether or not it played, so it fires at most once.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Icons are redrawn after binding because the effective modes may fall back to the
            // service's when preferences are unavailable.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding; cacheSession is cleared when that binding drops.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name, and this order is kept on each connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio51278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Maps a RingtoneManager type to the word used inside error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Example: title "Air", artist "Orch", no album, year "1731" gives "Air (Orch, 1731)". A
     * streamable item then gets a space and its URL appended. With no title only the URL is used,
     * and a null item yields "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String detailsText = title;
                // Details are joined with ", " in artist, album, year order, and missing ones are
                // skipped. For example, album "Suites" with year "1720" and no artist gives "Title
                // (Suites, 1720)", while no details at all leave just the title.
                if (hasArtist || hasAlbum || hasYear) {
                    detailsText = title + " (";
                    if (hasArtist) {
                        detailsText += artist;
                        if (hasAlbum) {
                            detailsText += ", " + album;
                        }
                        if (hasYear) {
                            detailsText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detailsText += album;
                        if (hasYear) {
                            detailsText += ", " + year;
                        }
                    } else if (hasYear) {
                        detailsText += year;
                    }
                    detailsText += ")";
                }
                result = detailsText;
                if (item.isWebLink()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // The text is wrapped in the listening_to format string. An empty result stays empty, so
        // callers can substitute the station name instead.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs ours. The receivers
     * and control buttons use it to ignore playback started by other screens.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks that the path the cache service gives for this file name exists on disk. A null
     * service or a null or empty name counts as absent, so such records lose their complete mark.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing, returning whether any record changed. owner must be
     * assigned before execute, since every field access goes through it. onPostExecute then
     * redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51278 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both values are read once per pass. The cache check decides whether complete
                // records stay complete, and the download permission decides whether queued
                // downloads are restarted.
                boolean onWifi = NetworkState.isCacheCheckEnabled();
                boolean online = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Items of a different playlist are compared with an empty item, so none of
                    // them counts as the current one.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // Cancellation is polled once per item, so a cancel from onStop stops the
                        // loop between items rather than in the middle of one.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean matches = item.isSameItem(currentItem);
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(url);
                                // check whether complete
                                if (cacheItem.complete) {
                                    // A complete record is downgraded when the cache check is off
                                    // or its file is no longer present, so the list does not show
                                    // a local copy that cannot be played.
                                    if (!onWifi || !owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // check whether queued -- may need to restart download
                                CacheItem.CacheState dlState = cacheItem.state;
                                // Queued items are queued again only when downloading is allowed
                                // and the item is cacheable and not a live stream.
                                if (online && dlState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (dlState == CacheItem.CacheState.PLAYING
                                        || dlState == CacheItem.CacheState.STREAMING) {
                                    // check whether item is actually still active
                                    if (!samePlaylist || !matches) {
                                        // A record still marked playing or streaming is set to
                                        // STOPPED when it is not the service's current item of
                                        // this playlist.
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item, the cache state mirrors the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the record alone and does not count as a
                            // change.
                            if (samePlaylist && matches) {
                                // check PLAYING/PAUSED states
                                boolean started = true;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    started = false;
                                }
                                if (started) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only have access to completion and download state
                    int trackCount = owner.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(url);
                                if (cacheItem.complete) {
                                    if (!onWifi || !owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // no cache service
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task, a pass with no changes or a missing list all leave the adapter
            // untouched.
            if (!isCancelled()
                    && changed
                    && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Derives primaryColor from the status bar swatch, or, when given -1, from a contrast color
     * against the toolbar theme. It then derives accentColor as a muted form of primaryColor and
     * tints each control present in the layout. onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with real colors.
     */
    private void applyThemeColors(int statusBarColor) {
        // With -1 and no toolbar style in the theme, primaryColor keeps its previous value.
        if (statusBarColor != -1) {
            primaryColor = statusBarColor;
        } else {
            int toolbarStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                int toolbarTheme = ThemeUtils.resolveThemeColor(this, toolbarStyleRes);
                primaryColor = ThemeUtils.getContrastColor(toolbarTheme);
            }
        }
        accentColor = primaryColor;
        int toolbarStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            int toolbarTheme = ThemeUtils.resolveThemeColor(this, toolbarStyleRes);
            accentColor = ThemeUtils.getMutedColor(toolbarTheme, primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView previousTrack = (ImageView) findViewById(R.id.prev);
        if (previousTrack != null) {
            previousTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in accentColor. Their update methods switch them to
        // primaryColor when the mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
        if (trackTimeTotal != null) {
            trackTimeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Routes the control bar buttons. Play hands this playlist to the service and starts at its
     * current index. Previous and next go through the service only when it is playing this
     * playlist; otherwise they just move the playlist's own cursor and redraw the list, and with
     * no playlist they show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play points the service at this screen's playlist, replacing whatever other
                    // playlist it held, and starts from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // When playlist is null, index 0 is sent instead of the current index.
                    playNow.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playNow.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                    startService(playNow);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51278");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseNow = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseNow);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopNow = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopNow);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playPrevious);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playNext);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other effective mode counts
                // as on and is switched to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
                }
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's, redraws the icon, persists it as
     * PLAYLIST_MODE in getAppPreferences, and shows a toast only when toastText is given. The
     * options menu passes null, so menu choices show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or its order
            // differs from the one just shuffled. When both fields hold the same instance,
            // hasSameOrder is true and it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode already returns the
                // new value.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it in primaryColor. Sequential or any other
     * mode resets the drawable and tints it in the muted accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            Resources res = getResources();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's own setter and is then copied to the local
     * playlist. It is persisted as REPEAT_MODE and shows a toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS shows the plain drawable, ending in
     * primaryColor. OFF, or any other mode, shows the plain drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            Resources res = getResources();
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Broadcast actions that SetRingtoneReceiver is registered for in onStart: one reports success
     * and the other an error.
     */
    private static final String SET_RINGTONE_RECEIVED = "teldedor.classicalradio.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR = "teldedor.classicalradio.SetRingtoneService.ERROR";

    /**
     * Setting a sound requires shared storage to be mounted; otherwise startSetRingtoneService
     * shows a toast naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * From Android 6.0 (API 23) the permission to change system settings must be granted by the
     * user; on earlier versions this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a device reporting
     * PHONE_TYPE_NONE counts as without it, which hides the ringtone menu entry and refuses
     * ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the sound flow, run once both permissions are settled. It checks storage,
     * playlist, index and item, refuses live streams and, on devices without telephony, phone
     * ringtones. Otherwise it passes the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each refusal shows a long toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast =
                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast =
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast toast =
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast =
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast =
                    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Second step, reached once system settings may be written. The request is stored first. If
     * storage writing is missing, the method either explains and then asks or asks directly, using
     * the REQUEST_* code as request code. If it is already granted, it calls
     * startSetRingtoneService at once and clears the stored request.
     */
    private void requestStoragePermissionThenSet(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio51278.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the stored request, so a later result
                                        // cannot replay it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // REQUEST_* codes 1, 2 and 3 are translated into RingtoneManager types. They are this
            // screen's own request codes, not the RingtoneManager constants.
            switch (ringtoneType) {
                case REQUEST_RINGTONE_SET:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SET:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SET:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not change system settings. After the user agrees, the system's
     * write settings screen for this package opens with request code 50, and onActivityResult
     * continues with the storage step for the stored request.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.classicalradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Cancelling the
     * dialog instead goes to cancelListener, so both callers clear the stored request either way.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only a granted first result continues, using the stored track index. The stored request is
     * cleared afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write settings screen. The stored request continues to the
     * storage step only if the permission is now held and both stored values are set; otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so nothing plays and nothing is logged.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51278");
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service from the start of the track
     * without resuming, and sends the play action with the index. Nothing is sent when the adapter
     * has no item at that index or the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playNow.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
            startService(playNow);
            // Clearing titleView makes refreshPlaybackUi look the view up again and rewrite the
            // title from the service's now-playing text.
            titleView = null;
            // If the binding has dropped, the service is bound again with the play intent;
            // otherwise the controls are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playNow, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (item != null) {
                menu.add(POPULATE_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled
                    && hasTelephony()) {
                menu.add(POPULATE_RINGTONE_MENU, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(POPULATE_NOTIFICATION_MENU, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(POPULATE_ALARM_MENU, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(POPULATE_SHARE_MENU, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * index. An item id of -1 or an unknown group goes to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int audioIndex = item.getItemId();
        if (audioIndex != -1) {
            int menuType = item.getGroupId();
            switch (menuType) {
                case POPULATE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(audioIndex);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            // onPrepareDialog for the progress dialog starts the lookup for
                            // pendingItem.
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_KEY);
                        }
                    }
                    break;
                case POPULATE_RINGTONE_MENU:
                    if (ringtoneMenuEnabled) {
                        // Each sound kind needs the system settings permission first and then
                        // storage; the write settings route comes back through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_RINGTONE_SET, audioIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_SET, audioIndex);
                        }
                    }
                    break;

                case POPULATE_NOTIFICATION_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_NOTIFICATION_SET, audioIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SET, audioIndex);
                        }
                    }
                    break;

                case POPULATE_ALARM_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_ALARM_SET, audioIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM_SET, audioIndex);
                        }
                    }
                    break;

                case POPULATE_SHARE_MENU:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem infoItem = playlist.getItem(audioIndex);
                            if (infoItem != null) {
                                String nowPlaying = buildNowPlayingText(infoItem);
                                // With no title or URL the share text falls back to the station
                                // name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case POPULATE_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            // Only cacheable items that are not live streams are queued. Without a
                            // cache binding, the download intent is sent with AUTOPLAY false.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.url);
                                } else {
                                    Intent cacheIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case POPULATE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Downloads and then plays. A play intent carrying this index, the
                                // playlist id, the manager prefix, the title and a pending load of
                                // the playlist JSON is wrapped in a PendingIntent for the cache
                                // service. The two PendingIntents get separate request codes from
                                // RequestCodes.next, so neither replaces the other.
                                int requestCode = RequestCodes.next();
                                Playlist downloadPlaylist = playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent(
                                        "teldedor.classicalradio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra(
                                        "teldedor.classicalradio.extra.TRACK_INDEX", audioIndex);
                                serviceIntent.putExtra(
                                        "teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                                if (downloadPlaylist != null) {
                                    serviceIntent.putExtra(
                                            "teldedor.classicalradio.extra.PLAYLIST_ID",
                                            downloadPlaylist.id);
                                }
                                serviceIntent.putExtra(
                                        "teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio51278_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra(
                                            "teldedor.classicalradio.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio51278_PlaylistManager.createLoadIntent(
                                        this, "Audio51278_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent pending = PendingIntent.getService(this,
                                        requestCode, serviceIntent, 0);
                                // A null PendingIntent means the play request could not be
                                // prepared, so the download is not started and a toast is shown.
                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false,
                                                true, pending);
                                    } else {
                                        Intent cacheIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT",
                                                pending);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio51278");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                case POPULATE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case POPULATE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case POPULATE_PLAY_CACHED:
                // Both play entries take the same path as tapping the row.
                case POPULATE_PLAY_STREAMED:
                    playTrackAt(audioIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51278");
                    break;
                case POPULATE_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist in the service, and they also reset the start position and resume
                    // flag.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(audioIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseNow = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseNow);
                    }
                    break;
                case POPULATE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(audioIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent stopNow = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopNow);
                    }
                    break;
                case POPULATE_REWIND:
                    // Rewinding the current track seeks it to 0. Any track's cached size record is
                    // reset to 0 through its key when the cache service is bound. The list redraws
                    // only if one of these was done.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(audioIndex);
                        boolean rewound = false;
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(audioIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(audioIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged, and a status bar color of
     * -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keys of the managed dialogs: 2 shows the loaded track info, and 3 is the progress spinner
     * whose preparation starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG_KEY = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_KEY = 3;

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * For the info dialog it fills the inflated view and hides each section with empty text. For
     * the progress dialog it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_KEY: {
                // Only fills the view while the dialog is meant to be showing and onCreateDialog
                // has inflated trackInfoView.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        trackTitle.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artist =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view, and the
                    // three are shown or hidden together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView album =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView year =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView description =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout has measured the
                            // new description, restoring the saved offset.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_KEY: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // For live streams, a URL that has just failed is not queried again; the info
                    // dialog opens straight away with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (!isNewFailedUrl(trackItem.url)) {
                            onTrackInfoLoaded(trackItem, TrackMetadata.empty());
                        } else {
                            pendingItem = trackItem;
                            TrackInfoTask.Callback trackInfoLoadedListener =
                                    new TrackInfoTask.Callback() {
                                        @Override
                                        public void done(String url, TrackMetadata result) {
                                            // A null or empty result records this URL as failed,
                                            // so the next request for it skips the query.
                                            if (result == null || result == TrackMetadata.empty()) lastFailedUrl = url;
                                            onTrackInfoLoaded(trackItem, result);
                                        }
                                    };
                            StreamMetadataTask task =
                                    new StreamMetadataTask(
                                            trackInfoLoadedListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoTask.Callback trackInfoLoadedListener =
                                new TrackInfoTask.Callback() {
                                    @Override
                                    public void done(String url, TrackMetadata result) {
                                        onTrackInfoLoaded(trackItem, result);
                                    }
                                };
                        // Bundled assets are read through a file descriptor, with the playlist
                        // folder put in front when it is set. For example, folder "music" and url
                        // "a.mp3" open "music/a.mp3". Other items are queried as streams.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(trackInfoLoadedListener);
                            trackInfoTask = task;
                            try {
                                String uri = trackItem.url;
                                String afterFolder = playlist != null ? playlist.folder : null;
                                if (afterFolder != null && !"".equals(afterFolder)) {
                                    uri = afterFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(uri);
                                task.execute(
                                        new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_KEY);
                                            onTrackInfoLoaded(trackItem,
                                                    TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task =
                                    new StreamInfoTask(trackInfoLoadedListener);
                            trackInfoTask = task;
                            task.execute(new String[]{
                                    trackItem.url});
                        }
                    }
                } else {
                    // With no pending item, the spinner is removed on the next loop, once
                    // onPrepareDialog has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_KEY);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for any non-null URL other than the last failed one. For example, a null lastFailedUrl
     * makes every non-null URL count as new, while a null URL never does.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the spinner for the info
     * dialog. Available metadata adds the song title under the item title, separated by two line
     * breaks, and for live streams a block with status, listener counts and bitrate. Unavailable
     * metadata leaves only the item title.
     */
    private void onTrackInfoLoaded(final AudioItem trackItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_KEY);
                    boolean available = result != null && result != TrackMetadata.empty();
                    if (available) {
                        String lineEnding = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineEnding + lineEnding + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Non-live items get an empty block, which hides the section. For streams,
                        // a result.status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = !trackItem.type.isLiveStream() ? "" : getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnding +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + lineEnding +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                + lineEnding +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                + lineEnding +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; empty ones hide their
                    // sections. The description comes from the item, and the scroll position
                    // restarts at the top.
                    trackInfoArtist = available ? result.artist : "";
                    trackInfoAlbum = available ? result.album : "";
                    trackInfoYear = available ? result.year : "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_KEY);
                    isNewFailedUrl(trackItem.url);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once. The info dialog keeps its inflated view in trackInfoView,
     * so onPrepareDialog can refill it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_KEY: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears showingTrackInfo, so it is not
                                // reopened after recreation.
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
            }
            case TRACK_INFO_PROGRESS_DIALOG_KEY:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // show recreates it and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_KEY);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Shuffle and repeat modes are kept in a fixed, named preference file. The list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("teldedor.classicalradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Empty or null messages are ignored. Otherwise the one toast is created on first use and its
     * text is replaced each time.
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
     * Asks the playlist manager to load the saved JSON, with staleInMilliseconds as the maximum
     * age. The reply comes back as a broadcast; PLAYLIST_NOT_LOADED makes the receiver start
     * expansion instead. onCreate passes 0 when a track info dialog was up, and one day otherwise.
     */
    private void loadPlaylistIfStale(long staleInMilliseconds) {
        Intent loadIntent =
                new Intent("teldedor.classicalradio.Audio51278.PlaylistManager.action.LOAD", null, this, Audio51278_PlaylistManager.class);
        loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51278_playlist.json");
        loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Autoplay happens
     * only when the service is stopped, or paused on a different playlist. autoPlayTrack is
     * consumed either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51278);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied each time the adapter gets a playlist.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The saved preference wins. Because getSavedShuffleMode falls back to SEQUENTIAL whenever
     * preferences exist, the playlist and service fallbacks apply only when preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * The stored name goes through valueOf, so it must be the name of a ShuffleMode constant, as
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Same order as for shuffle: the preference first, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Scrolls to listIndex written by saveListPosition, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores its player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                visibleItem = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service unless a bind is already pending or connected, then registers the
     * three local receivers. onStop unregisters them and sets them back to null, so the null
     * checks prevent a double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind uses the START action with player type 0; onServiceConnected then
            // reconciles playlists and handles autoplay.
            Intent bindIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_RECEIVED);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Looks the seek bar up again each time. When the service is playing this playlist, it loads
     * duration, position and title and starts the one-second poll while playing. Otherwise it
     * resets the bar, both times to "0:00", the title to no_track and the play button.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view was cleared, its text is unknown or
                    // it still reads no_track, so text set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String nextTime;
                    // A position of -1 means the service has none yet, and it is shown as 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        nextTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        nextTime = "0:00";
                    }
                    setCurrentTimeText(nextTime);
                    int duration = audioService.getDuration();
                    nextTime = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(nextTime);
                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable takes over and reposts itself each
                        // second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean active = false;
        if (isPlaying) {
            // check that service is playing our playlist
            active = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the time visible, so a blink that stops in its hidden phase does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is absent, so the instance state keeps the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Polls the position once a second and reposts itself while the service is playing. It stops
     * when playback pauses or stops, or once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Places a playlist built with the current modes and this screen's path in the manager's
     * static slot. It then asks the manager to expand it from the four track resource arrays and
     * save it as JSON, and shows the spinner. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
     * later hides it.
     */
    private void startPlaylistExpansion() {
        Intent intent =
                new Intent("teldedor.classicalradio.Audio51278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51278_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Audio51278/playlist_18";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio51278_PlaylistManager.setSharedPlaylist(builder
                .build());
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51278_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51278_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51278_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51278_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51278_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the save
     * service starts.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("teldedor.classicalradio.Audio51278.PlaylistManager.action.SAVE", null, this, Audio51278_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51278_playlist.json");
        Audio51278_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item yet, the request is only remembered, and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where it is found.
    private void mergeWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // A service playlist matching our old one is simply replaced by the loaded one.
                // Otherwise only a service playlist that isSameAs the loaded one is merged, and an
                // unrelated one makes the method return without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item; otherwise the item is searched by equality, then by URL. For
                    // example, index 3 holding a different item leads to indexOf, then indexOfUrl,
                    // and a result of -1 leaves the loaded cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state, so the list shows the
                // right playing or paused marker.
                loaded.playerState = audioService.getPlayerState();
            }
            // A service with no playlist receives the loaded one as well.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Only expandable playlists react here. An EXPANDED status starts a fresh expansion, and a
     * SAVED status reloads the JSON if it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51278_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(oneDayMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written on every pause, so restoreListPosition finds it after
        // recreation.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
     * unbinds, and unregisters the three receivers. It also drops the cached title and seek bar
     * views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio51278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only bindRequested is set also covers a bind that has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still in flight and drops the service reference before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each key written here is read back by onCreate. The scroll offset is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Keeps share as an always-visible action with its own icon, or removes it. The refresh entry
     * is kept only when needRefreshAction is set, and a spinner requested earlier is shown once
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    /**
     * Shuffle choices apply and then still reach the superclass. Repeat choices return true only
     * with a playlist and otherwise fall through unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on:{
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            // The share text prefers the service's now-playing text with a web link's URL added,
            // then the playlist's current item, and finally the station name.
            case R.id.share:
                Intent shareIntent = null;
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                return true;
            // Saves the list position before expanding, so the list reopens at the same row once
            // the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51278");
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, so the menu
     * reflects preferences changed through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleRes = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleRes);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatRes = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatRes = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatRes);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.hasStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control bar, wires the buttons and restores dialog and title state, and on a
     * fresh launch only reads the autoplay extra. If the manager is busy it then waits for its
     * broadcast, an expandable playlist loads the saved JSON, and a fixed playlist is built from
     * the resource arrays straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51278_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(0xffffffff);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // broadcastManager is obtained above, before onStart needs it to register the receivers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean alreadyShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            // A restored info or progress dialog makes the load below use a maximum age of 0.
            alreadyShowingTrackInfo = showingTrackInfo || gettingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The autoplay extra is read only on a fresh launch, so recreating the screen does
                // not play the track again.
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist. A
        // fresh start only records whether the playlist is expandable, and the spinner shows
        // during expansion.
        if (Audio51278_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51278_track_types, R.array.Audio51278_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51278_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51278_track_types, R.array.Audio51278_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long staleInMilliseconds = alreadyShowingTrackInfo ? 0 : oneDayMilliseconds;
                loadPlaylistIfStale(staleInMilliseconds);
            } else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Audio51278/playlist_18";
                Playlist.PlaylistExpander trackBuilder =
                        builder.fromResources(this, R.array.Audio51278_track_files, R.array.Audio51278_track_titles, R.array.Audio51278_track_descriptions, R.array.Audio51278_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder
                        .build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds, the maximum age of a saved playlist
     * before it is reloaded.
     */
    final static long oneDayMilliseconds = 24 * 60 * 60 * 1000;
    /**
     * Context menu group ids read in onContextItemSelected. Values 1 to 3 repeat those of the
     * REQUEST codes below, but the two sets are used in different places.
     */
    private static final int POPULATE_TRACK_INFO = 6;
    private static final int POPULATE_RINGTONE_MENU = 1;
    private static final int POPULATE_NOTIFICATION_MENU = 2;
    private static final int POPULATE_ALARM_MENU = 3;
    private static final int POPULATE_SHARE_MENU = 4;
    private static final int POPULATE_DOWNLOAD = 11;
    private static final int POPULATE_QUEUE_DOWNLOAD = 12;
    private static final int POPULATE_CANCEL = 13;
    private static final int POPULATE_PLAY_CACHED = 14;
    private static final int POPULATE_PLAY_STREAMED = 15;
    private static final int POPULATE_PAUSE = 16;
    private static final int POPULATE_STOP = 17;
    private static final int POPULATE_REWIND = 18;
    private static final int POPULATE_DELETE = 19;
    /**
     * Used both as permission request codes and as the stored pendingPermissionType, and mapped
     * back to sound types in onRequestPermissionsResult and requestStoragePermissionThenSet.
     */
    private static final int REQUEST_RINGTONE_SET = 1;
    private static final int REQUEST_NOTIFICATION_SET = 2;
    private static final int REQUEST_ALARM_SET = 3;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SET_RINGTONE_RECEIVED.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
     * controls for the new state and redraws the list, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the service's message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                // ignore
                return;
            }
            String message = null;
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time; Playing reloads
                    // everything through refreshPlaybackUi.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    message = nowPlaying;
                    // While the service is stopped, new text blanks the title instead, unless the
                    // title reads no_track; missing text shows no_track.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if (!"teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)
                    && "teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                // use error message from service
                message = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * LOADED and EXPANDED adopt the manager's shared playlist, apply the effective modes, merge it
     * into the service and redraw the list. LOADED also saves it, refreshes playback and restarts
     * blinking, while EXPANDED hides the spinner. NOT_LOADED falls back to expansion, and an ERROR
     * with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Computed against the old playlist before it is replaced, and true when the
                    // service holds none, so the new playlist is then handed to the service as
                    // well.
                    isCurrentPlaylist =
                            audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                } else {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                Playlist sharedPlaylist = Audio51278_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A freshly loaded playlist is saved again with the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist =
                            audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                } else {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                Playlist sharedPlaylist = Audio51278_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the shared playlist is missing, so it does not
                // keep spinning.
                hideRefreshAction();
            } else if ("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("teldedor.classicalradio.Audio51278.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode =
                        intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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
}
