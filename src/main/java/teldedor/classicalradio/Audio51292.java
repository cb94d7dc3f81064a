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
 * Receives clicks on the transport and mode buttons through onClick, taps on playlist rows through
 * onItemClick, and long presses on rows through onCreateItemContextMenu; all three listener roles
 * are passed to the PlaylistAdapter in refreshList.
 */
public class Audio51292 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending sound save. It differs from the storage
     * permission request codes 1 to 3 so the two flows never share a code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The empty body means the superclass version of this callback is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list shown in the RecyclerView; onServiceConnected may replace it with the service's own
     * instance when isSameAs holds, after which index and mode changes made here act on the
     * service's list as well.
     */
    private Playlist playlist;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * "material" style applies to this activity.
     */
    private static AndromoActivity.ThemeHelper reachabilityChecker = new AndromoActivity.ThemeHelper();
    private static boolean firstLaunch = true;

    private CacheSession cacheSession;

    /**
     * Maps a RingtoneManager type constant to the localized name used in error toasts. Any value
     * other than the three handled constants throws IllegalArgumentException, so callers must only
     * pass TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION, as saveAsSound receives from its
     * callers.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    private static String getEventName() {
        // Lowercasing the literal and adding the suffix always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared helper reports the "material"
        // style for this activity.
        return reachabilityChecker.hasStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names held in a string-array resource; how the superclass uses them is
        // decided there.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51292_activity_title);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means no station has been chosen yet; onCreate replaces it with the default
     * index, and the share actions use it to name the station when no track text is available.
     */
    int stationIndex = -1;

    /* Fields saved with the instance state. */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded and is saved across recreation so the menu looks the same after rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is showing; it is saved with the instance state so
     * onPrepareDialog refills the dialog after recreation, and onCreate then loads the playlist
     * with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog posts it back after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata lookup came back empty; isNewBadHtml uses it to
     * skip repeating a failed lookup for the same stream. It is volatile so a write from the task
     * callback is seen by every thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    private int displayRotation = -1;
    /**
     * Together with pendingTrackIndex, carries a sound-save request across the permission dialogs
     * and the settings screen; -1 means nothing is pending, and every path that ends the request
     * resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh create; it is
     * played at most once, by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle; several places compare it with the no_track string to
     * tell a placeholder from real status text, and it is saved so the title survives recreation.
     */
    private String statusText;

    /**
     * True only on a fresh create that did not come from a notification; the first track then
     * starts once the list and service are both ready, and the flag is cleared after that attempt.
     */
    private boolean playFirstOnStart;
    private boolean retainingInstance;

    /* Fields which don't need to be saved. */
    AudioItem trackInfoItem;
    /**
     * The metadata lookup currently running for the track-info dialog; cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; bindPending is set as soon as bindService is
     * called, so onStop unbinds even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created during field initialization on the thread that builds the activity, so runnables
     * posted to it run on that thread's looper; the dialog code uses it to defer work past the
     * current callback.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    /*
     * Fixed flags queried at several points; their results are not used.
     */

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldLogCache() {
        return false;
    }

    private static boolean shouldLogPlayback() {
        return true;
    }

    private static boolean shouldLogNowPlaying() {
        return true;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * When the refresh menu item exists its action view is swapped for a progress layout;
     * otherwise the request is remembered in startProgressWhenReady so onCreateOptionsMenu can
     * apply it once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; the pending flag is cleared as
     * well so a later menu creation does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /*
     * Blinks the current time text while playback is paused.
     */

    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time label between visible and hidden; since blinkOn starts
        // false, the first run hides it and the next one shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The Blinker decides the timing; this only starts it, and stopBlinking is what leaves the
     * label visible.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible after stopping so it is never left hidden in the middle of a
        // blink cycle.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service playing a different list, the controls return to an
            // idle state: seek disabled, both times "0:00", the no_track title and no blinking,
            // and the rows are redrawn so no row still looks active.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Before the service is prepared there is no duration, so the bar only resets to 0;
            // once prepared the bar's maximum is the duration and progress follows the position.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced by the service's now-playing text only when none is shown
                // or the placeholder is, so a status or error message already on screen is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText;

                // A position of -1 means the service has none to report; the bar then goes to 0
                // and the label reads "0:00". A position of 65000 would be shown as formatted by
                // TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int total = audioService.getDuration();
                timeText = (total != -1) ? TimeFormatter.format(total) : "0:00";
                setTotalTimeText(timeText);

                // Starts the one-second polling loop in progressUpdater, which keeps rescheduling
                // itself while the service reports that it is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are handled, so progress set from code does not seek
                    // back into the service; a seek is sent only when this playlist is the one
                    // playing, but the time label follows the thumb in either case.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons are set from the service's playing state, and updatePlayPauseButtons
            // also requires that the current playlist is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
    }

    /**
     * Only one of the two buttons is visible at a time; each is looked up lazily and skipped if
     * the layout has no such view.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the current playlist is playing.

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

    private boolean isNewBadHtml(final String url) {
        // True for any non-null URL other than the last one that failed; for example, if
        // lastBadHtml is "u1", then "u2" gives true and "u1" or null gives false.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean isCachedFile(final String path) {
        // The cache service turns the stored name into a full path, and the check is whether that
        // file exists on disk; it is false when the cache service is not bound or the name is null
        // or empty.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission is granted at install time, so older
        // versions always count as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * The pending values are stored first so they survive the trip to the system settings screen.
     * OK opens that screen for this package, and onActivityResult continues the save when
     * permission is now granted; Cancel, a dismissal or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:teldedor.classicalradio"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button id, while
     * dismissing the dialog by other means goes through the cancel listener.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dlg.show();
    }

    // ringtoneType here is the request code: 1 ringtone, 2 notification, 3 alarm.
    private void ensureStoragePermission(final int ringtoneType, final int trackIndex) {
        // The request is stored before the permission check so onRequestPermissionsResult, which
        // only gets the request code, can find which track to save.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // The system asks for an explanation after an earlier denial; the rationale dialog is
            // shown first and the real permission request is made only when the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            // The pending sound type doubles as the permission request code, so
                            // the result comes back as 1, 2 or 3 and onRequestPermissionsResult
                            // can choose the right sound type from it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission now
                                ActivityCompat.requestPermissions(Audio51292.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }

            // No explanation is needed, so the permission is requested at once; the early return
            // keeps the pending values for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // The permission is already held, so the save runs now: request code 1 saves a ringtone, 2
        // a notification sound and 3 an alarm sound, and any other code saves nothing.
        switch (ringtoneType) {
            case 1: {
                saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order — external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the target is a ringtone — and each failure shows a toast and
     * stops. Only when all pass does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void saveAsSound(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone is only useful on a device that can take calls, so without telephony only
        // notification and alarm sounds are allowed.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request codes 1 to 3 come from ensureStoragePermission and map to ringtone, notification and
     * alarm. An empty grantResults array, which happens when the request is interrupted, counts as
     * not granted. Other codes go to the superclass, and the pending request is cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                // The result code is ignored and the permission is checked again, since the
                // settings screen itself decides the outcome; when it is granted the flow
                // continues to the storage permission check for the saved track.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void loadPlaylist(final long maxAgeMilliSecs) {
        // The manager service loads the saved JSON file with the given age limit; it replies with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, in which case PlaylistManagerReceiver
        // calls expandPlaylist. onCreate passes 86400000, which is 24 × 60 × 60 × 1000 ms, or one
        // day.
        Intent intent = new Intent("teldedor.classicalradio.Audio51292.PlaylistManager.action.LOAD", null, this, Audio51292_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51292_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // The expander is built and stored as the manager's current playlist before the service
        // starts, so the service finds it in place; the resource array ids tell the service where
        // the track files, titles, descriptions and types are, and the result is saved to the JSON
        // file and announced as PLAYLIST_EXPANDED.
        Intent intent = new Intent("teldedor.classicalradio.Audio51292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51292_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio51292/playlist_8";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio51292_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51292_track_files);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51292_track_titles);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51292_track_descriptions);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51292_track_types);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51292_playlist.json");
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static current slot, so it is set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.classicalradio.Audio51292.PlaylistManager.action.SAVE", null, this, Audio51292_PlaylistManager.class);
        intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51292_playlist.json");
        Audio51292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences; when no position was saved the list scrolls to row
        // 0.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first row that is fully on screen is saved; when none is fully visible, -1 is
            // stored as 0 so restoreListPosition always gets a usable index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    // Player state and current track are stored only when a playlist exists, and
                    // commit writes them at once rather than in the background.
                    if (playlist != null) {
                        String value = playlist.playerState.name();
                        prefsEditor.putString("playerState", value);

                        int playlistTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", playlistTrack);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, and later calls only hand the existing adapter the new
     * playlist, so the RecyclerView keeps its adapter across reloads.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51292));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the position of the list.

        restoreListPosition();

        // Autoplay needs both the list and the service, so it waits until both are present;
        // onServiceConnected runs the same logic when the service arrives later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // If there's an explicit track we are to play, play it now.

        if (autoPlayTrack >= 0) {
            // A track starts only when the service is stopped, or paused on a different playlist,
            // so a track that is playing or paused on this same list is not interrupted;
            // autoPlayTrack is cleared either way so it is used once.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            if (!playFirstOnStart) {
                return;
            }

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        // Reached only after a play attempt, so the first-track autoplay happens at most once per
        // fresh launch.
        playFirstOnStart = false;
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // A negative index means the tap did not map to a row, so it is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio51292");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51292_activity_title);

        // The control bar layout is inflated into the stub; an inflated id of -1 (View.NO_ID) lets
        // the inflated view keep the id set in its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();

            if (inflated == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the station index has not been resolved yet.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // A saved trackInfoItem means a metadata lookup was running when the activity went
            // away, so it counts as getting track info even if the dialog was not yet shown.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last status line at once so the title is not blank until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            if (savedInstanceState == null) {
                // The autoplay extra is read only on a fresh create; after recreation it was
                // already used.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch gives true, while a recreation after rotation or a launch from
        // the playback notification gives false, so an existing session is not restarted.
        playFirstOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. The expandable flag is recomputed only on a fresh create,
        // since recreation restored it, and the spinner restarts only for an expand.
        if (Audio51292_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51292_track_types, R.array.Audio51292_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio51292_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51292_track_types, R.array.Audio51292_track_files);

            if (playlistExpandable) {
                // A day-old saved list is accepted normally; when track info is showing or being
                // fetched, an age limit of 0 is passed instead.
                long maxAgeMilliSecs = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays with
                // the persisted modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio51292/playlist_8";

                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio51292_track_files, R.array.Audio51292_track_titles, R.array.Audio51292_track_descriptions, R.array.Audio51292_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adMobLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme instead of using a
        // given color.
        applyThemeColors(-1);
    }

    /**
     * Dialog id 2 is the track-info view and id 3 the indeterminate "getting track info" progress;
     * onPrepareDialog fills id 2 and starts the lookup for id 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets the item;
                        // removeDialog discards the dialog so the next showDialog(3) builds a
                        // fresh one and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checked submenu items always follow the
        // persisted modes; any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);

        if (itemShuffle != null) {
            SubMenu subMenuShuffle = itemShuffle.getSubMenu();

            if (subMenuShuffle != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemShuffleMode = subMenuShuffle.findItem(id);

                if (itemShuffleMode != null) {
                    itemShuffleMode.setChecked(true);
                }
            }
        }

        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);

        if (itemRepeat != null) {
            SubMenu subMenuRepeat = itemRepeat.getSubMenu();

            if (subMenuRepeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // OFF and any mode not listed keep repeat_mode_off checked.
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem itemRepeatMode = subMenuRepeat.findItem(id);

                if (itemRepeatMode != null) {
                    itemRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items leave this false, so super.onOptionsItemSelected also receives them;
        // repeat items count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives with the new list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio51292");
                break;
            }

            case R.id.stop: {
                handled = true;

                // The stop command goes to the service as a start intent carrying its stop action;
                // the player's resulting state comes back through AudioServiceReceiver.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                handled = true;
                String shareText = "";

                // The share text is chosen in order: the service's now-playing text plus the link
                // for a web-link item; otherwise the playlist's current item through
                // buildNowPlayingText; otherwise the station name. For example, a prepared stream
                // with title "T" and a web link "u" gives the listening_to text for "T", then a
                // space, then "u".
                if ((audioService != null) && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentStream = audioService.getCurrentItem();

                    if ((currentStream != null) && currentStream.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentStream.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "" when nothing can be said, which lets callers fall back to the station name. A
     * title is extended with whichever of artist, album and year exist, for example "T (A, B, Y)",
     * "T (A, Y)", "T (B, Y)" or "T (Y)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // In this branch the title is never empty, so a web link always becomes the title,
                // a space and the URL; other items use the title alone.
                text = audioItem.isWebLink() ? ((title.length() > 0) ? title + " " : title) + audioItem.url : title;
            } else {
                // Without a title the item's URL is used when it has one; otherwise the text stays
                // empty and the method returns "".
                String uri = audioItem.url;

                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }

        // The result is wrapped in the listening_to string unless text stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id carries the action; an id of -1
        // means the item does not belong to a track, so it goes to the superclass.
        final int playlistIndex = item.getItemId();

        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 opens the track-info flow: the item is stored, and showing the progress dialog
        // makes onPrepareDialog start the metadata lookup for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);

                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent = null;

        // Groups 1 to 3 save the track as a ringtone, notification or alarm sound; write-settings
        // permission is checked first, then storage permission, and the group number doubles as
        // the request code.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }

                break;
            }

            case 4: {
                // Sharing a row falls back to the station name when the item has no title or URL,
                // and shows a toast when the item or playlist is missing.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Group 11 downloads a cacheable, non-live track and then plays it: the PLAY intent
            // for AudioService is wrapped in a PendingIntent that the cache service fires when the
            // download is ready, together with a second PendingIntent that reloads the playlist
            // file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the system treats them as distinct intents and they cannot overwrite
                        // each other.
                        int requestCode = RequestCodes.next();
                        final Playlist playlistCopy = playlist;
                        String playTitle = audioItem.title;

                        intent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlistIndex);
                        intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51292_PlaylistManager.getPrefix());

                        if ((playTitle != null) && !playTitle.isEmpty()) {
                            intent.putExtra("teldedor.classicalradio.extra.TITLE", playTitle);
                        }

                        Intent loadIntent = Audio51292_PlaylistManager.createLoadIntent(this, "Audio51292_playlist.json");
                        intent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // When the cache service is bound it is called directly; otherwise it is
                        // started with a DOWNLOAD intent carrying the same URL and autoplay
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
                                intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio51292");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Group 12 queues a download without autoplay, calling the bound cache service when it
            // exists and starting it otherwise.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                            intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.url);
                        }
                    }
                }

                break;
            }

            // Group 13 cancels a download only through a bound cache service; without one nothing
            // happens.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the chosen row the same way a row tap does.
            case 14:
            case 15: {
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio51292");
                break;
            }

            // Group 16 pauses only when the row is the current track of the list the service is
            // playing; the start position and resume flag are reset before the pause command is
            // sent.
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Group 17 stops under the same rule as pause: only the service's current track on
            // this playlist is affected.
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Group 18 restarts the current track from 0 and clears its cached size; for any other
            // row only the cached size is cleared, and only when the cache service is bound. The
            // rows are redrawn when either change happened.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean needRefresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        // Restart the current track from the beginning.

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(playlistIndex), 0);
                        }

                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(playlistIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Group 19 deletes the cached file for the track, through the bound cache service or
            // else through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }

                break;
            }

            default: {
                // Groups not handled here go to the superclass, whose return value is passed back.
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the selection as consumed, even when its checks
        // skipped the action.
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // The field is copied to a local so the whole menu is built from one playlist, even if a
        // broadcast replaces the field meanwhile.
        Playlist playlist = this.playlist;

        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Menu entries carry the track index as their item id and the action as their
                // group id; onContextItemSelected decodes both.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check
            // saveAsSound makes.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause means the scroll position, player state and current track are stored
        // every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    private SharedPreferences getAppPrefs() {
        // A named preferences file, separate from the per-activity preferences used for the list
        // position; it holds the shuffle and repeat modes.
        return getSharedPreferences("teldedor.classicalradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, String feedback) {
        // The mode is applied to the activity's list, and to the service's list if there is one;
        // the service's list is only reshuffled when there is no local list or when its order
        // differs from the local one, so a list shared by both is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences settings = getAppPrefs();

        if (settings != null) {
            final SharedPreferences.Editor preferencesEditor = settings.edit();

            if (preferencesEditor != null) {
                // The enum name is stored, and loadShuffleMode turns it back with valueOf.
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so rapid taps replace the message in place instead of stacking
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, String feedback) {
        // The mode goes to the service, the local list and the preferences, so all three agree for
        // the next track change and the next launch.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences settings = getAppPrefs();

        if (settings != null) {
            final SharedPreferences.Editor preferencesEditor = settings.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // SHUFFLE tints the icon with primaryColor and SEQUENTIAL with the muted secondaryColor;
        // any other value gets the plain icon in secondaryColor.
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btnShuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;

                case SHUFFLE:
                    color = this.primaryColor;
                    break;

                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both finally tinted with primaryColor by the
        // setColorFilter after the switch.
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (btnRepeat != null) {
            int color;

            switch (repeatMode) {
                case OFF: {
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }

                default: {
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            btnRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getAppPrefs();

        if (settings != null) {
            // Defaults to OFF when nothing was stored; valueOf requires the stored text to be an
            // exact RepeatMode name, and null comes back only when no preferences object is
            // available.
            final String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getAppPrefs();

        if (settings != null) {
            // Defaults to SEQUENTIAL when nothing was stored; like loadRepeatMode, it returns null
            // only when no preferences object is available.
            final String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The persisted mode wins; then the playlist's mode, then the service's, and OFF when none
        // of them exists.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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
        // Follows the same order as getRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private void applyThemeColors(int inputColor) {
        // With -1, primaryColor becomes the contrast color of the toolbar theme's color, so
        // controls stay readable on the bar; if the theme has no toolbar attribute the old
        // primaryColor is kept. Any other value is used directly.
        if (inputColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResourceId != 0) {
                inputColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, toolbarThemeResourceId));
                primaryColor = inputColor;
            }
        } else {
            primaryColor = inputColor;
        }

        // secondaryColor starts equal to primaryColor and becomes a muted blend when a toolbar
        // theme exists; it is used for the mode icons when their mode is off.
        secondaryColor = primaryColor;

        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResourceId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, toolbarThemeResourceId), primaryColor);
        }

        ImageView imgv = (ImageView) findViewById(R.id.play);

        if (imgv != null) {
            imgv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imgv = (ImageView) findViewById(R.id.pause);

        if (imgv != null) {
            imgv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        imgv = (ImageView) findViewById(R.id.prev);

        if (imgv != null) {
            imgv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imgv = (ImageView) findViewById(R.id.next);

        if (imgv != null) {
            imgv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imgv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imgv != null) {
            imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imgv = (ImageView) findViewById(R.id.indicator_repeat);

        if (imgv != null) {
            imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Resets only the bar and the current-time label; the total time and title are left alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Handles playback broadcasts from the service, registered in onStart and unregistered in
     * onStop. Every broadcast is ignored unless the service holds this screen's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
                intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of an AudioService.PlayerState constant for
                // valueOf to map it.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Preparing shows the pause button and clears progress early, so the controls
                    // react before the track actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked when playback stops, while the no_track
                        // placeholder is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        shouldLogPlayback();
                        // refreshPlaybackUi reads the new duration and position and restarts the
                        // one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // While paused the current time blinks to show that playback is on hold.
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so the row display follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    shouldLogProgress();
                }
            } else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldLogNowPlaying();
                String trackTitle = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder; a real title arriving while the service
                // is stopped is blanked unless the placeholder is already showing, matching the
                // Stopped handling above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares the lists only, so it is true while the service is paused or stopped on this
        // playlist as well as while playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
        // refreshPlaybackUi can see whether a real title is shown.
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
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

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The service gets this playlist and plays its current index, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio51292");
                }

                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.indicator_shuffle: {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            case R.id.prev: {
                // When the service is playing this list it moves to the previous track; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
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

                break;
            }

            case R.id.next: {
                // Same as prev: the service advances when it holds this list, otherwise the local
                // index moves as a manual advance.
                if (isPlayingCurrentPlaylist()) {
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

                break;
            }

            default: {
                break;
            }
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The current index is set before the adapter lookup, so the playlist and the adapter
            // agree on which row is active.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

        // Nothing is sent when the adapter has no item at the index or no service is connected.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
            startService(startIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent;
            // onServiceConnected then refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                this.bindPending = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    // Points the service at the freshly loaded playlist, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new list exist; when the service has no
        // list yet, the new list is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // When the service's list already matches the activity's, the new list is handed
                // over unchanged; otherwise the new list must be the same list as the service's,
                // or the method returns without changing the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is used when it still points at the item being
                    // played; otherwise the item is looked up in the new list, first by item and
                    // then by URL. For example, if the playing item's URL is now at position 5,
                    // index becomes 5 and the new list is set to it.
                    if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // The new list takes the service's player state so saved state and row display
                // follow the real playback.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: a list the manager has expanded is
        // expanded again, and a saved one is reloaded if it is under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51292_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written with the other fields.
        if (showingTrackInfo && (trackInfoView != null)) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept for a configuration change; onPause resets the
        // flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when the screen stops, unless the manager is already saving or
        // expanding and will write the file itself.
        if (playlistExpandable && !Audio51292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when a bind was only requested as well as when it completed, so a
        // pending bind is not left behind when the screen stops.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            this.bindPending = false;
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

        // Views are dropped so they are looked up again after a restart; the next setTrackTitle
        // and refreshPlaybackUi fetch them fresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinker restarts from onServiceConnected after the next bind if still paused.
        stopBlinking();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if it is not running; bindPending
        // stops a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
            this.bindPending = true;
            Intent serviceIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when absent; onStop unregisters them and
        // sets them to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // When this runs before the service connects, the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so its callback does not post dialog work after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog (id 2), each section — artist, album, year, the statistics field and
        // the description — shows its heading, divider and text only when its value is non-empty,
        // and is hidden otherwise. Nothing is filled unless the dialog is marked as showing.
        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null) {
                String title;

                // An untitled track shows the track_has_no_title string instead of an empty line.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }

                tv.setText(title);
            }

            {
                final View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View viewSpacer = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                final View viewHeading = trackInfoView.findViewById(R.id.album_heading);
                final View viewSpacer = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                final View viewHeading = trackInfoView.findViewById(R.id.year_heading);
                final View viewSpacer = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                final View viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                final View viewHeading = trackInfoView.findViewById(R.id.description_heading);
                final View viewSpacer = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog lays out its content; scrolling earlier would have no content
                        // height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }

                    if (viewSpacer != null) {
                        viewSpacer.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            return;
        } else if (id != 3) {
            return;
        }

        // For the progress dialog (id 3), the lookup depends on the type of the stored item.
        final AudioItem audioItem = trackInfoItem;

        // With no item to look up, the dialog is removed in a posted runnable so removal happens
        // after this preparation call has returned.
        if (audioItem == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }

            return;
        }

        // A live stream is looked up only when its URL differs from the last failed one; a null or
        // empty result records the URL as failed, and a repeat request for that URL shows the
        // dialog with empty metadata at once.
        if (audioItem.type.isLiveStream()) {
            if (isNewBadHtml(audioItem.url)) {
                trackInfoItem = audioItem;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public final void done(String url, TrackMetadata trackMetadata) {
                        if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) lastBadHtml = audioItem.url;
                        showTrackInfo(audioItem, trackMetadata);
                    }
                };

                StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.url});
                return;
            }

            showTrackInfo(audioItem, TrackMetadata.empty());
            return;
        }

        trackInfoItem = audioItem;
        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
            @Override
            public final void done(String url, TrackMetadata trackMetadata) {
                showTrackInfo(audioItem, trackMetadata);
            }
        };

        // For an asset the path is the playlist folder joined with the file name, e.g. folder
        // "Audio51292" and file "a.mp3" give "Audio51292/a.mp3"; with no folder the file name
        // alone is used.
        if (audioItem.isAsset()) {
            // An audio file in the asset folder; read its metadata from the file.

            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;

            try {
                String soundFile = audioItem.url;
                String audioFolder = playlist != null ? playlist.folder : null;
                String path = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + soundFile : soundFile;
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            fillTrackInfo(audioItem, TrackMetadata.empty());
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }

                return;
            }
        }

        // Maybe it's a streaming audio file.

        StreamInfoTask streamMetadataTask = new StreamInfoTask(listener);
        // Any track that is neither a live stream nor an asset is read as a stream URL by
        // StreamInfoTask.
        trackInfoTask = streamMetadataTask;
        streamMetadataTask.execute(new String[]{audioItem.url});
    }

    /**
     * Metadata fills the title and, for a live stream, the statistics block. Artist, album and year
     * come from a file's tags; onPrepareDialog hides the sections left empty.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String infoText;

        // TrackMetadata.empty() is compared by reference, so only that exact object, or null,
        // counts as no metadata.
        if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            // When the metadata has a song title it goes under the playlist title after a blank
            // line, e.g. "Station" and "Song" become "Station", an empty line, then "Song".
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + trackMetadata.getSongTitle() : audioItem.title;
            // Listener statistics are built only for live streams; a non-zero status reads as
            // online and zero as offline.
            infoText = !audioItem.type.isLiveStream() ? "" : new StringBuilder()
                    .append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            infoText = "";
        }

        trackInfoShoutcast = infoText;
        // Null metadata leaves artist, album and year empty, which onPrepareDialog hides.
        trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
        trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
        trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Clearing the task and item first means a later cancel of the progress dialog finds no
        // task and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        // The dialog work is posted to the handler so the swap from progress dialog to info dialog
        // happens on the handler's thread, after the callback returns; the scroll offset is reset
        // to the top for a new track.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                fillTrackInfo(audioItem, trackMetadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(audioItem.url);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container that onCreate used.
        LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adMobLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // A toolbar color of -1 leaves the control bar background unchanged; the title text color
        // is always passed on, and -1 there makes applyThemeColors derive colors from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout containerView = (LinearLayout) findViewById(R.id.music_controls);

            if (containerView != null) {
                containerView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's reference; refreshPlaybackUi and the
            // blink check run right away so the controls show the service's current state.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            shouldLogProgress();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service already holds a non-empty list that isSameAs this one, the
                // activity adopts the service's instance so both share the same index and state;
                // if the service has no list or an empty one, it is given the activity's list.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        // The service already holds this playlist; use its copy.

                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(shouldLogCache());
                        shouldLogCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service has no files. Give it the activity's list.

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(shouldLogCache());
                }

                shouldLogCache();

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as refreshList: play only when the service is stopped, or paused on
                // another list, so a session in progress is never interrupted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                // An explicit autoplay track wins over playing the first track, and both flags are
                // cleared so neither runs again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    playFirstOnStart = false;
                } else if (playFirstOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }

                    playFirstOnStart = false;
                }
            }

            // The mode icons are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second and reschedules itself only while playing, so a pause, a
     * stop or a cleared seek bar ends the loop; a position of -1 sets progress -1, which the bar
     * clamps to 0, and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

                shouldLogProgress();
            }
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is taken from the binder, then told to use the shared cache file
            // and to merge in and delete this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio51292_cache.dat");
            shouldLogCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache session is dropped when the connection is lost; cacheService keeps its
            // last value.
            cacheServiceBound = false;
            cacheSession = null;
            shouldLogCache();
        }
    };

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the new list
     * with the persisted modes, NOT_LOADED falls back to expanding, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the previous list; a service with no list counts as the same list.
                boolean isPlayingSamePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio51292_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved again straight away, so the file reflects the modes
                    // and index just applied.
                    savePlaylist();

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldLogPlayback();
                    refreshPlaybackUi();
                    shouldLogProgress();

                    // Blinking restarts when the service is paused on the newly loaded list, since
                    // refreshPlaybackUi does not start it.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }

                    shouldLogCache();
                }
            } else if ("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingSamePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio51292_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldLogCache();
                }

                // The spinner started by expandPlaylist stops here whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("teldedor.classicalradio.Audio51292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf requires the status extra to be an exact PlaylistStatus name; other
                    // error statuses do nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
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
            shouldLogCache();
        }
    }

    /**
     * Checks, on a background thread, the cache record of every playlist item against the files on
     * disk and the player's state, and reports whether anything changed so onPostExecute can
     * redraw the rows. It reads everything through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51292 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isAnyChanged = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && isAnyChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean isAnyChanged = false;

            // Nothing can be checked without both a playlist and a cache service, and the task
            // then returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isStorageAvailable = NetworkState.isCacheCheckEnabled();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is used as the
                    // current item, and isCurrentPlaylist is false in that case, so the
                    // current-item rules below do not apply to any row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = activity.playlist.size();

                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; (i < numberOfTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String trackAddress = item.url;
                        boolean isMatching = item.isSameItem(currentItem);

                        if (activity.cacheService.containsItem(trackAddress)) {
                            CacheItem cacheEntry = activity.cacheService.getItem(trackAddress);

                            // A complete entry whose file is gone, or whose storage check is
                            // disabled, is marked incomplete; a DOWNLOADED entry that is not yet
                            // complete is marked complete if its file exists and reset to NONE
                            // otherwise.
                            if (cacheEntry.complete) {
                                if (!(isStorageAvailable && activity.isCachedFile(cacheEntry.fileName))) {
                                    activity.cacheService.setItemComplete(trackAddress, false);
                                    isAnyChanged = true;
                                }
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isStorageAvailable && activity.isCachedFile(cacheEntry.fileName)) {
                                    activity.cacheService.setItemComplete(trackAddress, true);
                                } else {
                                    activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.NONE);
                                }

                                isAnyChanged = true;
                            }

                            CacheItem.CacheState state = cacheEntry.state;

                            // QUEUED entries are queued again when downloads are allowed; an entry
                            // still marked PLAYING or STREAMING that is not the service's current
                            // item is set to STOPPED.
                            if (isDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isMatching)) {
                                activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.STOPPED);
                                isAnyChanged = true;
                            }
                        }

                        // The service's current item takes its state from the player: STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused.
                        if (isCurrentPlaylist && isMatching) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.PLAYING);
                                }

                                isAnyChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.PAUSED);
                                isAnyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: complete entries with a missing
                    // file are marked incomplete, and DOWNLOADED ones are marked complete or reset
                    // to NONE.
                    int numberOfTracks = activity.playlist.size();

                    for (int i = 0; (i < numberOfTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String trackAddress = item.url;

                        if (activity.cacheService.containsItem(trackAddress)) {
                            CacheItem cacheEntry = activity.cacheService.getItem(trackAddress);

                            if (cacheEntry.complete) {
                                if (isStorageAvailable && activity.isCachedFile(cacheEntry.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemComplete(trackAddress, false);
                            } else {
                                if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (isStorageAvailable && activity.isCachedFile(cacheEntry.fileName)) {
                                    activity.cacheService.setItemComplete(trackAddress, true);
                                } else {
                                    activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.NONE);
                                }
                            }

                            isAnyChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is boxed into the Object result, which onPostExecute unboxes.
            return isAnyChanged;
        }
    }
}
