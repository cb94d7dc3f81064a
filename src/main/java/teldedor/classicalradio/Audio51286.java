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
 * Serves as the click listener for the transport buttons and as the playlist adapter's row-click
 * and context-menu listener, so row events from PlaylistAdapter arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio51286 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean firstLaunch = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the "material"
    * style is in use.
    */
   private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
   
   /**
    * Builds "audio_event" by lowercasing the constant on each call; the analytics call sites call
    * it and drop the result.
    */
   private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
   
   // Save/restore keys
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
    * side only makes the restored value come back as null, false or 0.
    */
   private static final String LAST_BAD_HTML = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String START_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";
   
   /**
    * Written by saveListPosition into the activity-scoped preferences, next to the list index,
    * whenever a playlist is loaded.
    */
   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   
   /**
    * Intent extra giving a track index to start playing; onCreate reads it only on a fresh
    * creation, not after recreation, so a rotation does not replay the track.
    */
   private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
   
   /**
    * Name of the app-wide preferences file that holds the shuffle and repeat modes. The list
    * scroll index goes elsewhere, into getPreferences, which is scoped to this activity.
    */
   private static final String AUDIOACTIVITY_PREFERENCES = "teldedor.classicalradio.AudioActivity";
   private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
   private static final String LIST_INDEX_PREFERENCE = "listIndex";
   
   /**
    * Passed to setVolumeControlStream in onCreate so the hardware volume keys change the music
    * stream while this screen is shown.
    */
   private static final int PLAYER_TYPE = AudioManager.STREAM_MUSIC;
   
   // Dialog ids
   private static final int TRACK_INFO_DIALOG = 2;
   /**
    * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the progress
    * dialog is removed with removeDialog so it is built afresh each time.
    */
   private static final int GETTING_TRACK_INFO_DIALOG = 3;
   
   /**
    * Set only from cacheConnection.onServiceConnected, so it stays null until that runs; the cache
    * actions fall back to sending intents to AudioCacheService while it is null.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private CacheSession cacheSession;
   
   /**
    * Cancelled and cleared in onStop. Its activity field must be set before execute, because
    * doInBackground dereferences it without a check.
    */
   private CacheSyncTask cacheTask;
   /**
    * The three receivers are created and registered with broadcastManager in onStart and
    * unregistered and nulled in onStop; a null field means that receiver is not registered.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's ScrollView, saved across recreation and reapplied after
    * the description is laid out; showTrackInfo resets it to 0 for a new track.
    */
   int trackInfoScrollY;
   /**
    * Text for the info dialog's sections; onPrepareDialog hides a section's heading, divider and
    * text when its string is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String  trackInfoYear;
   String trackInfoShoutcast;
   String   trackInfoDescription;
   /**
    * Item whose info is being fetched; it is non-null from the menu choice until the fetch ends or
    * is cancelled. It is saved as a Parcelable, so a recreated activity reopens the progress
    * dialog and fetches again.
    */
   AudioItem gettingTrackInfo;
   /**
    * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
    * showTrackInfo and the failure paths clear it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL of the last live stream whose statistics came back empty. It is written from the task
    * callback and read by hasNewBadHtml; volatile makes the write visible across threads.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources describe an expandable playlist. That enables loading, saving
    * and the refresh action through the playlist manager, and it is saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * When true, refreshList and onServiceConnected start track 0 on an idle service and then clear
    * the flag; onCreate resets it to false.
    */
   private boolean needsPlaylistRefresh;
   
   /**
    * Set when the activity hands out its non-configuration instance before a configuration change,
    * and cleared again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh item of the options menu, or null before the menu exists or when the item was
    * removed; the refresh animation is applied to it as an action view.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * Set when a refresh animation is requested before refreshMenuItem exists. onCreateOptionsMenu
    * starts the animation once the item is there, and the flag is saved across recreation.
    */
   private boolean progressStartPending;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
    * from playlistExpandable.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Copy of the text last put in the track title view. It is compared against the no_track string
    * to tell a real title from the placeholder, and it is saved across recreation.
    */
   private String statusText;
   /**
    * Background colour from the toolbar swatch, applied to the music controls bar.
    */
   private int swatchColor;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * Station index used for the share text when no track text can be built; -1 means unset, and
    * onCreate replaces it with the default from StationNames.
    */
   int stationIndex = -1;
   
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and list index parked while a permission
    * prompt is open; -1 in both means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;
   
   /**
    * Refreshed from PodcastPreferences in onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * One reused Toast, so a quick series of shuffle and repeat messages replaces the shown text
    * instead of queueing separate toasts.
    */
   private Toast toast = null;
   
   private int mainColor = 0xDFFFFFFF;
   private int indicatorColor = 0xDFFFFFFF;
   /**
    * serviceBound is true between onServiceConnected and a disconnect or onStop. bindPending marks
    * a bindService call since the last onStop; together they stop onStart from binding twice and
    * tell onStop to unbind.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   
   /**
    * Switches for the row context menu entries and for showing share as a toolbar action;
    * onCreateItemContextMenu and onContextItemSelected both check the menu flags.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareIconAsAction = true;
   
   /**
    * Visibility the next blink tick applies to the current-time label; each tick flips it.
    */
   private boolean blinkVisible = false;
   
   /**
    * Created when the activity is constructed and used to move dialog work from task callbacks
    * back onto that thread.
    */
   private final Handler handler = new Handler();
   
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
    * onServiceDisconnected or unbinding, so most uses check isPlayingCurrentPlaylist rather than
    * just non-null.
    */
   private AudioService audioService;
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the service whose get() may yield null, so every
         // later step here checks audioService before using it.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.reference.get();
         serviceBound = true;
         // Refreshes the controls before the playlist is synced, so the seek bar and buttons
         // reflect whatever the service is doing at connect time.
         updatePlaybackUi();
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            // A service paused on this list restarts the blinking time label, which onStop
            // stopped.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
               if (blinkHelper != null)
               {
                  blinkHelper.start();
               }
            }
         }
         
         if (playlist != null && audioService != null)
         {
            // Decides which list the service should hold, then whether a pending auto-play or
            // refresh should start a track.
            final Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, gets this activity's list, but
            // setResumePlayback(false) keeps it from starting playback by itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);

            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            
            // The service counts as idle when stopped, or when paused on a different list.
            // Example: paused on another station's list gives true, so an auto-play request may
            // take over; paused on this list gives false.
            boolean idle = audioService.isStopped()
                  || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // autoPlayTrack takes precedence over a refresh request. Both are cleared whether or
            // not a track started, so each fires at most once per request.
            if (autoPlayTrack >= 0)
            {
               if (idle)
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               needsPlaylistRefresh = false;
            }
            else if (needsPlaylistRefresh)
            {
               if (idle)
               {
                  playTrack(0);
               }
               needsPlaylistRefresh = false;
            }
         }
         
         // Indicators are redrawn after connecting because the effective modes can fall back to
         // the service's values when no preference is readable.
         updateShuffleIndicator(getEffectiveShuffleMode());
         updateRepeatIndicator(getEffectiveRepeatMode());
      }
      
      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is dropped; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.reference.get();
         cacheBound = true;
         
         // Points the cache service at the shared audio_cache.dat, then passes the per-activity
         // Audio51286_cache.dat file to mergeAndDelete.
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio51286_cache.dat");
      }
      
      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // The session object is tied to the connection, so it is dropped with it.
         cacheSession = null;
      }
   };
   
   /**
    * Builds the share text for one item. Example: title "Song", artist "Band", no album, year
    * "1999" gives "Song (Band, 1999)" inside the listening_to string. A web-link item also gets a
    * space and its URL appended, and an untitled item falls back to its URL alone.
    */
   private String buildTrackText(AudioItem item)
   {
      String trackText = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            
            // The parenthesis is added only when at least one of artist, album and year is
            // non-empty; the order is artist, album, year, comma separated.
            if (hasArtist || hasAlbum || hasYear)
            {
               trackText = title + " (";
               if (hasArtist)
               {
                  
                  trackText += artist;
                  if (hasAlbum)
                  {
                     trackText += ", " + album;
                  }
                  if (hasYear)
                  {
                     trackText += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  trackText += album;
                  if (hasYear)
                  {
                     trackText += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  trackText += year;
               }
               trackText += ")";
            }
            else
            {
               trackText = title;
            }
            // The web-link URL is appended only in the titled branch; an untitled item already
            // shows its URL.
            if (item.isWebLink())
            {
               if (trackText.length() > 0)
               {
                  trackText += " ";
               }
               trackText += item.url;
            }
         }
         else
         {
            String uri = item.url;
            if (uri != null && uri.length() > 0)
            {
               trackText = item.url;
            }
            
         }
      }
      // Returns an empty string rather than a formatted empty sentence, so callers can test the
      // length and fall back to the station name.
      return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
   }
   
   /**
    * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and the same number is used as
    * the runtime permission request code. position is the playlist position: callers pass the
    * list index, and it reaches setRingtone as its position argument.
    * Both values are parked in the pending fields so onRequestPermissionsResult can pick the
    * request up again.
    */
   private void setRingtoneWithPermission(final int requestCode, final int position)
   {
      pendingRequestCode = requestCode;
      pendingPosition = position;
      // WRITE_EXTERNAL_STORAGE is checked each time; when granted, the code falls through to the
      // switch below at once.
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system says a rationale is due, the user sees an explanation first; OK then
         // asks for the permission with the parked request code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Declining, or any other button, clears the pending pair, so a late
                        // permission result finds nothing to resume.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio51286.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                  }
               }
               
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            });
            return;
         }
         else
         {

            // No rationale needed: the system prompt appears directly, and its answer reaches
            // onRequestPermissionsResult with this same request code.
            ActivityCompat.requestPermissions(Audio51286.this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
            return;
         }
         
      }
      // Maps request codes 1, 2 and 3 to the three RingtoneManager types; any other code sets
      // nothing but still clears the pending pair.
      switch (requestCode)
      {
         case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
   
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
   }
   
   private boolean hasCachedFile(String key)
   {
      // False when the cache service is not bound or the key is null or empty; otherwise it checks
      // that the file at the path the service gives for that key exists on disk.
      return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists();
   }
   
   /**
    * Reconciles the cache service's records for each playlist item with the files on disk and with
    * what the service is playing, on a background thread. It returns Boolean.TRUE when any record
    * changed, so onPostExecute can redraw the list.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio51286 activity;
      
      @Override
      protected Object doInBackground(final Object[] params)
      {
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean isChanged = false;
            // Both flags are read once per run. wifiAvailable, from isCacheCheckEnabled, decides
            // whether a record may stay or become complete; mobileNetData, from isDownloadAllowed,
            // decides whether QUEUED items are queued for download again.
            boolean wifiAvailable = NetworkState.isCacheCheckEnabled();
            boolean mobileNetData = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
               // When the service is on another list, current becomes the empty item, so
               // isSameTrack is false for every row and no live state is written.
               boolean check = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem current = check ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int j = 0; j < count; j++)
               {
                  // Cancellation is polled once per item; a cancelled run stops early and still
                  // returns whatever isChanged holds.
                  if (isCancelled())
                  {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(j);
                  if (item != null)
                  {
                     String uri = item.url;
                     boolean isSameTrack = item.isSameItem(current);
                     if (activity.cacheService.containsItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A complete record stays complete only while wifiAvailable holds and its
                        // file exists; otherwise it is marked incomplete.
                        if (cacheItem.complete)
                        {
                           if (!(wifiAvailable && activity.hasCachedFile(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemComplete(uri, false);
                              isChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName))
                           {
                              activity.cacheService.setItemComplete(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           isChanged = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // QUEUED items are queued again only when downloads are allowed, the item
                        // is cacheable and it is not a live stream.
                        if (mobileNetData && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable())
                           {
                              if (!item.type.isLiveStream())
                              {
                                 activity.cacheService.queueDownload(item.url);
                              }
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                        {
                           if (!check || !isSameTrack)
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                              isChanged = true;
                           }
                        }
                     }
                     // The service's current track gets its live state: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves the record as it
                     // was.
                     if (check && isSameTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }
                           isChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           isChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               int count = activity.playlist.size();
               for (int j = 0; j < count; j++)
               {
                  if (isCancelled())
                  {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(j);
                  if (item != null)
                  {
                     String uri = item.url;
                     if (activity.cacheService.containsItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.complete)
                        {
                           if (!(wifiAvailable && activity.hasCachedFile(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemComplete(uri, false);
                              isChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName))
                           {
                              activity.cacheService.setItemComplete(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           isChanged = true;
                        }
                     }
                  }
               }
            }
            return Boolean.valueOf(isChanged);
   
         }
   
         if (activity.playlist != null)
         {
            final AudioCacheService cacheService = activity.cacheService;
         }
         return Boolean.FALSE;
      }
      
      @Override
      protected void onPostExecute(final Object result)
      {
         // AsyncTask routes a cancelled task to onCancelled, and the extra isCancelled check
         // guards a cancel that lands just before this callback.
         Boolean wasChanged = (Boolean)result;
         if (!isCancelled() && wasChanged)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
      
      @Override
      protected void onCancelled()
      {
      
      }
   }
   
   /**
    * Updates the seek bar and the current-time label from the service once a second. It reposts
    * itself only while the service is playing, so a pause or stop ends the loop; updatePlaybackUi
    * starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // The service reports -1 when it has no position; the label then shows 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
                  
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
                  
               }
               if (audioService.isPlaying())
               {
                  int delay = 1000;
                  // Posted on the seek bar, so it runs on the UI thread and is dropped with the
                  // view's message queue.
                  seekBar.postDelayed(progressUpdater, delay);
               }
            }
         }
      }
   };
   
   /**
    * Looks the label up lazily and caches it; the cached view lives on across calls.
    */
   private void setTotalTimeText(String timeString)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeString);
      }
   }
   
   private void setCurrentTimeText(String timeString)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeString);
      }
   }
   
   /**
    * Asks the playlist manager service to expand the playlist. The expander's result is first
    * placed in the manager's static loaded-playlist slot, then the EXPAND intent carries the four
    * resource array ids and the file name. The answer arrives as a PLAYLIST_EXPANDED or ERROR
    * broadcast, and the refresh animation runs until then.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("teldedor.classicalradio.Audio51286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51286_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // Same asset path, load mode and owner class that onCreate uses, with the effective shuffle
      // and repeat modes, so the expanded list keeps the user's modes.
      expander.path = "Audio51286/playlist_14";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getEffectiveShuffleMode();
      expander.repeatMode = getEffectiveRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist loadedPlaylist = expander.build();
      Audio51286_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51286_track_files);
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51286_track_titles);
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51286_track_descriptions);
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51286_track_types);
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51286_playlist.json");
      // Has the manager write the expanded list to Audio51286_playlist.json, which is why the
      // PLAYLIST_EXPANDED handler does not save it again.
      intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(intent);
      startRefreshAnimation();
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Loads the ad into the same container that onCreate uses.
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Binds the playlist to the list: a first call creates the PlaylistAdapter with this activity
    * as its click and menu listener, and later calls swap the playlist into the existing adapter.
    * It then scrolls to the saved index and, when the service is bound, serves a pending auto-play
    * or refresh request.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51286);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      
      // Runs on every refresh, so a reloaded or expanded list jumps back to the saved scroll index
      // rather than to the top.
      restoreListPosition();
      
      if (playlist != null && audioService != null)
      {
         // Auto-play starts only when the service is stopped, or when it is paused on another
         // playlist. autoPlayTrack is cleared either way, so the request fires at most once.
         if (autoPlayTrack >= 0)
         {
            boolean check = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !check))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (!needsPlaylistRefresh)
         {
            return;
         }
         else
         {
            boolean check = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !check))
            {
               playTrack(0);
            }
         }
         needsPlaylistRefresh = false;
      }
   }
   
   private SharedPreferences getAppPreferences()
   {
      // MODE_PRIVATE keeps the file readable only by this app.
      return getSharedPreferences(AUDIOACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
   }
   
   /**
    * getSavedRepeatMode gives OFF when nothing is stored, so the playlist or service value is
    * reached only when the preferences can't be opened.
    */
   private Playlist.RepeatMode getEffectiveRepeatMode()
   {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if (repeatMode == null)
      {
         // Fallback order is playlist, then service, then OFF.
         repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
      }
      return repeatMode;
   }
   
   private Playlist.ShuffleMode getEffectiveShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == null)
      {
         // Fallback order is playlist, then service, then SEQUENTIAL.
         shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
      }
      return shuffleMode;
   }
   
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      SharedPreferences prefs = getAppPreferences();
      Playlist.RepeatMode repeatMode = null;
      if (prefs != null)
      {
         // valueOf throws IllegalArgumentException if the stored string is not the name of a
         // RepeatMode constant.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
      }
      return repeatMode;
   }
   
   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      SharedPreferences prefs = getAppPreferences();
      Playlist.ShuffleMode shuffleMode = null;
      if (prefs != null)
      {
         // Same rule as the repeat mode: an unknown stored name makes valueOf throw.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }
   
   private void restoreListPosition()
   {
      // The activity-scoped preferences are used, not the app file; a missing index gives 0, the
      // top of the list.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // Saves the first fully visible row. When none is fully visible, or the list is empty,
         // the layout manager returns -1 and 0 is stored instead.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
         {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(LIST_INDEX_PREFERENCE, index);
               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the index is on disk before the activity goes on
               // pausing.
               editor.commit();
            }
         }
      }
   }
   
   /**
    * Main guard of this class: true only when the service is bound and holds a list that isSameAs
    * the one shown here. UI updates and broadcasts are ignored otherwise.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }
   
   private boolean canWriteSettings()
   {
      // Before API 23 the write-settings permission is granted at install time, so no runtime
      // check is needed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
         return true;
      }
      return Settings.System.canWrite(this);
   }
   
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
      // device without a phone radio, gives false.
      return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }
   
   private static boolean isExternalStorageMounted()
   {
      return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }
   
   /**
    * Shows the progress view as the refresh item's action view. Before the menu exists it only
    * records the request, which onCreateOptionsMenu picks up.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressStartPending = false;
      }
      else
      {
         progressStartPending = true;
      }
   }
   
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         // A null action view brings back the plain refresh icon; the pending flag is cleared
         // either way.
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressStartPending = false;
   }
   
   /**
    * Re-syncs the playback controls with the service. If the service is on this list, the seek bar
    * gets the duration as its maximum and the current position, both time labels are set, the
    * progress loop is scheduled while playing, and the buttons follow the play state. Otherwise
    * every control is reset to the no-track state.
    */
   private void updatePlaybackUi()
   {
      // The seek bar is looked up again on each call because onStop drops the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               // The service's now-playing text is applied only when no real title is shown yet,
               // so an error or metadata text already on screen is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               String timeStr;
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeStr = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeStr = "0:00";
               }
               setCurrentTimeText(timeStr);
               
               // A duration of -1 means unknown and shows as 0:00. Example: 185000 ms shows as
               // whatever TimeFormatter gives for 3 min 5 s.
               if (duration != -1)
               {
                  timeStr = TimeFormatter.format(duration);
               }
               else
               {
                  timeStr = "0:00";
               }
               setTotalTimeText(timeStr);
               
               if (audioService.isPlaying())
               {
                  int delay = 1000;
                  seekBar.postDelayed(progressUpdater, delay);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // Reinstalled on each call. Only user drags act; a seek reaches the service only while
            // it is on this list, but the label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
               
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               
               }
               
               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               
               }
            });
            
            // The buttons still pass through isPlayingCurrentPlaylist inside
            // updatePlayPauseButtons.
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none stays marked as playing; recyclerView is set in onCreate
            // and used here without a check.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   private void setTrackTitle(String title)
   {
      // statusText is stored even when the view is missing, so the text survives into
      // onSaveInstanceState.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }
   
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Playing on another list counts as not playing here. Exactly one of the two buttons ends up
      // visible, as long as both exist.
      isPlaying = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Returns the user-facing name of a RingtoneManager type for toasts; any other type throws
    * IllegalArgumentException, so callers pass only the three constants.
    */
   private String getTypeLabel(int type)
   {
      int resId;
      switch (type)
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      
      return getString(resId);
   }
   
   /**
    * Checks in order for mounted external storage, a playlist, a valid index, an item that is not
    * a live stream, and telephony when the type is a ringtone; each failure shows its own toast.
    * On success it hands the item, the playlist folder and the type to SetRingtoneService.
    */
   private void setRingtone(int position, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               // Live streams have no file to copy, so they are refused for every type.
               if (item.type.isLiveStream())
               {
                  Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG);
                  toast.show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                  toast.show();
               }
               else
               {
   
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
                  
               }
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
               toast.show();
               
            }
            
         }
         else
         {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            
         }
      }
      else
      {
         Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG);
         toast.show();
      }
   }
   
   /**
    * Starts track i: it moves the playlist's current index, then, with a bound service and a row
    * at i, gives the service this list and sends a play intent with the index. If nothing is bound
    * yet it binds with that same intent; otherwise it refreshes the controls at once.
    */
   private void playTrack(int i)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(i);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter; if the adapter has no row at i, nothing is sent, though
      // the playlist index has already moved.
      AudioItem item = adapter != null ? adapter.getItem(i) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null; // recreate and refresh
            if (!serviceBound)
            {
               bindPending = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }
   
   /**
    * Track index requested through the AUTOPLAY_TRACK extra; -1 means none. Consumed by
    * onServiceConnected or refreshList, whichever first sees a bound service.
    */
   private int autoPlayTrack = -1;
   
   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
      {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio51286");
      
   }
   
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      // Each entry is added with the action in its group id and the list index in its item id;
      // onContextItemSelected reads both back.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog; it is offered only when the row has an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs both its flag and a phone radio; notification, alarm and share
         // depend on their flags alone.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Dispatches a context menu choice: the item id carries the list index and the group id the
    * action. Intents built inside the switch are started once after it, and unknown groups fall
    * through to the superclass.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem)
   {
      boolean handled = false;
      final int index = menuItem.getItemId();
      if (index != -1)
      {
         handled = true;
         Intent intent = null;
         int id;
         int groupId = menuItem.getGroupId();
         switch (groupId)
         {
            case 1:
               if (ringtoneMenuEnabled)
               {
                  // Two permission steps in a row: write-settings first, through the settings
                  // screen and onActivityResult, then storage, through setRingtoneWithPermission.
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(1, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               break;
            case 2:
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(2, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               break;
            case 3:
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(3, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               break;
            case 4:
               if (shareMenuEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(index);
                     if (item != null)
                     {
                        String trackText = buildTrackText(item);
                        // An empty text, such as a row with neither title nor URL, falls back to
                        // the station name.
                        if (trackText.length() == 0)
                        {
                           trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                     }
                     else
                     {
                        id = R.string.error_could_not_get_selected_item;
                        Toast toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
                        toast.show();
                        
                     }
                  }
                  else
                  {
                     id = R.string.error_no_playlist;
                     Toast toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
                     toast.show();
                  }
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            case 6:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     // The dialog's onPrepareDialog starts the fetch for gettingTrackInfo, so the
                     // field must be set before showDialog.
                     gettingTrackInfo = item;
                     showDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
               break;
            // Download then play: a PendingIntent that plays this index on AudioService, carrying
            // the playlist id, manager prefix, title and a pending reload of the playlist file,
            // goes to the cache service as the autoplay callback. With flags 0 a matching
            // PendingIntent would be reused with its old extras, and the fresh codes from
            // RequestCodes.next keep the two apart.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null && item.isCacheable() && !item.type.isLiveStream())
                  {
                     int requestCode = RequestCodes.next();
                     Playlist loadedPlaylist = playlist;
                     String title = item.title;
                     Intent playIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
                     playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                     if (loadedPlaylist != null)
                     {
                        playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", loadedPlaylist.id);
                     }
                     playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51286_PlaylistManager.getPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio51286_PlaylistManager.createLoadIntent(this, "Audio51286_playlist.json");
                     PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                     playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (pendingIntent != null)
                     {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent to AudioCacheService.
                        if (cacheService != null)
                        {
                           cacheService.download(item.url, false, true, pendingIntent);
                        }
                        else
                        {
                           Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                           downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio51286");
                        
                     }
                     else
                     {
                        id = R.string.error_unable_to_start_audio_service;
                        Toast toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
                        toast.show();
                     }
                  }
               }
            }
            break;
            // Queues a background download without autoplay; the unbound path only prepares the
            // intent, which is started after the switch.
            case 12:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null && item.isCacheable() && !item.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.queueDownload(item.url);
                     }
                     else
                     {
                        intent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                        intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
               if (playlist != null && cacheService != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     cacheService.cancelDownload(item.url);
                  }
               }
               break;
            case 14:
            case 15:
               playTrack(index);
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio51286");
               break;
            // Pause and stop act only on the row that is the current track of the list the service
            // holds; any other row is ignored.
            case 16:
            {
               if (audioService != null && playlist != null)
               {
                  boolean check = playlist.isSameAs(audioService.getPlaylist());
                  if (check && playlist.isCurrentIndex(index))
                  {
                     audioService.startPosition = 0;
                     audioService.setResumePlayback(false);
                     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  }
               }
            }
            break;
            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean check = playlist.isSameAs(audioService.getPlaylist());
                  if (check && playlist.isCurrentIndex(index))
                  {
                     audioService.startPosition = 0;
                     audioService.setResumePlayback(false);
                     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  }
               }
            }
            break;
            // Rewinds the current track to 0 when the row is playing here, and in any case zeroes
            // the cached size recorded for the row's key; the list is redrawn when either
            // happened.
            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean changed = false;
                  boolean check = playlist.isSameAs(audioService.getPlaylist());
                  if (check && playlist.isCurrentIndex(index))
                  {
                     audioService.startPosition = 0;
                     audioService.setResumePlayback(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setItemSize(playlist.getItemKey(index), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemSize(playlist.getItemKey(index), 0);
                     changed = true;
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(item.url);
                     }
                     else
                     {
                        intent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("teldedor.classicalradio.extra.FROM_URI", item.url);
                     }
                  }
               }
            }
            break;
            default:
               handled = false;
               break;
         }
         // One startService covers the intents built by groups 12, 16, 17 and 19.
         if (intent != null)
         {
            startService(intent);
         }
      }
      if (!handled)
      {
         // Anything this switch did not handle, including a -1 item id, goes to the superclass.
         handled = super.onContextItemSelected(menuItem);
      }
      return handled;
     
   }
   
   /**
    * The write-settings screen can't be requested at runtime like a normal permission, so the user
    * is sent to system settings and the answer comes back in onActivityResult with request code
    * 50. index is stored in pendingPosition, the same slot setRingtoneWithPermission uses for
    * the position.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int index)
   {
      pendingRequestCode = requestCode;
      pendingPosition = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the write-settings page for this app rather than the
                  // general list.
                  intent.setData(Uri.parse("package:teldedor.classicalradio"));
                  // Request code 50 is the one onActivityResult checks before resuming the parked
                  // request.
                  startActivityForResult(intent, 50);
               }
               break;
               default:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      });
   }
   
   /**
    * The same click listener serves OK and Cancel and tells them apart by the button id;
    * dismissing with back or an outside tap goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
      
   }
   
   // LIFECYCLE METHODS
   
   private int displayRotation = -1;
   
   /**
    * Builds the screen in this order: controls stub, button listeners, recycler view, station
    * index, restored dialog and menu state, the auto-play extra, then the choice between waiting
    * for the manager, loading a saved list or building one from resources, and last volume stream,
    * ad and colours.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio51286_activity_title);
      // Inflates the music controls bar. With the inflated id set to NO_ID the inflated root keeps
      // the id from its own layout, and onToolbarSwatchReady looks it up by that id as a
      // LinearLayout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      
      // The recycler view is expected in the layout; it is used below without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // improve performance
      recyclerView.setHasFixedSize(true);
      // specify a layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if (stationIndex == -1)
      {
         stationIndex = StationNames.getDefaultIndex(this);
      }
      // True when the info dialog was open or a fetch was under way before recreation; it forces a
      // zero max age on the playlist load below.
      boolean showingInfo;
      if (savedInstanceState != null)
      {
         showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         showingTrackInfo = showingInfo;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (gettingTrackInfo != null)
         {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         
         progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else
      {
         showingInfo = false;
      }
      Intent intent = getIntent();
      if (intent != null)
      {
         // Auto-play is read only on a fresh creation, so recreation does not replay the requested
         // track.
         if (savedInstanceState == null)
         {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
         }
         intent.getBooleanExtra("fromNotification", false);
      }
      
      needsPlaylistRefresh = false;
      // A manager load already running is not started again. On a fresh creation only the
      // expandable flag and refresh action are worked out, and the spinner is restored if the
      // manager is expanding.
      if (Audio51286_PlaylistManager.isLoading(this))
      {
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51286_track_types, R.array.Audio51286_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio51286_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio51286_track_types, R.array.Audio51286_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Max age sent to the manager: 0 while track info is shown or fetched, otherwise 24 *
            // 60 * 60 * 1000 = 86,400,000 ms, one day.
            long maxAge = (showingTrackInfo || showingInfo) ? 0 : 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
         }
         else
         {
            // A non-expandable list is built on the spot from the four resource arrays and shown
            // straight away, without the manager service.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio51286/playlist_14";
            expander = expander.fromResources(this, R.array.Audio51286_track_files, R.array.Audio51286_track_titles, R.array.Audio51286_track_descriptions,
                                   R.array.Audio51286_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getEffectiveShuffleMode();
            expander.repeatMode = getEffectiveRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      }
      
      setVolumeControlStream(PLAYER_TYPE);
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      // -1 asks applyThemeColors to derive the colours from the toolbar theme.
      applyThemeColors(-1);
   }
   
   /**
    * Sets mainColor and a muted indicatorColor and tints the controls with them. A colour of -1
    * means derive mainColor as the contrast of the toolbar theme colour; as an int, opaque white
    * 0xFFFFFFFF is also -1 and is treated the same. Without the theme attribute both colours keep
    * their earlier values.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            color = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, resId));
            mainColor = color;
         }
      }
      else
      {
         mainColor = color;
      }
      indicatorColor = mainColor;
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         // Indicators use the muted colour for their off state; updateShuffleIndicator and
         // updateRepeatIndicator switch to mainColor when a mode is on.
         indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, resId), mainColor);
      }
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(mainColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(mainColor);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
      }
      
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(mainColor);
      }
      
   }
   
   /**
    * Handles the transport and indicator buttons. Play hands this activity's list to the service
    * and plays its current index; prev and next move the service when it is on this list, or
    * otherwise only the playlist's current index and the rows.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         final int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Without a playlist the play intent asks for index 0.
               intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
               startService(intent);
               
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio51286");
               
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  // Nothing plays here; only the selection moves, and the rows are redrawn to show
                  // it.
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
                  
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
                  
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode rather than the
            // playlist's field.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode)
            {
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
    * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
    * saves the mode as the preference that getEffectiveShuffleMode reads, and shows the message if
    * one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      if (audioService != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
               // The service's list is reshuffled only when its order differs from the local one;
               // when the two are the same instance it was just shuffled, and a second shuffle
               // would be wasted.
               if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
               {
                  servicePlaylist.shuffle();
               }
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // Created once with an empty text and reused; later calls only change the text and show
         // it again.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   /**
    * SEQUENTIAL shows the shuffle icon in the muted colour and SHUFFLE keeps the icon in
    * mainColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      int color = indicatorColor;
      if (imageButton != null)
      {
         
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
            case SHUFFLE:
               color = mainColor;
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Same pattern as setShuffleMode for repeat: service, local list, indicator, then the saved
    * preference, followed by an optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
      
   }
   
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      int color = indicatorColor;
      if (imageView != null)
      {
         // OFF uses the plain repeat icon in the muted colour; ONE_TRACK swaps to the repeat-one
         // icon; ONE_TRACK and ALL_TRACKS both end in mainColor.
         switch (repeatMode)
         {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = indicatorColor;
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = mainColor;
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = mainColor;
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      // Saving here captures the scroll position before any recreation or exit.
      saveListPosition();
      retainingInstance = false;
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
   }
   
   /**
    * Reads the player type, binds the playback service unless already bound or bound since the
    * last onStop, registers the three local receivers, and refreshes the controls from whatever
    * service state is known.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindPending)
      {
         bindPending = true;
         Intent intent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running; the START intent also
         // carries player type 0.
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      if (audioReceiver == null)
      {
         // The service's state, now-playing text, position, track and error broadcasts all go to
         // AudioServiceReceiver, which drops them unless the service is on this list.
         IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
         intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
         intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
         intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }
      
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
      updatePlaybackUi();
   }
   
   @Override
   protected void onUserLeaveHint()
   {
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Back from the write-settings screen: if the permission is now granted and a request is
      // parked, it goes on to the storage permission step; otherwise the parked request is
      // dropped.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingPosition != -1)
            {
               setRingtoneWithPermission(pendingRequestCode, pendingPosition);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
      
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
    * cache task, unbinds, unregisters the receivers, drops cached views and stops the refresh
    * animation.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      
      if (playlistExpandable && !Audio51286_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      if (cacheTask != null)
      {
         // cancel(true) also interrupts the worker thread; doInBackground sees isCancelled at its
         // next item.
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || bindPending)
      {
         // Unbinds even when only a bind is pending, since bindService was called; both flags then
         // reset so onStart binds again.
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The cached title view and seek bar are dropped so that after a restart they are looked up
      // from the current layout.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
      // The blinker restarts from onServiceConnected after the next bind if still paused.
      stopBlinking();
      
   }
   
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         // The running info fetch is cancelled so its callback does not post dialog work on a
         // destroyed activity.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }
   
   /**
    * Coming back to an expandable list, the manager's last status decides what happens: EXPANDED
    * runs a new expansion, and SAVED reloads the file with a max age of 86,400,000 ms, 24 hours.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio51286_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Codes 1 to 3 mirror setRingtoneWithPermission. pendingPosition holds the list index
    * there, not a RingtoneManager type. The pending pair is cleared after every result, granted or
    * not, including codes handed on to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // An empty grantResults array means the request was interrupted and counts as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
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
   
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
   {
      // A background of -1 means no swatch, and the controls bar keeps its colour; the foreground
      // still goes to applyThemeColors, where -1 means use the theme.
      if (backgroundColor != -1)
      {
         swatchColor = backgroundColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(foregroundColor);
   }
   
   @Override
   protected void setContentView()
   {
      // Supplies the layout id for the base activity to install.
      setContentView(R.layout.audio_main);
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio51286_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // The parent activity can be reached only under the "material" style.
      return navigationHelper.hasStyle(this, "material");
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      if (gettingTrackInfo != null)
      {
         outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
      }
      outState.putString(LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // The dialog scroll position is captured only while the info dialog is showing; otherwise
      // the last stored value is saved as it is.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
         
      }
      
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      
      outState.putBoolean(START_PROGRESS_ACTION_READY, progressStartPending);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
      
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Builds the options menu: share is pinned as an always-visible action with its icon, and
    * refresh is kept only when needRefreshAction is set. Keeping it also stores refreshMenuItem
    * and starts an animation that was requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareIconAsAction)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressStartPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The superclass's three-argument overload gets the inflater and menu as well.
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu entries that match the effective shuffle and repeat modes each time the
      // menu opens, so they follow changes made with the indicator buttons.
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;
      switch (item.getItemId())
      {
         // Shows only a toast saying there is no current track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first because the expanded list comes back through
            // refreshList, which restores it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio51286");
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;
         // Share text comes first from the service's now-playing text when a track is prepared,
         // with the URL added for web links. Next comes the playlist's current item through
         // buildTrackText, and last the station name.
         case R.id.share:
         {
            String trackText = "";
            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  trackText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isWebLink())
               {
                  if (trackText.length() > 0)
                  {
                     trackText += " ";
                  }
                  trackText += currentItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               trackText = buildTrackText(playlist.getCurrentItem());
            }
            if (trackText.length() == 0)
            {
               trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);
            handled = true;
         }
         break;
         case R.id.shuffle_mode_off:
            // The shuffle entries report unhandled after applying the mode, so the superclass also
            // gets the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      // Any item not handled here goes on to the superclass.
      return handled || super.onOptionsItemSelected(item);
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         // The info dialog keeps the inflated view in trackInfoView for onPrepareDialog. OK and
         // cancel both clear showingTrackInfo, so the dialog is not reopened after recreation.
         case TRACK_INFO_DIALOG:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         }
         break;
         case GETTING_TRACK_INFO_DIALOG:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog so the next
            // request builds a new one; this happens only while a task is recorded.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
            });
         }
         break;
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }
   
   /**
    * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
    * that suits gettingTrackInfo: a stream metadata task for live streams, an asset info task for
    * bundled assets, and a stream info task otherwise. With nothing to fetch, the progress dialog
    * is removed.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case TRACK_INFO_DIALOG:
         {
            if (showingTrackInfo)
            {
               if (trackInfoView == null)
               {
                  return;
               }
               
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // A missing title shows the track_has_no_title string.
                  textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }
               // Each section's heading, divider and text are shown or hidden together, depending
               // on whether its string is non-empty.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
               
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
   
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old content height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
         }
         break;
         case GETTING_TRACK_INFO_DIALOG:
         {
            if (gettingTrackInfo != null)
            {
               if (gettingTrackInfo.type.isLiveStream())
               {
                  // A stream whose URL equals lastBadHtml is not queried again; its dialog shows
                  // only the title and description. Example: once a query for a stream URL came
                  // back empty, a second info request for that URL skips the network.
                  if (hasNewBadHtml(gettingTrackInfo.url))
                  {
                     final AudioItem item = gettingTrackInfo;
                     TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                     {
                        @Override
                        public void done(String url, final TrackMetadata trackInfo)
                        {
                           // An empty result is a page that is not statistics, or a request that failed.
                           if (trackInfo == TrackMetadata.empty() && ((StreamMetadataTask)trackInfoTask).error == StreamMetadataTask.REQUEST_FAILED)
                           {
                              onNoStream();
                              return;
                           }
                           // Any other empty result records the URL as bad, but the dialog still
                           // opens with the item's own title and description.
                           if (trackInfo == TrackMetadata.empty())
                           {
                              onMalformed(url);
                           }
                           showTrackInfo(item, trackInfo);
                        }
                        
                        public void onMalformed(String html)
                        {
                           lastBadHtml = html;
                        }
                        
                        // Clears the fetch state at once and removes the progress dialog on the
                        // handler's thread; no info dialog follows.
                        public void onNoStream()
                        {
                           if (handler != null)
                           {
                              trackInfoTask = null;
                              gettingTrackInfo = null;
                              handler.post(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                 }
                              });
                           }
                        }
                        
                     };
                     gettingTrackInfo = item;
                     
                     StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
                     this.trackInfoTask = streamInfoTask;
                     // The stream URL is the only argument; the task reports back through the
                     // callback.
                     streamInfoTask.execute(new String[]{item.url});
                  }
                  else
                  {
                     showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
                  }
                  
               }
               else
               {
                  final AudioItem item = gettingTrackInfo;
                  TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                  {
                     @Override
                     public void done(String url, final TrackMetadata trackInfo)
                     {
                        showTrackInfo(item, trackInfo);
                     }
                     
                     // Non-live tracks never record a bad URL, so this callback body is empty.
                     public void onMalformed(String html)
                     {
      
                     }
                     
                     public void onNoStream()
                     {
                        if (handler != null)
                        {
                           trackInfoTask = null;
                           gettingTrackInfo = null;
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG);
                              }
                           });
                        }
                     }
                     
                  };
                  gettingTrackInfo = item;
                  // Bundled assets are read through an AssetFileDescriptor, and anything else is
                  // treated as a URL for the stream info task.
                  if (item.isAsset())
                  {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                     this.trackInfoTask = assetInfoTask;
                     try
                     {
                        
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name. Example:
                        // folder "music" and url "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder))
                        {
                           StringBuilder sb = new StringBuilder(folder);
                           sb.append("/").append(url);
                           url = sb.toString();
                        }
                        
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch clears the fetch state and removes the progress dialog.
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG);
                              }
                           });
                        }
                        
                     }
                     
                  }
                  else
                  {
                     StreamInfoTask metadataTask = new StreamInfoTask(listener);
                     this.trackInfoTask = metadataTask;
                     metadataTask.execute(new String[]{item.url});
                  }
               }
            }
            else
            {
               // No item to fetch, as after a recreation with nothing pending, so the progress
               // dialog is just removed.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                     }
                  });
               }
            }
         }
         break;
      }
   }
   
   /**
    * Ends a fetch: the task and item are cleared at once on the calling thread, and the rest is
    * posted to the handler. There the progress dialog goes, the info fields are filled and the
    * info dialog is shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata info)
   {
      trackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG);
               // A non-empty result puts the song title under the item title after a blank line;
               // with no song title only the item title is used.
               if (info != null && info != TrackMetadata.empty())
               {
                  String newline = System.getProperty("line.separator");
                  String description = info.getSongTitle();
                  if (description.length() > 0)
                  {
                     trackInfoTitle = item.title + newline + newline + description;
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // The listener statistics block is built only for live streams. Status maps any
                  // non-zero value to online, followed by current and unique listeners, peak,
                  // maximum and bitrate, one per line.
                  trackInfoShoutcast = !item.type.isLiveStream() ? "" :
                        getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                              getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                              getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                              getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               
               // Artist, album and year come from a file's tags; a stream's statistics have none, so
               // those sections are hidden for streams.
               trackInfoAlbum = info != null ? info.album : "";
               trackInfoArtist = info != null ? info.artist : "";
               trackInfoYear = info != null ? info.year : "";
               // The description always comes from the playlist item, never from the fetched
               // metadata.
               trackInfoDescription = item.description;
               // Scroll is reset so a new track opens at the top; a restored offset only applies
               // to the dialog that was open before recreation.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               hasNewBadHtml(item.url);
            }
         });
      }
   }
   
   private boolean hasNewBadHtml(String url)
   {
      // True for any non-null URL that differs from the last one recorded as bad; a null URL gives
      // false.
      return url != null && !url.equals(lastBadHtml);
   }
   
   /**
    * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The reply
    * is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which starts an expansion.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadIntent = new Intent("teldedor.classicalradio.Audio51286.PlaylistManager.action.LOAD", null, this, Audio51286_PlaylistManager.class);
      loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51286_playlist.json");
      loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }
   
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("teldedor.classicalradio.Audio51286.PlaylistManager.action.SAVE", null, this, Audio51286_PlaylistManager.class);
      saveIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51286_playlist.json");
      // The list to save goes into the manager's static slot before the SAVE intent is sent, so
      // the service finds it there.
      Audio51286_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }
   
   // Hands the loaded playlist to the service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist loadedPlaylist)
   {
      if (audioService != null && loadedPlaylist != null)
      {
         // With no list in the service, the loaded list is handed over directly.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepareMerge();
            // Callers assign the loaded list to playlist before this call, so this compares the
            // service's list with the loaded one. When they do not match and are not even the same
            // list, the service keeps its own list.
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(loadedPlaylist))
               {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only if its item equals the service's current
               // item. Otherwise the current item is looked up in the loaded list, first by
               // equality and then by URL. Example: the service plays "b.mp3" and the loaded list
               // has it at 5, so the loaded index becomes 5.
               if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = loadedPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = loadedPlaylist.indexOfUrl(currentItem.url);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (loadedPlaylist.isValidIndex(index))
               {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }
            // The loaded list takes over the service's player state, so paused or playing survives
            // the swap.
            loadedPlaylist.playerState = audioService.getPlayerState();
         }
         audioService.setPlaylist(loadedPlaylist);
         // The position resets to 0 with each handover.
         audioService.startPosition = 0;
      }
   }
   
   /**
    * Stops blinking only when both the blinker and the label exist, and leaves the label visible
    * so a stop mid-blink does not hide the time.
    */
   private void stopBlinking()
   {
      if (blinkHelper != null && currentTimeView != null)
      {
         blinkHelper.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Each tick flips the current-time label between visible and invisible while playback is
    * paused; the blinker is started on Paused and stopped on Playing, Preparing, Stopped and in
    * onStop.
    */
   private Blinker blinkHelper = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Every broadcast is dropped while the service is on a different list, so another
         // screen's playback does not change these controls.
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }
         
         if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
            intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is missing or is not a PlayerState name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
            switch (state)
            {
            
               case Playing:
                  // A full update also restarts the once-a-second progress loop and sets the seek
                  // bar maximum.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null)
                  {
                     blinkHelper.start();
                  }
                  break;
               case Preparing:
                  // Preparing shows the new title and the pause button at once, with the progress
                  // reset to zero, before the service reports Playing.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // A real title is blanked on stop, while the no_track placeholder is left as it
                  // is.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
            
            }
            // The rows are redrawn after each state change so the row marks follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action))
         {
            int position;
            if (seekBar != null)
            {
               // A missing position extra gives 0.
               position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no_track string. A non-empty text while the service is
            // stopped is shown blank, unless the placeholder is already up.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action))
         {
         
         }
         else if ("teldedor.classicalradio.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               // Errors replace the title text; a broadcast without a message changes nothing.
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Both ringtone outcomes are received, and neither changes the screen.
         if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         
         }
         else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action))
         {
         
         }
         
      }
   }
   
   /**
    * Applies playlist manager results. LOADED and EXPANDED adopt the list from the manager's
    * static slot with the effective modes, sync it with the service and redraw. NOT_LOADED starts
    * an expansion, and an expansion error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         boolean playCurrentPlaylist;
         
         if ("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before playlist is replaced, so it compares the service with the previous
            // list. A service with no list counts as one to update.
            playCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist loadedPlaylist = Audio51286_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               
               refreshList();
               updateShuffleIndicator(getEffectiveShuffleMode());
               updateRepeatIndicator(getEffectiveRepeatMode());
               // The loaded list is saved back at once, with its new modes and current index.
               savePlaylist();
               if (playCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               
               // After the swap the controls and the pause blinker are brought in line with the
               // service.
               updatePlaybackUi();
               if (audioService != null && isPlayingCurrentPlaylist())
               {
                  if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                  {
                     if (blinkHelper != null)
                     {
                        blinkHelper.start();
                     }
                  }
               }
            }
         }
         else if ("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved file could be used, so the list is built by expansion, which ends in
            // PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            playCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist loadedPlaylist = Audio51286_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               
               refreshList();
               updateShuffleIndicator(getEffectiveShuffleMode());
               updateRepeatIndicator(getEffectiveRepeatMode());
               // No save here, since the expand request asked the manager to save after expanding.
               if (playCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner stops even when the manager supplied no list.
            stopRefreshAnimation();
         }
         else if ("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("teldedor.classicalradio.Audio51286.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws for a status string that is not a PlaylistStatus name; only
               // ERROR_EXPANDING has an effect here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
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
   
   /**
    * Its onReceive body is empty, so any broadcast delivered to it has no effect.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
}
