/*
 * Runs a screen that lists the tracks of one playlist in a RecyclerView and mirrors a bound
 * AudioService in the seek bar, time labels, title and play/pause buttons, sending user actions to
 * that service as intents. onStart binds the service and registers local receivers for player,
 * ringtone and playlist-manager broadcasts, and onStop undoes each of these, so broadcast-driven
 * updates arrive only between those two calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio51279_PlaylistManager; those results come back through
 * PlaylistManagerReceiver and reach the service through syncPlaylists. Shuffle and repeat modes
 * are stored in shared preferences and pushed to both the activity's and the service's playlist,
 * while a per-row context menu sets sounds after permission checks, shares text, shows track info
 * dialogs and drives the audio cache service.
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

public class Audio51279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, which means no station has been chosen yet; onCreate then replaces it with
     * StationNames.getDefaultIndex, and the share actions use it for their fallback text.
     */
    int stationId = -1;
    /**
     * Holds request code 1, 2 or 3 (ringtone, notification or alarm) while a permission dialog or
     * the system settings screen is open. -1 here, or in pendingPosition, means nothing is
     * pending, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row whose sound is being set. It survives the round trip through the permission
     * callbacks, which receive only the request code.
     */
    private int pendingPosition = -1;
    /**
     * Last text given to setTrackTitle, even when no title view exists. It is saved in instance
     * state and compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. After onServiceConnected or the playlist broadcasts it can be
     * the very object the service holds, so changes made to one are then seen by both.
     */
    private Playlist playlist;
    /**
     * View caches looked up lazily. onStop nulls seekBar and titleView so they are found again
     * after the activity restarts, and playTrack nulls titleView so updatePlaybackUi refreshes the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * All three receivers use this local manager, so only broadcasts sent inside this process
     * reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused for mode messages, so a new message replaces the text of the one showing
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int swatchColor;
    /**
     * tintColor colours the main controls and accentTintColor the shuffle and repeat indicators in
     * their off state. Both start with the same value until applyToolbarColors derives them from
     * the toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    private int accentTintColor = 0xdfffffff;

    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null the cache menu groups send intents to
     * AudioCacheService instead of calling it directly, and cachedFileExists returns false.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a service after onServiceDisconnected; each use is null-checked.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true on connection, and bindPending is set whenever bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags control which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Flipped by each blinker tick, so currentTimeView alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it, such as the
     * dialog updates in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand. It gates the refresh action, the save in onStop and the reload in onRestart, and it
     * is kept in instance state.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshAnimation checks it to decide whether to defer the animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content of the track info dialog (id 2). It is filled by showTrackInfo, read by
     * onPrepareDialog, and saved and restored so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open. It is saved as
     * "GettingTrackInfo", and a non-null value after a restore makes onCreate skip the one-day max
     * age when loading.
     */
    AudioItem pendingItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask loadTask;
    /**
     * URL of the last live stream whose metadata fetch returned nothing, so isNewBadHtml can skip
     * refetching it. It is volatile so a write made on another thread is visible here.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    private static boolean isFirstRun = true;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. -1
     * means none; it is consumed by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists and
     * restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * This builds "title (composer, conductor, orchestra)", leaving out empty parts. For example,
     * title "Sonata", composer "Composer A" and orchestra "Orchestra B" give "Sonata (Composer A,
     * Orchestra B)". A web URL is appended after a space. Without a title only the URL is used,
     * and the result is wrapped in the listening_to string unless it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String composer = audioItem.album;
                String conductor = audioItem.artist;
                String orchestra = audioItem.year;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveConductor = conductor != null && conductor.length() > 0;
                boolean haveOrchestra = orchestra != null && orchestra.length() > 0;
                if (haveComposer || haveConductor || haveOrchestra) {
                    title += " (";
                    if (haveComposer) {
                        title += composer;
                        if (haveConductor) {
                            title += ", " + conductor;
                        }
                        if (haveOrchestra) {
                            title += ", " + orchestra;
                        }
                    } else if (haveConductor) {
                        title += conductor;
                        if (haveOrchestra) {
                            title += ", " + orchestra;
                        }
                    } else if (haveOrchestra) {
                        title += orchestra;
                    }
                    title += ")";
                }
                boolean hasWebUrl = audioItem.isWebLink();
                if (hasWebUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlaying = title;
            } else {
                String song = audioItem.url;
                if (song != null && song.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        // The string is formatted even for an empty nowPlaying but is returned only when there is
        // text. Callers test for the empty result and substitute the station name.
        String status = getString(R.string.listening_to, nowPlaying);

        return nowPlaying.length() > 0 ? status : "";
    }

    /**
     * Records the request code and row first so the asynchronous paths (dialog buttons,
     * onRequestPermissionsResult) know which sound to set. When storage access is already granted,
     * codes 1, 2 and 3 map to ringtone, notification and alarm at once and the pending state is
     * cleared; any other code does nothing there. Otherwise the request either goes through an
     * explanation dialog, when the platform asks for a rationale, or is made directly.
     */
    private void handleStoragePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system answers in onRequestPermissionsResult with this code,
                                // and that method then reads pendingPosition for the row.
                                ActivityCompat.requestPermissions(Audio51279.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            // Negative and any other button drop the pending request, so a later
                            // result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the granted case has already finished synchronously.
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio51279_playlist.json, passing maxAge in
     * milliseconds: onCreate passes one day or 0, and onRestart one day. The answer arrives later
     * on playlistReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("teldedor.classicalradio.Audio51279.PlaylistManager.action.LOAD", null, this, Audio51279_PlaylistManager.class);
        loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51279_playlist.json");
        loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the info task callbacks and from the asset error path. It clears loadTask and
     * pendingItem at once so onSaveInstanceState no longer records a fetch in progress. The dialog
     * work is posted to handler so it runs on the UI thread: the progress dialog (3) is removed,
     * the trackInfo fields are filled, and dialog 2 is shown, which onPrepareDialog then populates
     * from those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        loadTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            final Runnable doShowTrackInfo = new Runnable() {
                @Override
                public void run() {
                    Audio51279.this.removeDialog(3);
                    String meta;
                    // Null and the object returned by TrackMetadata.empty() (compared by
                    // reference) are treated alike: only the item's own title is shown and the
                    // stream statistics are empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        meta = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        final String EOL = System.getProperty("line.separator");
                        String title = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream is added below the item title after a
                            // blank line, for example "Station" then an empty line, then "Song".
                            title += EOL + EOL + metadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A non-zero status reads as online. Listener counts and bitrate follow,
                        // one per line.
                        meta = Audio51279.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        meta += EOL + Audio51279.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        meta += EOL + Audio51279.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        meta += EOL + Audio51279.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        meta += EOL + Audio51279.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream statistics are kept only for live streams; any other type gets an
                    // empty string, which makes onPrepareDialog hide that section.
                    trackInfoShoutcast = audioItem.type.isLiveStream() ? meta : "";
                    // Null metadata gives empty artist, album and year, which hides those sections
                    // in the dialog.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = audioItem.description;
                    // A freshly fetched dialog starts at the top. onPrepareDialog scrolls to this
                    // value, and onSaveInstanceState overwrites it while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio51279.this.showDialog(2);
                    isNewBadHtml(audioItem.url);
                }
            };
            handler.post(doShowTrackInfo);
        }
    }

    /**
     * Shows sequential mode in the muted accent colour and shuffle in the full tint. The shuffle
     * case keeps whatever drawable is set, and any other value returns early after applying the
     * accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, reshuffling for
     * SHUFFLE. The service's list is reshuffled only when hasSameOrder says its order differs from
     * the activity's, so a list that already matches is not shuffled a second time. The mode is
     * then written to PLAYLIST_MODE with commit, which writes synchronously. A toast appears only
     * for a non-empty message, which the options menu avoids by passing null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
            // With no activity playlist to compare against, the service list is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the accent colour, one-track mode shows the repeat-one
     * icon in the full tint, and all-tracks mode shows the plain icon in the full tint. Any other
     * value gets the plain icon in accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, this gives the service its mode through setRepeatMode rather than
     * through its playlist. The activity's playlist, the icon and the REPEAT_MODE preference are
     * then updated in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives. Back
     * or a tap outside reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this activity's playlist, so playback of another list shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingCurrentPlaylist();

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
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service builds for it. CacheSyncTask calls it for each cached track, off the UI
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last failed live stream. A null lastBadHtml makes
     * every non-null URL new, and a null URL is never new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used from onContextItemSelected when Settings.System.canWrite is false. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then rechecks
     * and continues to handleStoragePermission with the stored code and row. Setting a sound
     * therefore needs both permissions, the settings one first.
     */
    private void handleWriteSettingsPermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        pendingPosition = arg;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:teldedor.classicalradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's list does not match the activity's field, the new list is
                // handed over only if isSameAs reports it is the same list; otherwise the method
                // returns and leaves the service alone. PlaylistManagerReceiver assigns playlist
                // before calling, so here the field and newPlaylist are the same object.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item still equals the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by equality and then by URL. For example, if the service's index
                    // 2 no longer holds its current item and that item is at 4 in the new list,
                    // index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so saveListPosition and the
                // manager's save record what the service is doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-over to the service clears its start position. Every other setPlaylist call
            // in this class does the same.
            audioService.startPosition = 0;
        }
    }

    /**
     * The Toast is created once with empty text and then retargeted. Null or empty messages are
     * ignored.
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no custom colour, so the tint is the contrast colour of the toolbar theme; when the
     * theme attribute is missing, tintColor keeps its previous value. A custom colour whose int
     * value is -1 is handled like no colour. The accent colour is a muted mix of the theme colour
     * and the tint, or the tint itself without a theme. The transport controls and labels get the
     * tint and the shuffle and repeat indicators the accent, until updateShuffleIcon and
     * updateRepeatIcon recolour those two by mode.
     */
    private void applyToolbarColors(int customWindowColor) {
        if (customWindowColor == -1) {
            int windowTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (windowTheme != 0) {
                customWindowColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, windowTheme));
                tintColor = customWindowColor;
            }
        } else {
            tintColor = customWindowColor;
        }

        accentTintColor = tintColor;
        int textTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (textTheme != 0) {
            accentTintColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, textTheme), tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream, and, for ringtones only, that the device
     * has telephony. Each failure shows a long toast naming the sound type. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
     * through RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetSound(int position, int type) {
        if (isExternalStorageReady()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (type != RingtoneManager.TYPE_RINGTONE || hasPhoneService()) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the activity playlist's cursor even when no service is available, but starts playback
     * only if the adapter has an item at the row and audioService is set. The service then gets
     * this playlist with start position 0 and no resume, followed by a play intent carrying
     * TRACK_INDEX. If the connection has dropped, it is bound again and onServiceConnected
     * refreshes the UI; otherwise updatePlaybackUi runs now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updatePlaybackUi take the now-playing text from the service
            // instead of keeping the old title.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Links the activity to AudioService. On connection it shares playlists where it can, resumes
     * blinking if this list is paused, consumes a pending auto-play request, and refreshes the
     * mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // reference.get() can yield null, which is why each later step checks audioService.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // An empty service takes the activity's playlist. If the service already holds the
            // same list, the activity adopts the service's object so both refer to one instance,
            // and the adapter shows it. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track requested through the "AutoPlayTrack" extra takes priority over
                // playFirstPending. Playback starts only when the service is stopped, or paused on
                // another playlist. Both are cleared either way, so it happens only once per
                // request.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Whichever of refreshList and this method first runs with both a playlist and a
                // service consumes the request.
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
            // Icons are refreshed here because the playlist and service now available can change
            // the effective modes.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the localized name of a sound type for toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException; the callers in this class pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(res);
    }

    /**
     * Makes the cache service available to cachedFileExists, CacheSyncTask and the cache menu
     * groups. On connection it calls selectFile with the shared cache file and then mergeAndDelete
     * with this activity's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio51279_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and the session but leaves cacheService set.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. It is started while this
     * playlist is paused and stopped on play, prepare, stop, and in onStop; the tick timing
     * belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so a pause ends the chain. A position of -1 is passed to the seek bar while the
     * label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated before the view lookup, so the text survives in instance state even
     * when no title view exists.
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
     * Builds a template playlist (path "Audio51279/playlist_13", the current modes, this class as
     * owner) and stores it in the manager's static slot, the same slot PlaylistManagerReceiver
     * reads back. It then sends EXPAND with the ids of the track resource arrays and asks for the
     * result to be saved. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("teldedor.classicalradio.Audio51279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51279_PlaylistManager.class);
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio51279/playlist_" + 13;
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getEffectiveShuffleMode();
        pe.repeatMode = getEffectiveRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio51279_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51279_track_files);
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51279_track_titles);
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51279_track_descriptions);
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51279_track_types);
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51279_playlist.json");
        expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved list position. With a playlist and a service present, a pending auto-play row or
     * play-first request starts playback only when the service is stopped, or paused on another
     * list. Either request is cleared even when nothing plays; the early return leaves state
     * untouched when neither is pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51279));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while the list position uses
     * this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("teldedor.classicalradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a mode whenever preferences are available, defaulting to OFF, so
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * As with repeat, the stored value or its SEQUENTIAL default wins whenever preferences are
     * available; the playlist and service are consulted only without them.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, reported when no row is fully visible, is stored as
     * 0. With a playlist it also stores the player state name and current index. commit writes
     * synchronously, which matters because onPause calls this.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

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

    /**
     * Resets both the bar and the label, finding the bar first if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The gate for most UI updates and for the prev and next buttons: the service must exist and
     * isSameAs must match its playlist to the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the activity's playlist in the manager's static slot and then sends SAVE with the
     * file name. The PLAYLIST_SAVED reply needs no action in the receiver.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("teldedor.classicalradio.Audio51279.PlaylistManager.action.SAVE", null, this, Audio51279_PlaylistManager.class);
        saveIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51279_playlist.json");
        Audio51279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage is reported as not ready.
     */
    private static boolean isExternalStorageReady() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Swaps the refresh action for a progress layout. Before the menu exists it only sets
     * progressWhenReady, which onCreateOptionsMenu honours and instance state keeps across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up seekBar on every call. When the service plays this playlist it enables seeking, and
     * once prepared sets max to the duration, shows position and total time, and starts
     * progressUpdater if playing. Otherwise the controls reset to their idle state and the list
     * redraws. A missing seek bar skips everything.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no cached title view,
                    // no status, or the no_track placeholder, so a title already set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is playing; programmatic setProgress calls are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Runs only when currentTimeView is cached, and leaves the label visible so it is not stuck
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51279");
    }

    /**
     * Each entry's item id is the row position and its group id selects the action that
     * onContextItemSelected performs. This method adds group 6 (track info) only for a non-null
     * item, ringtone only on devices with telephony, and the others according to the enable flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51279_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is ignored and
     * the permission is checked again; if granted with a pending request, the flow continues to
     * the storage permission step, and otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    handleStoragePermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service at its current index, or 0 without a
     * playlist. Pause and stop just send actions. Prev and next go through the service when it
     * plays this list; otherwise only the activity playlist's cursor moves and the list redraws.
     * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51279");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * The item id is the row and the group id the action. Groups 1 to 3 set sounds, 4 shares, 6
     * shows info, 11 to 13 and 19 drive the cache, 14 to 15 play, 16 pauses, 17 stops, and 18
     * restarts. A known group returns true even when its guard skipped the action; an unknown
     * group or NO_POSITION goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id != RecyclerView.NO_POSITION) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The settings permission is checked first, because
                        // handleWriteSettingsPermission leads back into handleStoragePermission
                        // through onActivityResult.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, id);
                        } else {
                            handleWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, id);
                        } else {
                            handleWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, id);
                        } else {
                            handleWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    // An item that produces no title or URL is shared as listening
                                    // to the current station.
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = audioItem;
                            Audio51279.this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching and
                            // replacing an earlier one, since PendingIntent matching ignores
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51279_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
                            }

                            // The playlist load request travels inside the autoplay intent as a
                            // separate PendingIntent with its own request code.
                            Intent playlistIntent = Audio51279_PlaylistManager.createLoadIntent(this, "Audio51279_playlist.json");
                            autoPlayIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same URL
                                // and autoplay intent go to AudioCacheService as a DOWNLOAD
                                // intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio51279");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51279");
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()));
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing; other rows do nothing.
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()));
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean doRefresh = false;
                        // Restarting the current track seeks to 0 and resets its cached size to 0.
                        // For another row only the size is reset, and only with a bound cache
                        // service. The list redraws when anything changed.
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(id), 0);
                            }
                            doRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(id), 0);
                                doRefresh = true;
                            }
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control stub, wires the buttons, sets up the list, restores saved state, reads
     * the auto-play row on a fresh start only, and then obtains the playlist, either directly from
     * resources or through the manager service. The colours are applied last, once the control
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51279_activity_title);
        boolean restoreInfo = false;
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of assigning
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent playIntent = getIntent();
        if (playIntent != null) {
            if (savedInstanceState == null) {
                // Reading the extra only on a fresh start keeps a rotation from replaying the
                // requested track.
                autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            }
            playIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // If the manager is not loading or expanding, an expandable playlist is loaded asynchronously and
        // arrives through PLAYLIST_LOADED. A fixed playlist is built synchronously from the track
        // resource arrays.
        if (!Audio51279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51279_track_types, R.array.Audio51279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While a track info dialog is
                // showing or being fetched, 0 is passed instead.
                boolean reload = !showingTrackInfo && !restoreInfo;
                long maxAge = 24 * 60 * 60 * 1000L;
                maxAge = reload ? maxAge : 0L;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio51279/playlist_" + 13;
                final Playlist.PlaylistExpander pe = expander.fromResources(this, R.array.Audio51279_track_files, R.array.Audio51279_track_titles, R.array.Audio51279_track_descriptions, R.array.Audio51279_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getEffectiveShuffleMode();
                pe.repeatMode = getEffectiveRepeatMode();
                pe.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can show the list and handle auto-play
                // before the service connects.
                playlist = pe.build();
                refreshList();
            }
        } else {
            // After recreation the restored values are kept; only a fresh start recomputes
            // expandability.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51279_track_types, R.array.Audio51279_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion started by an earlier instance is still running, so its animation is
            // resumed here.
            if (Audio51279_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the task and removes the dialog, so the next
     * showDialog(3) builds it anew and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            Audio51279.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is promoted to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a deferred animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so refreshList scrolls back to it when
     * PLAYLIST_EXPANDED arrives. Repeat entries need a playlist; shuffle entries leave handled
     * false, so the base class also sees them. Share builds text from the prepared service, then
     * from the activity's current item, then from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio51279");
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.share) {
            handled = true;
            String text = "";
            // A web-link URL is appended after the now-playing text, separated by one space when
            // both exist.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = formatNowPlaying(audioItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position so refreshList and restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section (artist, album, year, stream stats, description) shows its
     * heading, divider and text only when the text is non-empty, and the description's scroll
     * position is restored after layout. For dialog 3 the fetch starts here, because the framework
     * calls this method each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the ScrollView has laid out its
                                // new text; scrolling earlier would be limited by the old content
                                // height.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem audio = pendingItem;
                    // Live streams are fetched only when their URL is not the last failed one. The
                    // callback records failures, so reopening the same stream shows empty stream
                    // details at once instead of waiting for another failing fetch.
                    if (audio.type.isLiveStream()) {
                        if (isNewBadHtml(audio.url)) {
                            pendingItem = audio;
                            TrackInfoTask.Callback cb = new TrackInfoTask.Callback() {
                                @Override
                                public void done(String url, TrackMetadata metadata) {
                                    if (metadata == null || metadata == TrackMetadata.empty()) lastBadHtml = url;
                                    showTrackInfo(audio, metadata);
                                }
                            };
                            final StreamMetadataTask task = new StreamMetadataTask(cb);
                            loadTask = task;
                            task.execute(new String[]{audio.url});
                            // Returning here keeps the empty-metadata fallback below from also
                            // running.
                            return;
                        }
                        showTrackInfo(audio, TrackMetadata.empty());
                    } else {
                        pendingItem = audio;
                        TrackInfoTask.Callback cb = new TrackInfoTask.Callback() {
                            @Override
                            public void done(String url, TrackMetadata metadata) {
                                showTrackInfo(audio, metadata);
                            }
                        };
                        if (audio.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(cb);
                            loadTask = task;
                            try {
                                String assetPath = audio.url;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "music" and URL "a.mp3" open "music/a.mp3". A null or
                                // empty folder leaves the URL unchanged.
                                String basePath = playlist != null ? playlist.folder : null;
                                if (basePath != null && !"".equals(basePath)) {
                                    assetPath = basePath + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable doShowTrackInfo = new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audio, TrackMetadata.empty());
                                        }
                                    };
                                    handler.post(doShowTrackInfo);
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(cb);
                            loadTask = task;
                            task.execute(new String[]{audio.url});
                        }
                    }
                } else {
                    // With no pending item, as after a restore once the fetch has finished, the
                    // leftover progress dialog is removed on the next UI cycle.
                    if (handler != null) {
                        final Runnable doShowTrackInfo = new Runnable() {
                            @Override
                            public void run() {
                                Audio51279.this.removeDialog(3);
                            }
                        };
                        handler.post(doShowTrackInfo);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the effective mode. Any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem actionShuffle = menu.findItem(R.id.shuffle_mode);
        if (actionShuffle != null) {
            SubMenu actionShuffleMenu = actionShuffle.getSubMenu();
            if (actionShuffleMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem actionShuffleModeOn = actionShuffleMenu.findItem(modeItemId);
                if (actionShuffleModeOn != null) {
                    actionShuffleModeOn.setChecked(true);
                }
            }
        }
        MenuItem actionRepeat = menu.findItem(R.id.repeat_mode);
        if (actionRepeat != null) {
            SubMenu actionRepeatMenu = actionRepeat.getSubMenu();
            if (actionRepeatMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem actionRepeatModeSingle = actionRepeatMenu.findItem(modeItemId);
                if (actionRepeatModeSingle != null) {
                    actionRepeatModeSingle.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for the stored row when the first result is granted. An
     * empty results array, as from an interrupted request, counts as denied. The pending state is
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides the work: EXPANDED expands
     * again, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio51279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDay = 24 * 60 * 60 * 1000L;
                loadPlaylist(oneDay);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is captured only while it is showing; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
     * needed, and the connection callback fills audioService. Each receiver is registered once,
     * guarded by its null check, and the final UI refresh uses whatever service reference survives
     * from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent serviceIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * cache syncing, unbinds and unregisters everything onStart set up, and drops the cached views
     * so they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            final boolean busy = Audio51279_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed even while the bind is only pending, because bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        stopRefreshAnimation();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    /**
     * -1 means no swatch colour, so only the tint colours are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int newSwatchColor, int customWindowColor) {
        if (newSwatchColor != -1) {
            swatchColor = newSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(customWindowColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlists produced by the manager service. LOADED and EXPANDED swap in the new list
     * with the old modes, sync it to the service, redraw the list and icons, and reassign it to
     * the service if that service had no list or the old one. LOADED also saves and refreshes the
     * playback UI; EXPANDED stops the refresh animation. NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, since afterwards isSameAs would compare the
                // service with the new list.
                final boolean playingThisOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap because getEffective* can fall back to the
                // playlist's own fields.
                final Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getEffectiveShuffleMode();
                final Playlist newPlaylist = Audio51279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylists(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    savePlaylist();
                    if (playingThisOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingThisOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getEffectiveShuffleMode();
                final Playlist newPlaylist = Audio51279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylists(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (playingThisOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("teldedor.classicalradio.Audio51279.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs handling, to stop the
                    // animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. Preparing
     * shows the pause button and resets progress, Playing refreshes the whole UI, Paused starts
     * blinking, and Stopped resets progress and blanks a real title; the list then redraws for
     * every state. Position updates move the bar, and text changes update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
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
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped a real
                // title is blanked rather than replaced, matching the Stopped state handling.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio51279 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With an audio
         * service it reconciles completion flags with files on disk, requeues queued downloads,
         * marks non-active playing entries as stopped and gives the active track its play state;
         * without one it only reconciles completion. For example, an entry marked complete whose
         * file is gone becomes incomplete and the list redraws. Cancellation ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isCacheCheckEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean audioBusy = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is playing another list;
                    // audioBusy guards every use of isActive anyway.
                    AudioItem activeItem = audioBusy ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isActive = track.isSameItem(activeItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.complete) {
                                    // A complete entry loses completion when cache checks are
                                    // disabled or its file is missing. A DOWNLOADED entry becomes
                                    // complete when its file exists and drops to NONE otherwise.
                                    if (!(storageAvailable && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setItemComplete(url, false);
                                        modified = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // Requeues only when downloads are allowed and the track is
                                // cacheable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the active track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioBusy || !isActive)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            if (audioBusy && isActive) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the active track is neither playing nor paused, its
                                    // cache state is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, playState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.complete) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only for an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
