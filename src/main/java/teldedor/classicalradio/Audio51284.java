/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService. An
 * AudioCacheService is used directly when its connection has delivered it, and is otherwise
 * reached with intents. onStart binds the player and registers local broadcast receivers. When the
 * player connects, this playlist is matched with the service's playlist and a pending auto-play
 * may start. The receivers then keep the seek bar, title, play/pause buttons and list rows in step
 * with the player. Expandable playlists are loaded, expanded and saved by
 * Audio51284_PlaylistManager, whose broadcasts swap in the result; shuffle and repeat modes are
 * kept in shared preferences, and onStop undoes what onStart set up.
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
import android.content.res.AssetManager;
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
import android.text.format.DateUtils;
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
 * Implements the adapter's click and context-menu listener interfaces, so PlaylistAdapter sends
 * row taps and long-press menus back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio51284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context-menu group ids. Each menu entry also carries the list position as its item id, so
   * onContextItemSelected picks the action from the group and the row from the item id.
   */
  private static final int GROUP_SET_AS_RINGTONE = 1;
  private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int GROUP_SET_AS_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_PLAY_TRACK = 11;
  private static final int GROUP_QUEUE_TRACK = 12;
  private static final int GROUP_CANCEL_CACHE = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_REPLAY = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_REMOVE_TRACK = 18;
  private static final int GROUP_REMOVE_CACHE = 19;

  /**
   * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
   * fills it in.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These request codes also select the sound type: setRingtoneWithPermission and
   * onRequestPermissionsResult map codes 1, 2 and 3 to ringtone, notification and alarm. Code 50
   * marks the return from the system write-settings screen in onActivityResult.
   */
  private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_ALARM = 3;
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  private static boolean sFirstRun = true;
  private boolean playlistExpandable;
  /**
   * When true and the player is idle, the first track is started once the service connects or the
   * list is refreshed; onCreate resets it to false.
   */
  private boolean playFirstPending;
  private boolean retainingInstance;
  /**
   * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
   * the share actions use its name as fallback text.
   */
  int stationId = -1;
  private String statusText;
  /**
   * Both fields hold a ringtone request while permission dialogs or the settings screen are open;
   * -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSession cacheSession;
  private PlaylistCacheTask cacheTask;
  private Toast toast = null;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Placeholder colours until applyThemeColors runs at the end of onCreate and again when the
   * toolbar swatch arrives.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  private int swatchColor;
  /**
   * bindRequested stops onStart and playTrack from binding twice before onServiceConnected fires;
   * onStop unbinds when either bindRequested or serviceBound is set, then clears both.
   */
  private boolean bindRequested = false, serviceBound = false, cacheBound;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder only holds a reference, so audioService can come back null here; the later
      // steps check for null before use.
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;
      updatePlayerUi();
      // Restarts the blinking time display when the service is paused on this same playlist, since
      // onStop stopped the blinker when the activity left the screen.
      if ((audioService != null) && (isPlaylistInService()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Matches the two playlists. An empty service gets this playlist. When both describe the
      // same playlist, the service's object is adopted so the current index and player state shown
      // here are the service's, and the adapter is pointed at it.
      if ((playlist != null) && (audioService != null)) {
        Playlist asPlaylist = audioService.getPlaylist();
        if ((asPlaylist == null) || (asPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        } else if (playlist.isSameAs(asPlaylist)) {
          playlist = asPlaylist;
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (plistAdapter != null) {
            plistAdapter.setPlaylist(asPlaylist);
          }
        }
        // Idle means stopped, or paused on some other playlist; only then does auto-play start, so
        // a track already playing from this list is not restarted.
        boolean idle = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit AutoPlayTrack index from the launch intent comes first, and the first-track
        // request comes second. Both are cleared after one try, so a later reconnect does not
        // start playback again.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          if (idle) {
            playTrack(0);
          }
          playFirstPending = false;
        }
      }
      // Refreshed here because getShuffleMode and getRepeatMode can fall back to the service's
      // values once it is bound.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Sets the cacheBound flag and picks the shared cache file "audio_cache.dat" before merging
      // this activity's own cache file into it, so the merge has a target.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio51284_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The cache session is forgotten once the cache service goes away.
      cacheSession = null;
    }
  };
  volatile String lastBadHtml;
  // Toggles the current time text while playback is paused.
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  private boolean titleBlinkVisible = false;
  /**
   * Polls the service once a second to move the seek bar and time text. It posts itself again only
   * while the service is playing, so the loop ends after a pause or stop until updatePlayerUi
   * starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          // The service reports -1 when it has no position; the text then reads 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            String text = TimeFormatter.format(currentPosition);
            setCurrentTimeText(text);
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Created with the activity, so posts from background task callbacks run on the thread that
   * created the activity.
   */
  private final Handler handler = new Handler();
  int trackInfoScrollY;
  private int displayRotation = -1;
  private LocalBroadcastManager localBroadcastManager;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1 means
   * no auto-play.
   */
  private int autoPlayTrack = -1;
  private View trackInfoView;
  boolean showingTrackInfo;
  AudioItem gettingInfoItem;
  /**
   * Contents of the track-info dialog. fillTrackInfo sets them, onPrepareDialog shows them, and
   * they are saved in instance state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  TrackInfoTask infoTask;

  /**
   * Builds the share text for one item: its title, followed by any album, artist and year in
   * parentheses joined by ", ". For example, title "Nocturne", album "Op. 9", no artist, year
   * "1832" gives "Nocturne (Op. 9, 1832)". Web links add " " plus their URL. An item with no title
   * uses its URL alone.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String itemTitle = item.title;
      if ((itemTitle != null) && (itemTitle.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumOk = ((album != null) && (album.length() > 0));
        boolean artistOk = ((artist != null) && (artist.length() > 0));
        boolean yearOk = ((year != null) && (year.length() > 0));
        if (albumOk || artistOk || yearOk) {
          itemTitle += " (";
          if (albumOk) {
            itemTitle += album;
            if (artistOk) {
              itemTitle += ", " + artist;
            }
            if (yearOk) {
              itemTitle += ", " + year;
            }
          } else if (artistOk) {
            itemTitle += artist;
            if (yearOk) {
              itemTitle += ", " + year;
            }
          } else if (yearOk) {
            itemTitle += year;
          }
          itemTitle += ")";
        }
        text = itemTitle;
        if (item.isWebLink()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      } else {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        }
      }
    }
    // Returns an empty string instead of the template with an empty argument, so callers can test
    // the length and fall back to the station name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, this playlist, the indicator icon
   * and the REPEAT_MODE preference. The toast appears only for a non-empty message, and the
   * options menu passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences appPrefs = getAppPrefs();
    if (appPrefs != null) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Reuses a single Toast, so quick repeated taps replace its text instead of queueing separate
   * toasts.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean controlsEnabled) {
    // The pause button is shown only when the caller says playback is active and the service holds
    // this playlist; in every other case the play button is shown.
    boolean playing = (controlsEnabled && isPlaylistInService() ? true : false);
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Opaque white acts as a request to derive the colour: primaryColor becomes the contrast colour
   * of the toolbar theme, and it keeps its earlier value if that theme attribute is missing. The
   * shuffle and repeat indicators get a muted blend of the toolbar colour and primaryColor, while
   * the transport buttons and time texts use primaryColor.
   */
  private void applyThemeColors(int color) {
    if (color == 0xFFFFFFFF) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, resId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    accentColor = primaryColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, resId), primaryColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Needs currentTimeView, which setCurrentTimeText finds lazily, so the view is left as it is if
   * no time text has been set yet.
   */
  private void stopBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is stored even when the view cannot be found, because updatePlayerUi and the
    // receivers compare it with the no_track string and it is saved in instance state.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Clears infoTask and gettingInfoItem first, so the progress dialog's cancel listener does
   * nothing once results have arrived. The dialog swap is posted through the handler and runs on
   * the handler's thread. The scroll position is reset to the top for new content.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    gettingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.url);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    // Compared by reference with TrackMetadata.empty(), so only metadata that was actually fetched
    // builds the stream status block.
    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      // When a song title is reported, it goes below the item title after a blank line.
      trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    // The listener and bitrate block is kept only for live streams; artist, album and year are
    // empty strings when metadata is null.
    trackInfoShoutcast = item.type.isLiveStream() ? shoutcastText : "";
    trackInfoArtist = metadata != null ? metadata.artist : "";
    trackInfoAlbum = metadata != null ? metadata.album : "";
    trackInfoYear = metadata != null ? metadata.year : "";
    trackInfoDescription = item.description;
  }

  private boolean isCachedFilePresent(String fileName) {
    // False when the cache service is not bound or the file name is null or empty.
    return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists()));
  }

  // Hands the playlist to the service, keeping the service's current track where the playlists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row position that is no longer valid, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio51284");
  }

  /**
   * Makes the tapped row current, gives the playlist to the service and sends a play intent with
   * the track index. startService keeps the player running after the activity unbinds. Clearing
   * trackTitleView makes updatePlayerUi take the service's now-playing text. Reads the adapter, so
   * recyclerView must already exist.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = (plistAdapter != null ? plistAdapter.getItem(position) : null);
    if ((selectedItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio51284.this, audioService.getClass());
      playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", position);
      startService(playIntent);
      trackTitleView = null;
      // When not yet bound, the bind is requested here and onServiceConnected refreshes the UI
      // once it arrives.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The row position is used as the item id of every entry, so onContextItemSelected can find
    // the track again.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is left out on devices that report no phone type.
      if ((ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 carries no row, so it goes to the superclass unhandled.
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();

      switch (groupId) {
        case GROUP_REMOVE_CACHE:
          int positionId = item.getItemId();
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(positionId);
            if (selectedItem != null) {
              // Without a connected cache service, the delete is sent as an intent that starts the
              // service; with one, it is called directly.
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", selectedItem.url);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCachedFile(selectedItem.url);
              }
            }
          }
          break;
        case GROUP_CANCEL_CACHE:
          int positionId2 = item.getItemId();
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem selectedItem = playlist.getItem(positionId2);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.url);
            }
          }
          break;
        case GROUP_QUEUE_TRACK:
          int positionId3 = item.getItemId();
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(positionId3);
            // Only cacheable items that are not live streams can be downloaded; live streams are
            // skipped without a message.
            if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream())) {
              if (audioCacheService == null) {
                Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", selectedItem.url);
                downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.queueDownload(selectedItem.url);
              }
            }
          }
          break;
        // Download-then-play: builds a play intent for AudioService with the row index, playlist
        // id, manager action prefix, optional title and a pending playlist-load intent. It wraps
        // that in a PendingIntent and hands it to the cache service together with the download.
        case GROUP_PLAY_TRACK:
          int positionId4 = item.getItemId();
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(positionId4);
            if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream())) {
              String action = "teldedor.classicalradio.audio.action.PLAY";
              // Two separate codes from RequestCodes.next() keep the play and load PendingIntents
              // distinct, because PendingIntents that differ only in extras are treated as the
              // same one.
              int nextRequestCode = RequestCodes.next();

              Playlist expanderPlaylist = playlist;
              String specifiedTitle = selectedItem.title;

              Intent serviceIntent = new Intent(action, null, this, AudioService.class);
              serviceIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", positionId4);
              serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
              if (expanderPlaylist != null) {
                serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", expanderPlaylist.id);
              }
              String actionPrefix = Audio51284_PlaylistManager.getActionPrefix();
              serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
              if ((specifiedTitle != null) && (!specifiedTitle.isEmpty())) {
                serviceIntent.putExtra("teldedor.classicalradio.extra.TITLE", specifiedTitle);
              }
              Intent loadIntent = Audio51284_PlaylistManager.createLoadIntent(this, "Audio51284_playlist.json");
              serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playIntent = PendingIntent.getService(this, nextRequestCode, serviceIntent, 0);
              if (playIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(selectedItem.url, false, true, playIntent);
                } else {
                  Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", selectedItem.url);
                  downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", playIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51284");
              } else {
                // Shown when PendingIntent.getService returns null.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case GROUP_PLAY:
        case GROUP_REPLAY:
          playTrack(item.getItemId());
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio51284");
          break;
        case GROUP_REMOVE_TRACK:
          int positionId5 = item.getItemId();
          // Does nothing unless the player is bound. When the row is the service's current track,
          // the player is also rewound to 0; the list is redrawn only if a cache entry was reset.
          if ((audioService != null) && (playlist != null)) {
            boolean cacheRemoved = false;
            // This resets the cached size to 0. It also rewinds to 0 when the service is playing
            // this playlist and the index is its current track.
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(positionId5))) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemKey(positionId5), 0);
              }
              cacheRemoved = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemKey(positionId5), 0);
              cacheRemoved = true;
            }
            if (cacheRemoved) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case GROUP_SHARE:
          // Shares one row. Empty text from buildNowPlayingText falls back to the station name,
          // and the missing-item and missing-playlist cases show an error toast instead.
          if (shareMenuEnabled) {
            int shareId = item.getItemId();
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(shareId);
              if (currentItem != null) {
                String shareText = buildNowPlayingText(currentItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StationNames.getName(Audio51284.this, stationId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
        case GROUP_PAUSE:
          int positionId6 = item.getItemId();
          if ((audioService != null) && (playlist != null)) {
            boolean playing = false;
            // Pause and stop act only when the chosen row is the service's current track on this
            // same playlist; for other rows the entry does nothing.
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(positionId6))) {
              playing = true;
            }
            if (playing) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case GROUP_STOP:
          int positionId7 = item.getItemId();
          if ((audioService != null) && (playlist != null)) {
            boolean playing = false;
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(positionId7))) {
              playing = true;
            }
            if (playing) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        case GROUP_TRACK_INFO:
          int positionId8 = item.getItemId();
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(positionId8);
            if (selectedItem != null) {
              // Storing the item before showDialog matters, because onPrepareDialog reads
              // gettingInfoItem to start the metadata fetch.
              gettingInfoItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Each sound type first needs the system write-settings permission on newer platforms; the
        // request code passed along also records which sound type was chosen.
        case GROUP_SET_AS_RINGTONE:
          if (ringtoneMenuEnabled) {
            int positionId9 = item.getItemId();
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, positionId9);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, positionId9);
            }
          }
          break;
        case GROUP_SET_AS_NOTIFICATION_SOUND:
          if (notificationMenuEnabled) {
            int positionId10 = item.getItemId();
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, positionId10);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, positionId10);
            }
          }
          break;
        case GROUP_SET_AS_ALARM_SOUND:
          if (alarmMenuEnabled) {
            int positionId11 = item.getItemId();
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM, positionId11);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, positionId11);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True only when both exist and the service's playlist describes the same playlist as this one;
   * most UI updates depend on this test.
   */
  private boolean isPlaylistInService() {
    return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      // Sequential shows the plain shuffle icon in the accent colour. Shuffle keeps the current
      // icon in the primary colour. Any other mode falls back to the plain icon in the accent
      // colour.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      // Repeat ends in these states: OFF shows the repeat icon in the accent colour, ONE_TRACK
      // shows the repeat-one icon in the primary colour, and ALL_TRACKS shows the repeat icon in
      // the primary colour.
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void onToolbarSwatchReady(int baseColor, int swatch) {
    // An opaque white base colour keeps the controls bar's existing background. The swatch still
    // goes to applyThemeColors, where white means the colour is derived from the toolbar theme.
    if (baseColor != 0xFFFFFFFF) {
      swatchColor = baseColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColors(swatch);
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play resumes at the playlist's current index, or 0 when there is no playlist. PLAYER_TYPE 0
    // is the same value the bind in onStart uses.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio51284.this, audioService.getClass());
        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51284");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio51284.this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio51284.this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // Previous and next go to the service only when it holds this playlist; otherwise just the
      // local cursor moves and the list is redrawn, without starting playback.
      if (isPlaylistInService()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio51284.this, audioService.getClass());
        startService(prevIntent);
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
      if (isPlaylistInService()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio51284.this, audioService.getClass());
        startService(nextIntent);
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
      // Toggles between sequential and shuffle.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio51284_activity_title);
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio51284_activity_title);

    // The control bar comes from a ViewStub, so it is inflated before the buttons below are looked
    // up. NO_ID lets the inflated view keep the id from its own layout.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View view = musicControls.inflate();
      if (view == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(Audio51284.this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Audio51284.this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(Audio51284.this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(Audio51284.this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(Audio51284.this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(Audio51284.this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(Audio51284.this);
    recyclerView.setLayoutManager(layoutManager);

    // Keeps a station index set earlier and otherwise uses the default.
    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(Audio51284.this);
    }
    boolean shouldShowTrackInfo = false;
    // Restores the dialog and title state. An unfinished track-info fetch counts as a dialog to
    // show again, and that makes a playlist reload below use a maximum age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      shouldShowTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingInfoItem != null) {
        shouldShowTrackInfo = true;
      }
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
      // Auto-play is read only on a fresh launch, so a rotation does not start the track again.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;
    // If the manager is idle, an expandable playlist is loaded from its saved file (one day
    // maximum age, DateUtils.DAY_IN_MILLIS = 86,400,000 ms). A fixed playlist is built at once
    // from the resource arrays. If the manager is still busy, the spinner is shown and its
    // broadcast will deliver the playlist.
    if (!Audio51284_PlaylistManager.isLoadingOrExpanding(Audio51284.this)) {
      playlistExpandable = Playlist.isExpandable(Audio51284.this, R.array.Audio51284_track_types, R.array.Audio51284_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
        if ((showingTrackInfo) || (shouldShowTrackInfo)) {
          maxAgeMillisecs = 0;
        }
        loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio51284.this);
        expander.path = "Audio51284/playlist_11";
        expander = expander.fromResources(this, R.array.Audio51284_track_files, R.array.Audio51284_track_titles, R.array.Audio51284_track_descriptions, R.array.Audio51284_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(Audio51284.this, R.array.Audio51284_track_types, R.array.Audio51284_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio51284_PlaylistManager.isExpanding(Audio51284.this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // White asks applyThemeColors to derive the colours from the toolbar theme.
    applyThemeColors(0xFFFFFFFF);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(Audio51284.this);
    // Binds with the START action; the connection callback then matches the playlists and handles
    // auto-play.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent bindIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and nulls the field, so every start pairs with one stop.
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlayerUi();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.hasStyle(this, "material");
  }

  /**
   * The playlist goes through the manager's static setLastPlaylist, because the intent carries
   * only the file name; the static must be set before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("teldedor.classicalradio.Audio51284.PlaylistManager.action.SAVE", null, this, Audio51284_PlaylistManager.class);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51284_playlist.json");
    Audio51284_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one
   * makes the receiver expand the playlist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("teldedor.classicalradio.Audio51284.PlaylistManager.action.LOAD", null, this, Audio51284_PlaylistManager.class);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51284_playlist.json");
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

    startService(intent);
  }

  /**
   * Seeds the manager with an empty playlist that carries the path, load mode, shuffle and repeat
   * modes and owner class. The resource array ids are passed for the service to fill in. The
   * application context is used, and SAVE_AFTER_EXPANDING asks for a save, so the EXPANDED handler
   * does not save again.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("teldedor.classicalradio.Audio51284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51284_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio51284.this);
    expander.path = "Audio51284/playlist_11";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio51284_PlaylistManager.setLastPlaylist(expander.build());
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51284_track_files);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51284_track_titles);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51284_track_descriptions);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51284_track_types);
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51284_playlist.json");
    intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * scroll position. Auto-play then follows the same idle rule as onServiceConnected. When neither
   * auto-play nor play-first is pending it returns early; both requests are dropped after one try.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = null;
      adapter = new PlaylistAdapter(Audio51284.this, Audio51284.this, Audio51284.this, playlist, R.layout.audio_list_row_audio51284);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (plistAdapter != null) {
        plistAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceMatches))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstPending) {
        boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceMatches))) {
          playTrack(0);
        }
      } else {
        return;
      }
      playFirstPending = false;
    }
  }

  private SharedPreferences getAppPrefs() {
    return getSharedPreferences("teldedor.classicalradio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference wins. loadRepeatModePref returns OFF when nothing is stored, so the
   * playlist and service fallbacks are reached only when getAppPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

  private Playlist.ShuffleMode loadShuffleModePref() {
    SharedPreferences appPrefs = getAppPrefs();
    if (appPrefs != null) {
      // Enum valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
      // constant.
      return Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  private Playlist.RepeatMode loadRepeatModePref() {
    SharedPreferences appPrefs = getAppPrefs();
    if (appPrefs != null) {
      return Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  private void restoreListPosition() {
    // Uses the activity's private preferences; saveListPosition writes the index.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible (-1). The current
      // track index and player state are also written here for the playlist.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is removed when disabled and otherwise pinned to the action bar with the share icon.
    if (!shareActionEnabled) {
      menu.removeItem(R.id.share);
    } else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    // startProgressWhenReady means an animation was asked for before the menu existed; it is started now
    // that the item is known.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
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
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(Audio51284.this, adLayout);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
    // SAVED status reloads the file with a one-day maximum age.
    boolean playlistWasExpandable = playlistExpandable;
    if (playlistWasExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio51284_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillisecs);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Keeps the fetch target so onCreate can tell a fetch was in progress. The scroll offset is
    // read from the live dialog view only while the dialog is showing.
    if (gettingInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        Context context = this;
        LayoutInflater inflater = LayoutInflater.from(context);
        // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(context).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        context = this;
        ProgressDialog progressDialog = new ProgressDialog(context);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and forgets its item. The check on
        // infoTask makes a cancel after results arrived do nothing, because showTrackInfo has
        // already cleared it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              gettingInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog on every showDialog. Each section (artist, album, year, stream status,
    // description) is hidden together with its heading and rule line when its text is null or
    // empty.
    if (id == DIALOG_TRACK_INFO) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistLabel != null) {
            artistLabel.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistLabel != null) {
            artistLabel.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumLabel != null) {
            albumLabel.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumLabel != null) {
            albumLabel.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearLabel != null) {
            yearLabel.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearLabel != null) {
            yearLabel.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastLabel != null) {
            shoutcastLabel.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastLabel != null) {
            shoutcastLabel.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a post, after the new text has been laid out
            // and can actually scroll.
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
        } else {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // For the progress dialog this starts the fetch. Live streams use StreamMetadataTask only
      // when hasNewHtml allows it, and otherwise show the dialog at once with empty metadata.
      // Assets are read from a file descriptor, and every other item uses StreamInfoTask.
      final AudioItem item = gettingInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.url)) {
            gettingInfoItem = item;
            Audio51284$16 callback = new Audio51284$16(this, item);
            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.url});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          gettingInfoItem = item;
          Audio51284$17 callback = new Audio51284$17(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;
            AssetManager mgr = this.getAssets();
            AssetFileDescriptor afd = null;
            try {
              String partialPath = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // An asset path is the playlist folder plus "/" plus the item URL; with no folder
              // the URL is used alone, as it is when no playlist is loaded yet.
              String path = (((folder != null) && (!"".equals(folder))) ? folder + "/" + partialPath : partialPath);
              afd = mgr.openFd(path);
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              gettingInfoItem = null;
              if (handler != null) {
                handler.post(new Audio51284$18(this, item));
              }
              return;
            }
            assetTask.execute(new AssetFileDescriptor[]{afd});
          } else {
            StreamInfoTask metadataTask = new StreamInfoTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{item.url});
          }
        }
      } else {
        // With no item to fetch, Audio51284$19 is posted.
        if (handler != null) {
          handler.post(new Audio51284$19(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the sub-item that matches the current mode: off for sequential and on for anything
    // else, and for repeat the off, single or all entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem subItem = shuffleSubmenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subItem = repeatSubmenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle entries, repeat entries with no playlist, and unknown ids leave handled false, so
    // the superclass also gets the item.
    String plistName = null;
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, plistName);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, plistName);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, plistName);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, plistName);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, plistName);
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The list position is saved first, because the expanded playlist replaces the adapter's
        // contents.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio51284");
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio51284.this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.share:
        String shareText = "";
        // Uses the service's now-playing text while it is prepared, unless that text is the
        // no_track placeholder, and adds the URL for web links. Without a prepared player the
        // playlist's current item is used, and empty text falls back to the station name.
        if ((audioService != null) && (audioService.isPrepared())) {
          String itemTitle = audioService.getNowPlayingText();
          if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, itemTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isWebLink())) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.url;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareText = buildNowPlayingText(currentItem);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(Audio51284.this, stationId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      default:
        handled = false;
    }
    return ((handled) || (super.onOptionsItemSelected(item)));
  }

  private void updatePlayerUi() {
    // Looks up the seek bar again on each call, because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Controls are live only when the service holds this playlist. The bar's maximum is the
      // track duration, and the title is taken from the service only when none is shown yet or it
      // is the no_track placeholder.
      if ((audioService != null) && (isPlaylistInService())) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int current = audioService.getPosition();
          String text = null;
          if (current != -1) {
            seekBar.setProgress(current);
            text = TimeFormatter.format(current);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int max = audioService.getDuration();
          if (max != -1) {
            text = TimeFormatter.format(max);
          } else {
            text = "0:00";
          }
          setTotalTimeText(text);
          // Restarts the one-second progress loop, which ends by itself once playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only on this playlist; programmatic setProgress calls from
            // the poll loop pass fromUser false and are ignored.
            if ((fromUser) && (audioService != null)) {
              if (isPlaylistInService()) {
                audioService.seekTo(progress);
              }
              String text = TimeFormatter.format(progress);
              setCurrentTimeText(text);
            }
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
      } else {
        // Without this playlist in the service, the controls reset to 0:00 with the no_track
        // title, the blinker stops and the rows redraw.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private boolean hasNewHtml(String baseUri) {
    // False for a null URI or one equal to lastBadHtml; for a live stream false means the metadata
    // fetch is skipped.
    return ((baseUri != null) && (!baseUri.equals(lastBadHtml)));
  }

  // Starts the refresh action's animation, or remembers to start it once the menu exists.
  private void startRefreshAnimation() {
    // If the menu is not built yet, the request is remembered in startProgressWhenReady and
    // onCreateOptionsMenu starts the spinner later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // Also drops a request still waiting for the menu, so a finished expansion does not start a
    // spinner afterwards.
    startProgressWhenReady = false;
  }

  @Override
  public void onDestroy() {
    // Cancels any metadata fetch still running and drops the service reference before the activity
    // goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    gettingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if ((playlistExpandable) && (!Audio51284_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding here matches the bind in onStart; clearing both flags lets the next onStart bind
    // again.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // View caches are cleared so updatePlayerUi and setTrackTitle look the views up again after
    // restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    // The blinker restarts from onServiceConnected after the next bind if still paused.
    stopBlink();
  }

  @Override
  public void onPause() {
    super.onPause();
    // List position is saved on every pause, so refreshList can restore it after recreation or
    // return.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set only while the platform retains state across a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system write-settings screen: if access is now granted, the remembered
    // ringtone request runs; otherwise it is dropped.
    if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (pendingRingtoneIndex != -1)) {
          setRingtoneWithPermission(permissionRequestCode, pendingRingtoneIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings() {
    boolean hasPermission = true;
    // Before API 23 (M), no runtime write-settings check exists, so it counts as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = Settings.System.canWrite(Audio51284.this);
    }
    return hasPermission;
  }

  /**
   * Stores the request, then asks the user before opening the system screen. Declining or
   * cancelling resets both pending fields to -1, and accepting waits for onActivityResult.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int listIndex) {
    permissionRequestCode = requestCode;
    pendingRingtoneIndex = listIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page for this application only.
            grantIntent.setData(Uri.parse("package:teldedor.classicalradio"));
            startActivityForResult(grantIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
    // One listener receives both buttons and tells them apart by the which argument.
    alert.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Telephony counts as present unless the manager exists and reports PHONE_TYPE_NONE.
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      hasTelephony = false;
    }
    return hasTelephony;
  }

  /**
   * Checks storage, playlist, item, live stream and telephony in that order, each with its own
   * toast. Only a stored, non-live item reaches SetRingtoneService, together with the playlist
   * folder and the sound type.
   */
  private void setAsRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(Audio51284.this, text, Toast.LENGTH_LONG).show();
          } else {
            if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(Audio51284.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(Audio51284.this, SetRingtoneService.class);
              intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Audio51284.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio51284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(Audio51284.this, text, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Accepts only the three RingtoneManager types; the callers here pass only those, and any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  /**
   * Runs the request at once when storage write access is granted, then clears the pending fields.
   * Otherwise it asks for the permission, with an explanation first if the platform wants one, and
   * keeps the index for onRequestPermissionsResult. For example, a ringtone request for row 3 with
   * access granted calls setAsRingtone(3, TYPE_RINGTONE).
   */
  private void setRingtoneWithPermission(int requestCode, int listIndex) {
    permissionRequestCode = requestCode;
    pendingRingtoneIndex = listIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        int messageId = R.string.file_save_permission_request;
        String message = getString(messageId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored request code, so the result comes back with the sound type it
                // stands for.
                ActivityCompat.requestPermissions(Audio51284.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case PERMISSIONS_REQUEST_RINGTONE:
          setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_REQUEST_NOTIFICATION:
          setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_REQUEST_ALARM:
          setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingRingtoneIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSIONS_REQUEST_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSIONS_REQUEST_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    permissionRequestCode = -1;
    pendingRingtoneIndex = -1;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the same one as before. After the swap, a matching service is given the new object.
        boolean matchesService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          matchesService = false;
        }
        // The saved modes are read first and reapplied, so a freshly loaded playlist keeps the
        // user's shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist audioPlaylist = Audio51284_PlaylistManager.getLastPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved back; the expanded branch below does not save, since the
          // expand request asked the manager to save.
          savePlaylist();
          if (matchesService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          if ((audioService != null) && (isPlaylistInService()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matchesService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          matchesService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist audioPlaylist = Audio51284_PlaylistManager.getLastPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (matchesService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        stopRefreshAnimation();
      } else if ("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("teldedor.classicalradio.Audio51284.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A local string, separate from the statusText field. Enum valueOf throws
        // IllegalArgumentException on an unknown name, and only ERROR_EXPANDING changes the UI.
        String statusText = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays some other playlist, so this screen shows
      // only its own playback.
      if (!isPlaylistInService()) {
        return;
      }
      if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
        intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
        switch (playerState) {
          // Preparing shows the new title with the pause button and resets the time. Stopped
          // resets to 0:00 and blanks the title. Playing refreshes everything and restarts the
          // progress poll. Paused shows play and starts blinking the time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // The title is blanked only when it is not already the no_track placeholder.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows, so the row state display follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra counts as position 0.
          int seekTo = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekTo);
          String text = TimeFormatter.format(seekTo);
          setCurrentTimeText(text);
        }
      } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String intentText = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
        String text = intentText;
        // Empty text shows no_track. New text while the player is stopped blanks the title, unless
        // the no_track placeholder is showing.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else {
          if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Shuffles the local playlist when shuffling is turned on. The service playlist is reshuffled
   * only when its order differs from the local one, so a shared playlist object is shuffled just
   * once. The mode is persisted as PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences appPrefs = getAppPrefs();
    if (appPrefs != null) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player.
  final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
    /**
     * doInBackground dereferences this field and reads the activity's playlist and services from
     * the worker thread, so it has to be assigned before execute.
     */
    Audio51284 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      Playlist asPlaylist = activity.playlist;
      boolean changed = false;
      if ((asPlaylist != null) && (activity.audioCacheService != null)) {
        // The value named onWifi comes from NetworkState.isCacheCheckEnabled and decides whether a
        // cached file still counts as complete.
        boolean onWifi = NetworkState.isCacheCheckEnabled();
        boolean online = NetworkState.isConnected();
        // Player branch: the item being played counts only when the service holds this same
        // playlist. Otherwise it compares against AudioItem.empty().
        if (activity.audioService != null) {
          boolean playServiceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem servicePlayingItem = (playServiceTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int listCount = activity.playlist.size();
          changed = false;
          for (int listIndex = 0; (listIndex < listCount) && (!isCancelled()); listIndex++) {
            AudioItem item = activity.playlist.getItem(listIndex);
            if (item != null) {
              String url = item.url;
              boolean serviceTrack = item.isSameItem(servicePlayingItem);
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cache = activity.audioCacheService.getItem(url);
                // A complete entry loses completeness unless onWifi is true and its file is on
                // disk. A DOWNLOADED entry becomes complete when those hold, and otherwise returns
                // to NONE.
                if (cache.complete) {
                  if (!(onWifi && activity.isCachedFilePresent(cache.fileName))) {
                    activity.audioCacheService.setItemComplete(url, false);
                    changed = true;
                  }
                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                  if (onWifi && activity.isCachedFilePresent(cache.fileName)) {
                    activity.audioCacheService.setItemComplete(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cache.state;
                // When online, queued downloads are queued again if still allowed. A PLAYING or
                // STREAMING mark on any row other than the service's current track is reset to
                // STOPPED.
                if ((online) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.queueDownload(item.url);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playServiceTrack) || (!serviceTrack))) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING, PLAYING or PAUSED from the live player.
              // A stopped player leaves that row's state unchanged.
              if ((playServiceTrack) && (serviceTrack)) {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only the completeness rules above are applied; playing states are
          // left as they are.
          int listCount = activity.playlist.size();
          changed = false;
          for (int listIndex = 0; (listIndex < listCount) && (!isCancelled()); listIndex++) {
            AudioItem item = activity.playlist.getItem(listIndex);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cache = activity.audioCacheService.getItem(url);
                if (cache.complete) {
                  if (onWifi && activity.isCachedFilePresent(cache.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemComplete(url, false);
                } else {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (onWifi && activity.isCachedFilePresent(cache.fileName)) {
                    activity.audioCacheService.setItemComplete(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws only when something changed, the task was not cancelled and the list still exists.
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
