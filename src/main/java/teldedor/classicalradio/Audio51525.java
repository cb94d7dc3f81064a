/*
 * Shows a playlist of audio tracks, drives a bound AudioService to play them, and keeps the
 * controls in step with the service through local broadcasts. The playlist is either built at once
 * from resource arrays or obtained from Audio51525_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, whose results come back to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers; onServiceConnected then reconciles the activity's playlist with the
 * service's and may start a track; onStop saves the playlist, unbinds and unregisters. Shuffle and
 * repeat modes are kept in shared preferences and mirrored into both the local and the service
 * playlist. Per-track context actions open a track-info dialog fed by background metadata tasks,
 * set a track as a system sound behind two permission steps, or drive cache downloads through
 * AudioCacheService.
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

public class Audio51525 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Relative folder given to every PlaylistExpander here, both when the list is built directly
	 * in onCreate and when it is expanded by the playlist manager.
	 */
	private static final String PLAYLIST_FOLDER = "Audio51525/playlist_2";
	/**
	 * Same file name is sent with LOAD, EXPAND and SAVE, and with the load intent embedded in a
	 * cache-download play action, so all of them refer to one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio51525_playlist.json";
	/**
	 * Cache file selected on the cache service as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Placeholder for primaryColor and secondaryColor until applyThemeColors runs at the end of
	 * onCreate and again whenever the toolbar swatch arrives.
	 */
	private static final int COLOR_UNSET = 0xDFFFFFFF;

	private static final String EVENT_CATEGORY = "Audio";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; sent as the maximum playlist age on LOAD from
	 * onCreate and onRestart.
	 */
	private static final int PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String ACTIVITY_ID = "Audio51525";

	/**
	 * Preference keys in the file returned by getPrefs; the stored values are enum constant names,
	 * read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids handled by onCreateDialog and onPrepareDialog; the info dialog and its progress dialog
	 * must keep distinct ids because showDialog caches a dialog per id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_OPENING_HTML = 3;

	// Request codes for setting a track as a sound
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * These values double as runtime-permission request codes and as pendingPermissionRequest, so
	 * onRequestPermissionsResult and performPermittedAction can map them back to a RingtoneManager
	 * type; they also equal the context-menu group ids 1 to 3.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Activity-result code for the system write-settings screen, kept apart from 1 to 3 so
	 * onActivityResult can recognise the return.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so one helper is shared by all instances; only isParentReachable queries it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private static boolean firstRun = true;

	// Updates the seek bar and the current time while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Reads the position straight from the service; -1 from getPosition means no position,
			// in which case the time text is reset to 0:00.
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
					// Reposts itself every 1000 ms only while the service reports playing, so the
					// loop ends by itself on pause or stop and is restarted by refreshPlaybackUi.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Flags
	private boolean shareActionEnabled = true;
	/**
	 * Together with shareMenuEnabled these gate both which entries onCreateItemContextMenu adds
	 * and whether onContextItemSelected acts on a chosen entry.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// State info
	private int displayRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog displays: showTrackInfo fills them,
	 * onPrepareDialog renders them, and onSaveInstanceState/onCreate carry them across recreation
	 * under matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; non-null means the progress dialog is in use. It is
	 * saved as "GettingTrackInfo" so a recreated activity restarts the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task currently fetching track details; cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live stream whose metadata fetch produced nothing; isNewHtml refuses that URL so
	 * the next request shows basic info without refetching. Volatile because it is written from
	 * the metadata task callback.
	 */
	volatile String lastBadHtml;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while the track-info dialog is showing; OK and cancel clear it, and after recreation it
	 * makes onCreate load the playlist with maximum age 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate fills in the default station; the station name is the fallback share text.
	 */
	int stationIndex = -1;

	// Playlist
	private Playlist playlist;

	// Status info
	private String statusText;
	/**
	 * Background set on the controls bar when the toolbar swatch supplies one.
	 */
	private int controlsBackgroundColor;
	private int primaryColor = COLOR_UNSET;
	private int secondaryColor = COLOR_UNSET;
	/**
	 * One toast is reused so repeated mode toggles replace the text instead of queueing toasts.
	 */
	private Toast toast = null;

	// Receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly between registration in onStart and unregistration
	 * in onStop, which keeps the register/unregister calls paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/*
	 * The following members are all related to the current UI state and may be
	 * null.
	 */
	private TextView trackTitleView;

	// Progress
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText; also toggled by the blinker and restored by
	 * stopTitleBlink.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Service connection
	private boolean serviceBound = false;
	/**
	 * serviceBound is set in onServiceConnected; bindRequested covers the gap between bindService
	 * and that callback.
	 */
	private boolean bindRequested = false;
	/**
	 * Taken from the binder in onServiceConnected; null before the first connection and after
	 * onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Only one of the two buttons is visible at a time, switched by updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Options menu
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Non-null only while the options menu keeps its refresh entry, that is when needRefreshAction
	 * is true.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Track number from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once by onServiceConnected or refreshList and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is started by onServiceConnected or refreshList if the service is idle;
	 * onCreate resets it.
	 */
	private boolean playFirstPending;
	/**
	 * Whether the playlist comes from the playlist manager (load/expand/save) rather than being
	 * built in onCreate; controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Blinks the current time text
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run flips the current time between visible and invisible, producing the
				// blink while paused.
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Starts false, so the first blink step hides the time text.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * creates the activity; dialog work from metadata callbacks is posted through it.
	 */
	private final Handler handler = new Handler();

	// Track actions that need permission
	private int pendingTrackIndex = -1;
	/**
	 * pendingPermissionRequest and pendingTrackIndex are set together and reset together; -1 in
	 * either means no sound action is waiting for a permission.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Scroll position is saved from and restored into layoutManager via activity-private
	 * preferences.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cache state: audioCacheService is set when cacheConnection connects; while it is null, cache
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private CacheSession cacheSession;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/*
	 * Track shuffle and repeat mode
	 */

	/**
	 * Convenience method for determining the repeat mode. If we can, we get the
	 * value from the saved preferences. If there is no saved preference, we
	 * first try to get it from the loaded playlist. If there is no playlist, we
	 * try to get it from the audio service.
	 *
	 * @return the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// A missing key already reads as OFF, so the playlist and service fallbacks below run only
		// when getPrefs returns null.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			// use current playlist, if available
			Playlist playlist = this.playlist;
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
	 * Convenience method for determining the shuffle mode. If we can, we get
	 * the value from the saved preferences. If there is no saved preference, we
	 * first try to get it from the loaded playlist. If there is no playlist, we
	 * try to get it from the audio service.
	 *
	 * @return the current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat mode, an absent preference reads as SEQUENTIAL, so the fallbacks apply
		// only when there are no preferences at all.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			// use current playlist, if available
			Playlist playlist = this.playlist;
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
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
				PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Read the playlist or shuffle mode from preferences.
	 *
	 * @return the preferred shuffle mode or null if the preferences are
	 *         unavailable
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		// The key is PREF_PLAYLIST_MODE even though it stores the shuffle mode; setShuffleMode
		// writes the same key.
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
				PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Set the shuffle mode.
	 *
	 * @param mode
	 *            the new shuffle mode.
	 * @param toastText
	 *            the text to display, or empty for no notification.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The local playlist is shuffled first; the service's copy is shuffled only when there is
		// no local list or hasSameOrder reports a different order from the freshly shuffled local
		// one. Afterwards the indicator is updated, the mode persisted with a synchronous commit,
		// and a toast shown only for non-empty text.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		final Playlist serviceList = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? (!serviceList
							.hasSameOrder(this.playlist)) : true)) {
				// We don't shuffle if the playlist is the same as the service
				// playlist.
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL and any other
	 * value reset the shuffle icon and tint it with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * @param mode
	 *            the new repeat mode.
	 * @param toastText
	 *            the text to display, or empty for no notification.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The mode is pushed to the service and the local playlist, then shown on the indicator
		// and persisted, so preference, service and list agree afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain repeat icon tinted
	 * primaryColor; OFF and any other value use the plain icon tinted secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Lower-cases the category and appends a suffix: "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51525_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the theme helper reports the "material" style.
		return themeHelper.hasStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Handles the return from the system write-settings screen: if writing is now allowed and a
	 * sound action is pending, it continues with the storage-permission step; otherwise the
	 * pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1){
					requestSoundPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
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
	 * Play hands the service this playlist and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service only when it is playing this playlist;
	 * otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		Intent action = null;
		int vid = view.getId();
		if (vid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				action = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				action.putExtra("teldedor.classicalradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				action.putExtra(
						"teldedor.classicalradio.extra.PLAYER_TYPE", 0);
				startService(action);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_ID);
			}
		} else if (vid == R.id.pause) {
			if (audioService != null) {
				action = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(action);
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				action = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(action);
			}
		} else if (vid == R.id.prev) {
			// isPlayingThisPlaylist also guarantees audioService is non-null before it is
			// dereferenced here.
			if (isPlayingThisPlaylist()) {
				action = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(action);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.next) {
			if (isPlayingThisPlaylist()) {
				action = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(action);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode,
						getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (vid == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id is the track position and the group id selects the action. Groups 1 to 4 and 6
	 * come from onCreateItemContextMenu; groups 11 to 19 are also handled here. Item id -1 and
	 * unknown groups go to the superclass; every handled group returns true, even when its menu
	 * flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent action = null;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		switch (type) {
		case 1: // Ringtone
			// Setting a system sound needs write-settings access first; without it the user is
			// sent to the settings screen, and onActivityResult resumes with the
			// storage-permission step.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					requestSoundPermission(RINGTONE_REQUEST, index);
				else
					requestWriteSettingsPermission(
							RINGTONE_REQUEST, index);
			}
			break;
		case 2: // Notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					requestSoundPermission(
							NOTIFICATION_REQUEST, index);
				else
					requestWriteSettingsPermission(
							NOTIFICATION_REQUEST, index);
			}
			break;
		case 3: // Alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					requestSoundPermission(ALARM_REQUEST,
							index);
				else
					requestWriteSettingsPermission(
							ALARM_REQUEST, index);
			}
			break;
		case 4: // Share
			if (shareMenuEnabled) {
				String toastText = null;
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist
							.getItem(index);
					if (selectedAudioItem != null) {
						// describeTrack returns an empty string when the item has neither title
						// nor URL, so the station name is used instead.
						String shareText = describeTrack(selectedAudioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to,
									StationNames.getName(this, stationIndex));
						// Track sharing
						action = new Intent(Intent.ACTION_SEND);
						action.setType("text/plain");
						action.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						toastText = getString(R.string.error_could_not_get_selected_item);
					}
				} else {
					toastText = getString(R.string.error_no_playlist);
				}
				if (action != null) {
					startActivity(action);
				} else if (toastText != null) {
					Toast.makeText(this, toastText, Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedAudioItem = playlist
						.getItem(index);
				if (selectedAudioItem != null) {
					trackInfoItem = selectedAudioItem;
					showDialog(DIALOG_OPENING_HTML);
				}
			}
			break;
		// Downloads a cacheable, non-live track and plays it when the download completes. The play
		// intent carries track index, playlist id, manager action prefix, title and a
		// PendingIntent for the playlist load intent, and is itself wrapped in a PendingIntent
		// handed to the cache service.
		case 11:
			if (playlist != null) {
				AudioItem selectedAudioItem = playlist
						.getItem(index);
				if (selectedAudioItem != null
						&& selectedAudioItem.isCacheable()
						&& !selectedAudioItem.type.isLiveStream()) {
					// Separate codes from RequestCodes.next() keep the two PendingIntents apart;
					// with flags 0, getService returns an existing PendingIntent when request code
					// and intent match.
					int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
					String itemTitle = selectedAudioItem.title;
                    Intent playAction = new Intent("teldedor.classicalradio.audio.action.PLAY",
                            null, this, AudioService.class);
                    playAction.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
                    playAction
                            .putExtra(
                                    "teldedor.classicalradio.extra.PLAYER_TYPE",
                                    0);
                    if (currentPlaylist != null) {
                        playAction.putExtra(
                                "teldedor.classicalradio.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playAction.putExtra(
                            "teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio51525_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty())
                        playAction.putExtra("teldedor.classicalradio.extra.TITLE",
                                itemTitle);

                    Intent loaderIntent = Audio51525_PlaylistManager
                            .createLoadIntent(this, PLAYLIST_FILENAME);
                    playAction.putExtra(
                            "teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, RequestCodes.next(), loaderIntent, 0));

                    PendingIntent promptPending = PendingIntent.getService(
                            this, requestCode, playAction, 0);
					if (promptPending != null) {
						// With a bound cache service the download is started directly; otherwise a
						// DOWNLOAD intent carries the URL, AUTOPLAY true and the PendingIntent to
						// fire afterwards.
						if (audioCacheService != null) {
							audioCacheService.download(
									selectedAudioItem.url, false, true,
									promptPending);
						} else {
							action = new Intent(
									"teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							action.putExtra(
									"teldedor.classicalradio.extra.FROM_URI",
									selectedAudioItem.url);
							action.putExtra(
									"teldedor.classicalradio.extra.AUTOPLAY", true);
							action.putExtra(
									"teldedor.classicalradio.extra.AUTOPLAY_INTENT",
									promptPending);
							startService(action);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(
								Audio51525.EVENT_CATEGORY,
								"Play", ACTIVITY_ID);
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download without playback, with the same cacheable and non-live checks as group
		// 11 and AUTOPLAY false in the intent fallback.
		case 12:
			if (playlist != null) {
				AudioItem selectedAudioItem = playlist
						.getItem(index);
				if (selectedAudioItem != null
						&& selectedAudioItem.isCacheable()
						&& !selectedAudioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.queueDownload(selectedAudioItem.url);
					} else {
						action = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						action.putExtra("teldedor.classicalradio.extra.FROM_URI",
								selectedAudioItem.url);
						action.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
						startService(action);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent fallback.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedAudioItem = playlist
						.getItem(index);
				if (selectedAudioItem != null) {
					audioCacheService.cancelDownload(selectedAudioItem.url);
				}
			}
			break;
		// Groups 14 and 15 both play the track at the selected position.
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_ID);
			break;
		// Pauses only when the service holds this playlist and the selected position is its
		// current track; startPosition 0 and resume off mean a later play starts from the
		// beginning.
		case 16:
			if (audioService != null) {
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					action = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(action);
				}
			}
			break;
		case 17:
			if (audioService != null) {
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					action = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(action);
				}
			}
			break;
		// Restart from zero. For the current track of the service's playlist it seeks to 0 and
		// resets the cached size; for any other track, or when the service holds another playlist,
		// it only resets the cached size via setItemSize(key, 0), which needs the cache service.
		// The list is redrawn when either happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean start = false;
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(index), 0);
						}
						start = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(index), 0);
							reset = true;
						}
					}
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(index), 0);
						reset = true;
					}
				}
				if (start || reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached file for the track, directly or through a DELETE intent when the
		// cache service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem selectedAudioItem = playlist
						.getItem(index);
				if (selectedAudioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedAudioItem.url);
					} else {
						action = new Intent("teldedor.classicalradio.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						action.putExtra("teldedor.classicalradio.extra.FROM_URI",
								selectedAudioItem.url);
						startService(action);
					}

				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio51525_activity_title);

		// Swaps the controls layout into the stub; setInflatedId(View.NO_ID) keeps the id declared
		// in the inflated layout instead of overriding it with the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain R.id.recycler: recyclerView is dereferenced here and elsewhere
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean playingPlaylist;
		// After recreation, playingPlaylist ends true when the info dialog was showing or a fetch
		// was in progress; that forces a maximum age of 0 on the playlist load below.
		if (savedInstanceState != null) {
			playingPlaylist = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = playingPlaylist;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));

			if (trackInfoItem != null) {
				playingPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Restores the title text saved in onSaveInstanceState.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			playingPlaylist = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track is read only on a fresh start, so a configuration change does
			// not start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the playlist manager is idle: an expandable playlist is requested from the stored
		// file (the result arrives via PlaylistManagerReceiver), otherwise the list is built at
		// once from the resource arrays with the current modes and shown.
		if (!Audio51525_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio51525_track_types,
					R.array.Audio51525_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge((!showingTrackInfo && !playingPlaylist) ? PLAYLIST_MAX_AGE_MILLISECS
						: 0);
			} else {
				// Create playlist from existing track data and then refresh the
				// list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = PLAYLIST_FOLDER;
				expander = expander.fromResources(this,
						R.array.Audio51525_track_files,
						R.array.Audio51525_track_titles,
						R.array.Audio51525_track_descriptions,
						R.array.Audio51525_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}

		} else {
			// The manager is already busy, so no new request is made; expandability is computed
			// only on a fresh start, since otherwise it was restored from the bundle, and the
			// spinner resumes if an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio51525_track_types,
						R.array.Audio51525_track_files);
			}
			if (Audio51525_PlaylistManager.isExpanding(this)) {
				// Resume showing the progress indicator during an expansion
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember original rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColors derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog's cancel
	 * aborts the running task and removes the dialog so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					}).create();
			break;
		case DIALOG_OPENING_HTML:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_OPENING_HTML);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is pinned to the action bar with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for playlists that need it, and a spinner deferred by
		// startRefreshAnimation starts now that the item exists.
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

		// Load the content ad
		AdManager
				.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and drops the service reference so later callbacks find
		// nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the superclass also sees the item; the shuffle entries leave it
		// false, so the superclass runs for them too.
		boolean handled = false;
		String toastText = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			toastText = getString(R.string.no_current_track);
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(EVENT_CATEGORY, "Refresh", ACTIVITY_ID);
			handled = true;
			break;
		case R.id.share:
			// Share text preference: the prepared service's now-playing text, plus the item's URL
			// for web links; else a description of the playlist's current track; else the station
			// name.
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackTitle);
				AudioItem selectedAudioItem = audioService
						.getCurrentItem();
				if (selectedAudioItem != null && selectedAudioItem.isWebLink()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += selectedAudioItem.url;
				}
			} else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));
			}
			Intent action = new Intent(Intent.ACTION_SEND);
			action.setType("text/plain");
			action.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(action);
			handled = true;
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
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				action = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(action);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		} else if (toastText != null) {
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
		return handled;
	}

	@Override
	public void onPause() {
		// Saves the list scroll position every time the activity leaves the foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each info section is shown with its heading and divider only when its text is
			// non-empty; otherwise all three views are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView
							.setText(trackInfoTitle != null && trackInfoTitle
									.length() > 0 ? trackInfoTitle : getString(
									R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_OPENING_HTML) {
			// Picks the fetcher: live streams use StreamMetadataTask unless their URL is
			// lastBadHtml, bundled assets use AssetInfoTask on an asset descriptor, and other
			// tracks use StreamInfoTask. Each result ends in showTrackInfo.
			final AudioItem selectedAudioItem = trackInfoItem;
			if (selectedAudioItem != null) {
				if (selectedAudioItem.type.isLiveStream()) {
					if (isNewHtml(selectedAudioItem.url)) {
						trackInfoItem = selectedAudioItem;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void done(String url, TrackMetadata result) {
								// A null result or the shared empty() instance, compared by
								// reference, records the URL so the next request for this stream
								// skips the fetch.
								if (result == null || result == TrackMetadata.empty()) lastBadHtml = url;
								showTrackInfo(selectedAudioItem, result);
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(selectedAudioItem.url);
					} else {
						showTrackInfo(
								selectedAudioItem,
								TrackMetadata.empty());
					}
				} else {
					trackInfoItem = selectedAudioItem;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public void done(String url, TrackMetadata result) {
							showTrackInfo(selectedAudioItem, result);
						}
					};
					if (selectedAudioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = selectedAudioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to the asset path: folder "f" and
							// url "a.mp3" open "f/a.mp3".
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" +  url;
							}
							assetTask.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null){
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(selectedAudioItem,
												TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask metadataTask = new StreamInfoTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(selectedAudioItem.url);
					}
				}
			} else {
				// No item to fetch for; removing the dialog is posted so it runs after preparation
				// has finished.
				if (handler != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_OPENING_HTML);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current shuffle and repeat modes; repeat modes
		// other than ONE_TRACK and ALL_TRACKS check the off entry.
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				subItem = subMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int subItemId;
				switch (mode) {
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
		// Request codes are the sound request constants, so a grant sets the pending track as the
		// matching sound type. The pending state is cleared afterwards in every case, including
		// denial and unknown codes.
		switch (requestCode) {
		case RINGTONE_REQUEST:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read back in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed here: EXPANDED status triggers a new
		// expansion, SAVED a load with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio51525_PlaylistManager
					.readStatus(this);
			switch (status) {
			case EXPANDED:
				expandPlaylist();
				break;
			case SAVED:
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
			default:
				break;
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
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences
				.getPlayerType(this);

		// bindRequested stops a second bind between the bind call and onServiceConnected. Both
		// flags are reset in onStop whenever a bind was requested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent action = new Intent(
					"teldedor.classicalradio.audio.action.START", null, this,
					AudioService.class);
			action.putExtra(
					"teldedor.classicalradio.extra.PLAYER_TYPE", 0);
			// The bind intent carries the START action and player type 0.
			bindService(action, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager only if not already
		// registered, matching the unregistration in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.classicalradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.classicalradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
		}
		// Redraws with whatever service reference is currently held; onServiceConnected redraws
		// again once the bind completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless it is being saved or expanded
		if (playlistExpandable
				&& !Audio51525_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		// These cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// The blinker restarts from onServiceConnected after the next bind if still paused.
		stopTitleBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color) {
		// -1 means no background color was supplied; color is passed on, where -1 means derive
		// from the theme.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(color);
	}

	/**
	 * Service connection class for binding to the AudioService
	 */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
			// Unwraps the AudioService instance from the binder's reference field.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused
						&& titleBlinker != null)
					titleBlinker.start();
			}

			// Reconciles playlists: a service with no or an empty playlist receives this one; if
			// it holds the same playlist, the activity adopts the service's instance and points
			// the adapter at it, so both share one current index and state. A different playlist
			// in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio51525.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (Audio51525.this.playlist.isSameAs(playlist)) {
					Audio51525.this.playlist = playlist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// A track number from the launching intent ("AutoPlayTrack") takes precedence over
				// playFirstPending. It plays only when the service is stopped, or paused on another
				// playlist. Both are cleared either way so a later reconnection does not start
				// playback again.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !Audio51525.this.playlist.isSameAs(audioService.getPlaylist()));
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

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;

			// The cache file is selected first and then mergeAndDelete is called with the
			// activity-specific file name.
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio51525_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Inner class for listening to audio service events in order to update the
	 * UI
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist never drives these controls.
			if (!isPlayingThisPlaylist()) {
				// We are only interested in the state of our own playlist
				return;
			}
			if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlayerState constant; valueOf throws otherwise.
				String state = intent
						.getStringExtra("teldedor.classicalradio.extra.STATE");
				intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState
						.valueOf(state);
				switch (playerState) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;
				// On stop the seek bar is looked up if needed and reset; the title is cleared
				// unless it already shows the no-track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				// Every state change redraws the list so row indicators follow the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra(
							"teldedor.classicalradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; non-empty text arriving while the service
				// is stopped and the title is not already the placeholder is blanked instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			} else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
				String text = intent
					.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
				// Error messages replace the track title only when present.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Inner class for listening to ringtone service events
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// Nothing to do
			} else if ("teldedor.classicalradio.SetRingtoneService.ERROR"
					.equals(action)) {
				// Nothing to do
			}
		}
	};

	/**
	 * Inner class for PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both install the manager's current playlist while keeping the
			// saved repeat and shuffle modes, sync it to the service and redraw; LOADED also saves
			// it, NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING status stops the
			// spinner.
			boolean loaded = "teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			if (loaded) {
				// sync is computed before playlist is replaced, because it compares the service's
				// list with the old local one: true when the service has no list or holds this
				// same playlist.
				boolean sync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio51525_PlaylistManager
						.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused
								&& titleBlinker != null)
							titleBlinker.start();
					}
				}
			} else if ("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Is sync required?
				boolean sync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio51525_PlaylistManager
						.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("teldedor.classicalradio.Audio51525.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusText = intent
						.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant; statuses other than
					// ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}

		/**
		 * Hands the new playlist to the service, unless the service holds a playlist that neither
		 * matches nor isSameAs it. The service's current track carries over: if its list index is
		 * -1 or points at a different item than the service's current item, the item is looked up
		 * in the new list by identity, then by URL. Example: service item at position 5 of the new
		 * list, stale index 3, gives 5. The player state is copied too.
		 */
		private void syncPlaylistToService() {
			AudioService service = audioService;
			if (service != null) {
				Playlist listToService = playlist;
                if (listToService != null) {
                    Playlist serviceList = service.getPlaylist();
                    if (serviceList != null) {
                        Playlist.prepareMerge();
                        if (!serviceList.matches(playlist)) {
                            if (!serviceList.isSameAs(listToService)) {
                                // There is already a playlist and it is not this
                                // one so we
                                // do not change it
                                return;
                            }
                            int index = serviceList.getCurrentIndex();
                            if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index),
                                    service.getCurrentItem())) {
                                AudioItem item = service.getCurrentItem();
                                if (item != null) {
                                    index = listToService.indexOf(item);
                                    if (index == -1)
                                        index = listToService.indexOfUrl(item.url);
                                } else {
                                    index = -1;
                                }
                            }
                            if (listToService.isValidIndex(index))
                                listToService.setCurrentIndex(index);
                        }
                        listToService.playerState = service.getPlayerState();
                    }
                    service.setPlaylist(listToService);
                    service.startPosition = 0;
                }
			}
		}
	};

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are added with the action as group id and the track position as item id, which
		// onContextItemSelected relies on; the ringtone entry appears only on devices with a phone
		// radio.
		Playlist list = playlist;
		if (list != null && list.isValidIndex(position)) {
			AudioItem selectedAudioItem = list.getItem(position);
			if (selectedAudioItem != null) {
				menu.setHeaderTitle(selectedAudioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio())
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(EVENT_CATEGORY, "Play", ACTIVITY_ID);
	}

	/*
	 * Private Methods
	 */

	private void applyThemeColors(int color) {
		// With -1 the primary color is the contrast color of the toolbar theme, and stays
		// unchanged when the theme has none. The secondary color is the theme color muted against
		// the primary, or equal to the primary without a theme. Play, pause, prev, next and the
		// time and title texts get the primary color; the two indicators get the secondary.
		if (color == -1) {
			int resid = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (resid != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, resid));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			secondaryColor = ThemeUtils
					.getMutedColor(ThemeUtils.resolveThemeColor(this, resid), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(primaryColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	/**
	 * Compose a string that describes a track. This is suitable for embedding
	 * in sms, email, social media posts, etc.
	 *
	 * @param item
	 *            the track to describe.
	 *
	 * @return the "listening to" text for the item, or an empty string
	 *         if there is insufficient information.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// For example, title "T", artist "A", no album, year "Y" and URL "u" give "T (A,
				// Y) u". Without a title only the URL is used, or an empty string. The result is
				// passed through the listening_to format unless it is empty.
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
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				description = title;
			} else {
				// Without a title, the URL alone becomes the description.
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		// An empty description gives an empty string, not the listening_to text.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Before starting EXPAND the manager's current playlist is set to one built with path, modes
	 * and owner but no resource arrays; the arrays travel as resource ids in the intent, and
	 * SAVE_AFTER_EXPANDING asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent action = new Intent(
				"teldedor.classicalradio.Audio51525.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio51525_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FOLDER;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist temp = expander.build();
		Audio51525_PlaylistManager.setCurrentPlaylist(temp);

		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio51525_track_files);
		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio51525_track_titles);
		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio51525_track_descriptions);
		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio51525_track_types);

		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(action);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so scroll state
		// and listeners survive updates.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio51525));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSameAs(audioService
						.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on a different
				// playlist; playing or paused on this list does not trigger auto-play.
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingThisList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play there is nothing more to do.
				if (!playFirstPending) {
					return;
				}
				boolean playingThisList = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingThisList) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	private boolean hasPhoneRadio() {
		// A missing telephony service is treated as having a phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is then always
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	// Whether the cache file with the given name exists
	private boolean isCachedFilePresent(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the file at the service's path.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The playlist manager loads PLAYLIST_FILENAME when it is not older than maxAgeMillis and
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent action = new Intent(
				"teldedor.classicalradio.Audio51525.PlaylistManager.action.LOAD", null, this,
				Audio51525_PlaylistManager.class);
		action.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		action.putExtra(
				"teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(action);
	}

	/**
	 * False for a null URL or the one last recorded as giving no metadata.
	 */
	private boolean isNewHtml(String html) {
		if (html == null || html.equals(lastBadHtml))
			return false;
		return true;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A fixed preferences file name, separate from the activity-private preferences used for the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("teldedor.classicalradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Maps a request code to its RingtoneManager type and clears the pending state; unknown codes
	 * only clear it.
	 */
	private void performPermittedAction(int request, int trackIndex) {
		switch (request) {
		case RINGTONE_REQUEST:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_REQUEST:
			setAsSound(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_REQUEST:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sets the local current index first, then reads the item from the adapter, so nothing plays
	 * before refreshList has created the adapter or while no service is connected. If the
	 * connection has dropped, the play intent is also used to bind again.
	 */
	private void playTrack(int trackIndex) {
		Intent action = null;
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				action = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				action.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", trackIndex);
				startService(action);
				// Forces a fresh lookup of the title view on the next setTrackTitle.
				trackTitleView = null; // Reset the cached view
				if (!serviceBound) {
					bindRequested = true;
					bindService(action, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Not our playlist: everything is reset to zero, the no-track title and play button.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter seekAdapter = recyclerView
						.getAdapter();
				if (seekAdapter != null)
					seekAdapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet or the title is missing or the no-track placeholder, so error
					// text already shown is kept.
					if (trackTitleView == null || statusText == null
							|| statusText
									.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Always listen for seekbar changes, but only seek when
				// OUR playlist is playing
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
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
	}

	/**
	 * Records the pending action, then: with storage permission it runs at once; otherwise a
	 * rationale dialog or a direct request follows, and a grant arrives in
	 * onRequestPermissionsResult with request as the code. Declining or cancelling the dialog
	 * clears the pending state.
	 */
	private void requestSoundPermission(int request, int trackIndex) {
		this.pendingPermissionRequest = request;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio51525.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request);
			}
		} else {
			performPermittedAction(request, trackIndex);
		}
	}

	/**
	 * The OK button opens the system write-settings screen for this package; the answer comes back
	 * in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel clears the pending action.
	 */
	private void requestWriteSettingsPermission(int request,
			int trackIndex) {
		this.pendingPermissionRequest = request;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:teldedor.classicalradio"));
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Missing saved position scrolls to the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, 0 when none is fully visible, plus the
			// playlist's player state and current track.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent action = new Intent(
				"teldedor.classicalradio.Audio51525.PlaylistManager.action.SAVE", null, this,
				Audio51525_PlaylistManager.class);
		action.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager saves whatever playlist is set as current, so it must be set before the SAVE
		// intent is sent.
		Audio51525_PlaylistManager.setCurrentPlaylist(playlist);
		startService(action);
	}

	private void setAsSound(int trackIndex, int ringtoneType) {

		// Rejects the request with a toast when external storage is not mounted, the index is
		// invalid, the track is a live stream, or a ringtone is wanted on a device without a phone
		// radio; otherwise SetRingtoneService gets the item, the playlist folder and the sound
		// type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedAudioItem = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (selectedAudioItem != null) {
					if (selectedAudioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent action = new Intent(this,
								SetRingtoneService.class);
						action.putExtra(
								"teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM",
								selectedAudioItem);

						// Define the folder where the file is located
						action.putExtra(
								"teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						action.putExtra(
								"teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(action);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed, and onPostExecute then redraws the list. It reads everything through activity,
     * which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio51525 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist list = activity.playlist;
			if (list == null || activity.audioCacheService == null) {
				return false;
			}

			boolean wifi = NetworkState.isCacheCheckEnabled();
			boolean mobile = NetworkState.isDownloadAllowed();

			boolean changed = false;
			if (activity.audioService != null) {
				boolean playingThisList = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());

				// When the service plays another playlist, the empty item stands in for the
				// current one.
				AudioItem currentItem = playingThisList ? activity.audioService
						.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				for (int j = 0; j < size; j++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(j);
					if (item == null)
						continue;
					String url = item.url;
					boolean isCurrent = item.isSameItem(currentItem);
					if (activity.audioCacheService.containsItem(url)) {
						CacheItem cacheItem = activity.audioCacheService
								.getItem(url);
						// A complete entry loses that flag when the wifi flag is false or its file
						// is gone; a DOWNLOADED entry becomes complete only with the flag set and
						// the file present, and otherwise returns to NONE.
						if (cacheItem.complete) {
							if (!wifi
									|| !activity
											.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemComplete(url,
										false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (wifi
									&& activity
											.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemComplete(
										url, true);
							} else {
								activity.audioCacheService.setItemState(url,
										CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// QUEUED entries are queued again when mobile download is allowed; PLAYING
						// or STREAMING entries that are no longer the current item of this
						// playlist become STOPPED.
						if (mobile && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable()
									&& !item.type.isLiveStream()) {
								activity.audioCacheService
										.queueDownload(item.url);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playingThisList || !isCurrent)) {
							activity.audioCacheService.setItemState(url,
									CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The current item's entry follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (playingThisList && isCurrent) {
						if (activity.audioService.isPlaying()) {
							activity.audioCacheService
									.setItemState(
											url,
											activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
							changed = true;
						} else if (activity.audioService.isPaused()){
							activity.audioCacheService.setItemState(
									url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a service only the completion checks run; play states are left
				// untouched.
				int size = activity.playlist.size();
				for (int j = 0; j < size; j++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(j);
					if (item == null)
						continue;
					String url = item.url;
					if (activity.audioCacheService.containsItem(url)) {
						CacheItem cacheItem = activity.audioCacheService
								.getItem(url);
						if (cacheItem.complete) {
							if (!wifi
									|| !activity
											.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemComplete(url,
										false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (wifi
									&& activity
											.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemComplete(
										url, true);
							} else {
								activity.audioCacheService.setItemState(url,
										CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only for an uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each of these setters looks its view up once and caches it; a missing view makes the call a
	 * no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view is missing, so saved state and
		// placeholder checks still see the latest text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onOkListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share onOkListener, which tells them apart by the which argument; back or
		// outside touch goes to onCancelListener.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkListener)
				.setNegativeButton(android.R.string.cancel, onOkListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
		// the handler's thread whatever thread the callback uses.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_OPENING_HTML);

					// Store track attributes
					String trackTitle;
					String trackArtist;
					String trackAlbum;
					String trackYear;
					String trackShoutcast;
					String trackDescription;
					// Any metadata other than the TrackMetadata.empty() instance (compared by
					// reference) adds the description to the title, a file's tags, and a live
					// stream's status block. Otherwise only the item's own title and description
					// are shown.
					if (info != null && info != TrackMetadata.empty()) {
						String nl = System
								.getProperty("line.separator");
						trackTitle = item.title;
						if (info.getSongTitle().length() > 0)
							trackTitle += nl + nl + info.getSongTitle();
						trackArtist = info.artist;
						trackAlbum = info.album;
						trackYear = info.year;
						// The status block appears only for live streams: online when status is
						// non-zero, followed by listener counts, peak, maximum and bitrate on
						// separate lines.
						trackShoutcast = !item.type.isLiveStream() ? "" : getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ nl
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ nl
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ nl
								+ getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
						trackDescription = item.description;
					} else {
						trackTitle = item.title;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackShoutcast = "";
						trackDescription = item.description;
					}

					trackInfoTitle = trackTitle;
					trackInfoArtist = trackArtist;
					trackInfoAlbum = trackAlbum;
					trackInfoYear = trackYear;
					trackInfoDescription = trackDescription;
					trackInfoShoutcast = trackShoutcast;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are filled before showDialog so onPrepareDialog renders the new
					// values.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and reused for every later message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		// Before the options menu exists the spinner is only requested by flag;
		// onCreateOptionsMenu starts it later.
		if (refreshMenuItem == null) {
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Clears the request flag too, so a later menu creation does not restart the spinner.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void stopTitleBlink() {
		// Acts only once currentTimeView has been looked up, and leaves the time text visible
		// after stopping.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlayPauseButtons(boolean startThreads) {
		// Pause shows only when the argument is true and the service is playing this playlist; in
		// every other case play shows.
		boolean isPlaying = startThreads && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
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

}
