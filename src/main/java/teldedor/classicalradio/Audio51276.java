/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback by sending action intents to AudioService, which it binds to
 * between onStart and onStop. Loading, expanding and saving the playlist go through
 * Audio51276_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver mirrors playback state into the seek bar, time labels and title,
 * and isSameAs comparisons between the local and the service's playlist decide whether those
 * controls describe this list. Shuffle and repeat modes persist in shared preferences, and each
 * row's context menu offers sounds, sharing, track info and cache actions.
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

public class Audio51276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Row whose info is being fetched while progress dialog 3 is up; it is saved as
	 * "GettingTrackInfo", and finding it on restore makes onCreate load the playlist with a max
	 * age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * -1 means no station is chosen yet; onCreate fills in StationNames' default, and the share
	 * paths use its name when no track text can be built.
	 */
	int stationIndex = -1;

	private static boolean isFirstLaunch = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop; the task reads this activity's playlist and service fields
	 * from its background thread.
	 */
	private Audio51276.CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Together with pendingItemId, carries a sound request across the permission dialog, the
	 * system permission prompt and the write-settings screen; -1 means nothing is pending, and
	 * every resolution or cancel path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
	 * check it for null because a command issued before the bind completes has no service to
	 * reach.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter; onServiceConnected may swap it for the service's own instance
	 * when isSameAs matches, so both then refer to one object.
	 */
	private Playlist playlist;
	/**
	 * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
	 * bind twice; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Mirrors the text last put in the title view, even when the view could not be found; it is
	 * saved across recreation and compared with the no_track string to decide whether a new title
	 * may overwrite it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	/**
	 * One Toast is reused by showToast, so each message replaces the text of the previous one
	 * instead of creating another.
	 */
	private Toast toast = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Replaced by applyThemeColors in onCreate and again whenever the toolbar swatch arrives;
	 * secondaryColor is derived from it there.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * True when the track resources need expansion by the playlist manager; it selects load,
	 * expand and save paths and the refresh menu item, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts track 0 if the service is
	 * idle; both consumers clear it after use.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean configChanging;
	private CacheSession cacheSession;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made while no menu item existed yet;
	 * onCreateOptionsMenu applies it once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The track info fields below feed dialog 2 in onPrepareDialog and are all saved in
	 * onSaveInstanceState, so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch gave null or the empty marker; it is
	 * volatile because it is written in a task callback and read elsewhere.
	 */
	volatile String lastBadHtml;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by each blinkTimer tick to flip the current-time label between visible and
	 * invisible.
	 */
	private boolean textBlinkOn = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Created on the thread that builds the activity; task callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none, and it is reset after its first use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Maps a RingtoneManager type to its display label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (final int type) {
		int id = 0;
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
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
		return getString(id);
	}

	/**
	 * If the menu item exists, the progress layout replaces its icon at once; otherwise
	 * progressWhenReady is left true so onCreateOptionsMenu shows the spinner when the item is
	 * created.
	 */
	void showRefreshAction() {
		boolean alreadyRunning = false;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			alreadyRunning = true;
		}
		progressWhenReady = ! alreadyRunning;
	}

	/**
	 * Clears both the visible spinner and any pending request, so a later menu rebuild does not
	 * show it again.
	 */
	void hideRefreshAction() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Runs each time the menu opens, checking the shuffle and repeat radio items from the saved
	 * modes; any shuffle mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenuItem) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (null != shuffleSubmenu) {
				int checkedId = R.id.shuffle_mode_off;
				if (Playlist.ShuffleMode.SEQUENTIAL != getShuffleMode()) {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = shuffleSubmenu.findItem(checkedId);
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenuItem) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (null != repeatSubmenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatSubmenu.findItem(checkedId);
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
	 * the shuffle drawable and tints it with secondaryColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton toggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != toggleButton) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					toggleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					toggleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					toggleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, writes it to preferences and
	 * shows the optional message; a null or empty message shows nothing.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusMsg) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
				playlist.shuffle();
			}
		}
		Playlist serversPlaylist = null;
		if (null != audioService) {
			serversPlaylist = audioService.getPlaylist();
		}
		if (null != serversPlaylist) {
			serversPlaylist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
				if (null != playlist) {
					// After the local list has been shuffled, the service's list is shuffled only
					// when hasSameOrder says its order differs, so a list already in the same
					// order is not shuffled a second time.
					if (! serversPlaylist.hasSameOrder(playlist)) {
						serversPlaylist.shuffle();
					}
				} else {
					serversPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				// Stored by enum name under "PLAYLIST_MODE", which readSavedShuffleMode parses
				// back; commit writes synchronously before returning.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((null != statusMsg) && (statusMsg.length() > 0)) {
			showToast(statusMsg);
		}
	}

	private void showToast(final String msg) {
		if ((null != msg) && (msg.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Preferences win. Because readSavedShuffleMode falls back to SEQUENTIAL whenever preferences
	 * exist, the playlist, service and default branches are reached only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon in
	 * primaryColor and ALL_TRACKS the plain icon in primaryColor; the shared tint is applied after
	 * the switch.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView toggleButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != toggleButton) {
			int color;
			switch (repeatMode) {
				case OFF:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					toggleButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					toggleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			toggleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before the local list, then the icon and the "REPEAT_MODE"
	 * preference, so all three agree before the optional message appears.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMsg) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((null != statusMsg) && (statusMsg.length() > 0)) {
			showToast(statusMsg);
		}
	}

	/**
	 * As with getShuffleMode, the saved value defaults to OFF whenever preferences exist, so the
	 * other fallbacks are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Both mode keys live in this named private preferences file, which is separate from the
	 * getPreferences(0) store used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("teldedor.classicalradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * "Audio".toLowerCase() is "audio", so this returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets the local index, hands the playlist to the service with position 0 and no resume, and
	 * sends a play intent with the index. Dropping trackTitleView makes refreshPlaybackUi fetch a
	 * fresh title. When not yet bound, the UI refresh waits for onServiceConnected. With no
	 * adapter item or no service, only the local index changes.
	 */
	private void playTrack(final int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (null != playlistAdapter) {
			item = playlistAdapter.getItem(index);
		}
		if ((null != item) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playServiceIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
			startService(playServiceIntent);
			trackTitleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				bindRequested = true;
				bindService(playServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Has two outcomes. When this list is current in the service, the seek bar and labels show the
	 * service's position and duration. Otherwise every control is reset to the idle no_track state
	 * and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			if ((null != audioService) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view reference was dropped, no status is
					// known, or the placeholder is showing, so an error or other message set by
					// the receiver stays in place.
					if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String position = "0:00";
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 means unknown and is shown as "0:00"; for
					// example, 83000 ms would be passed to TimeFormatter instead.
					if (-1 != seekPosition) {
						seekBar.setProgress(seekPosition);
						position = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(position);
					String duration = "0:00";
					int totalTime = audioService.getDuration();
					if (-1 != totalTime) {
						duration = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(duration);
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop in progressUpdater, which keeps
						// reposting itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh; only user-driven changes seek, and
				// only while this list is the one playing, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
						if (b && (null != audioService)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTextBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only when the service is bound, a local list exists and the service's list isSameAs it;
	 * this gates every UI update from service broadcasts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows pause only while playing this list and play otherwise; the buttons are looked up
	 * lazily because the views may be missing until the stub is inflated.
	 */
	private void updatePlayPauseVisibility(final boolean playing) {
		boolean showPauseButton = playing && isCurrentPlaylistPlaying();

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the playlist over through the manager's static loaded-playlist slot instead of the
	 * intent, then starts SAVE for the shared JSON file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("teldedor.classicalradio.Audio51276.PlaylistManager.action.SAVE", null, this, Audio51276_PlaylistManager.class);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51276_playlist.json");
		Audio51276_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean writable = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			writable = true;
		} else {
			writable = Settings.System.canWrite(this);
		}
		return writable;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the pending request first so a later permission result can find the item. Without the
	 * storage grant, it shows a rationale dialog or asks directly. With the grant, it acts at once
	 * and clears the pending state.
	 */
	private void ensureStoragePermission (final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending request type is used as the request code, so
										// onRequestPermissionsResult's cases 1 to 3 map it back to
										// the sound type.
										ActivityCompat.requestPermissions(Audio51276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (final DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				// Request codes 1, 2 and 3 are the same values that onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType
				);
			}
		} else {
			// request types 1..3 map to ringtone, notification and alarm sounds
			switch (requestType) {
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult rechecks the grant and then moves on to the storage permission step.
	 */
	private void ensureWriteSettingsPermission(final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:teldedor.classicalradio"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog (final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone option and refuses ringtone requests.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == telMan) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and phone support for ringtones. The first failure shows a long toast and
	 * stops; success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound (final int itemId, final int soundType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (! hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum acceptable age; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist (final long maxAgeMillis) {
		Intent intent = new Intent("teldedor.classicalradio.Audio51276.PlaylistManager.action.LOAD", null, this, Audio51276_PlaylistManager.class);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51276_playlist.json");
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Puts an empty playlist shell holding the path, current modes and owner class into the
	 * manager's static slot, then asks it to fill the shell from the four resource arrays and save
	 * it. The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("teldedor.classicalradio.Audio51276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51276_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Audio51276/playlist_4";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio51276_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51276_track_files);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51276_track_titles);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51276_track_descriptions);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51276_track_types);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51276_playlist.json");
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Returns false without a bound cache service or for a null or empty name; otherwise it checks
	 * the file at the path the service computes.
	 */
	private boolean cachedFileExists (final String fileName) {
		return (null != cacheService) && (null != fileName) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName))).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service's
	 * list neither matches the old local list nor isSameAs the new one, nothing changes. With no
	 * service list, the new list is set directly without copying the player state.
	 */
	private void syncPlaylists (final Playlist newPlaylist) {
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist serverList = audioService.getPlaylist();
			if (null != serverList) {
				Playlist.prepareMerge();
				if (! serverList.matches(playlist)) {
					if (! serverList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serverList.getCurrentIndex();
					// When the service's index no longer points at its current item, that item is
					// looked up in the new list, first by item and then by URL. For example, if
					// the item sits at 5 there, the new list's index becomes 5; if it is not
					// found, the index is -1 and the new list keeps its own index.
					if ((index == -1) || ! AudioItem.areEqual(serverList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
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

	/**
	 * Clears only the current-time side; the total-time label keeps its value.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTextBlink() {
		if (null != blinkTimer) {
			blinkTimer.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reconciles cache records with files on disk and with playback, in the background. A complete
	 * record is marked incomplete when its file is missing or isCacheCheckEnabled is false. A
	 * DOWNLOADED record becomes complete or NONE depending on the file. Queued items are requeued
	 * when connected. The current item's state follows the service. The activity field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio51276 activity;

		@Override
		protected Object doInBackground (Object[] params) {
			boolean listChanged = false;
			if ((null != activity.playlist) && (null != activity.cacheService)) {
				boolean storageAvailable = NetworkState.isCacheCheckEnabled();
				boolean connected = NetworkState.isConnected();
				if (null != activity.audioService) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in for the current
					// item, so isSameItem compares against a placeholder instead of null.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					int index = 0;
					while ((index < itemCount) && ! isCancelled()) {
						AudioItem item = activity.playlist.getItem(index);
						if (null != item) {
							String itemUri = item.url;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.complete) {
									// For example, with isCacheCheckEnabled false the condition
									// reads !(false && ...), which is true, so every complete
									// record is marked incomplete.
									if (! (storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemComplete(itemUri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemComplete(itemUri, true);
									} else {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only cacheable, non-live items are requeued, and only while a
								// connection is reported.
								if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this list is reset to STOPPED.
									if ( ! isPlaying || ! isCurrentItem) {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
							if (isPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
						index += 1;
					}
				} else {
					int itemCount = activity.playlist.size();
					int index = 0;
					while ((index < itemCount) && ! isCancelled()) {
						AudioItem item = activity.playlist.getItem(index);
						if (null != item) {
							String itemUri = item.url;
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.complete) {
									if (! (storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemComplete(itemUri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemComplete(itemUri, true);
									} else {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
						index += 1;
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return listChanged;
		}

		@Override
		protected void onPostExecute (Object data) {
			Boolean listChanged = (Boolean) data;
			if (! isCancelled() && listChanged && (null != activity.recyclerView)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled () {}
	}

	/**
	 * This joins the non-empty artist, album and year in parentheses, then appends the URI when
	 * the item is shareable. For example, title "Prelude", artist "Bach" and year "1722" give
	 * "Prelude (Bach, 1722)". Without a title, the URI is used alone. The result is
	 * wrapped in the listening_to string unless it is empty.
	 */
	private String buildNowPlayingText (final AudioItem item) {
		String nowPlayingText = "";
		if (null != item) {
			String title = item.title;
			if ((null != title) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (null != artist) && (artist.length() > 0);
				boolean haveAlbum = (null != album) && (album.length() > 0);
				boolean haveYear = (null != year) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						} else if (haveYear) {
							title += year;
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
				nowPlayingText = title;

			} else {
				String itemUri = item.url;
				if ((null != itemUri) && (itemUri.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Reloads the ad into the same contentAdLayout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called from task callbacks. It clears the task fields at once, then posts to the handler,
	 * which removes progress dialog 3, fills the fields that onPrepareDialog reads, and shows
	 * dialog 2 with the scroll position reset to the top.
	 */
	private void showTrackInfo (final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run () {
					removeDialog(3);
					// TrackMetadata.empty() is compared by identity. It marks a stream whose status
					// was not fetched, and only the title and description are shown for it.
					if ((null != info) && (info != TrackMetadata.empty())) {
						String newLine = System.getProperty("line.separator");
						String track = item.title;
						if (info.getSongTitle().length() > 0) {
							track += newLine + newLine + info.getSongTitle();
						}
						trackInfoTitle = track;
						int resId = R.string.metadata_status_offline;
						// A status of 0 is shown as offline; any other value is shown as online.
						if (0 != info.status) {
							resId = R.string.metadata_status_online;
						}
						String status = getString(resId);
						status += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						status += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						status += newLine + getString(R.string.metadata_bitrate, info.bitrate);
						// For non-live items the section text is empty, which hides that section
						// in onPrepareDialog.
						trackInfoShoutcast = item.type.isLiveStream() ? status : "";
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a file's tags; a stream's statistics have none, so
					// those sections are hidden for streams, and the stream section is hidden for files.
					trackInfoArtist = null != info ? info.artist : "";
					trackInfoAlbum = null != info ? info.album : "";
					trackInfoYear = null != info ? info.year : "";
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
	 * True when the URL is non-null and differs from lastBadHtml; a null URL returns false.
	 */
	private boolean isNewHtml(final String html) {
		boolean isNew = false;
		if (null != html) {
			if (! html.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * An argument of -1 derives primaryColor from the toolbar theme's contrast color; any other
	 * value is used as is. secondaryColor is a muted variant used for the shuffle and repeat
	 * icons, and everything else is tinted with primaryColor.
	 */
	private void applyThemeColors (final int newColor) {
		if (newColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, theme));
			}
		} else {
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != theme) {
			secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, theme), primaryColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (null != playIcon) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (null != pauseIcon) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (null != title) {
			title.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (null != timeCurrent) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (null != prevIcon) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (null != nextIcon) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeatIcon) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (null != timeTotal) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51276_activity_title);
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
	 * The parent is reachable only when the theme helper reports a style named "material".
	 */
	@Override
	protected boolean isParentReachable () {
		return themeHelper.hasStyle(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Inflates the controls, wires the buttons, restores the dialog and refresh state, then either
	 * starts a playlist load, builds the list from resources, or waits on a manager task already
	 * running. Binding to the service happens later, in onStart.
	 */
	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio51276_activity_title);
		{
			// Setting the inflated id to NO_ID lets the inflated root keep its own id from
			// music_controls, which onToolbarSwatchReady looks up.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (null != stub) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (null == inflated) {
					stub.setVisibility(View.GONE);
				}
			}
		}
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; this line and later adapter lookups assume it is
		// present.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) { stationIndex = StationNames.getDefaultIndex(this); }

		boolean showingProgress = false;
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Bundle keys must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem) {
				showingProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		{
			Intent intent = getIntent();
			if (null != intent) {
				if (null == savedInstanceState) {
					// Read only when there is no saved state, so recreation after a rotation does
					// not replay the track.
					autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				}
				intent.getBooleanExtra("fromNotification", false);
			}
		}
		playFirstOnConnect = false;
		// A load or expansion already running in the manager is left alone; its broadcast reaches
		// the receiver that onStart registers.
		if ( ! Audio51276_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio51276_track_types, R.array.Audio51276_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 h × 60 min × 60 s × 1000 ms = 86400000 ms. The age limit drops to 0 when a
				// track info dialog or fetch is being restored.
				long oneDayMillis = 86400000;
				long maxAge = 0;
				if ( ! (showingTrackInfo || showingProgress)) {
					maxAge = oneDayMillis;
				}
				loadPlaylist(maxAge);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays
				// and shown right away, without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio51276/playlist_4";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio51276_track_files, R.array.Audio51276_track_titles, R.array.Audio51276_track_descriptions, R.array.Audio51276_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio51276_track_types, R.array.Audio51276_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio51276_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Request code 50 comes from ensureWriteSettingsPermission. If the grant now exists, the saved
	 * request moves on to the storage step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingItemId != -1)) {
					ensureStoragePermission(pendingRequestType, pendingItemId);
				}
			} else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match the sound types; a denial or an empty result does nothing, and the
	 * pending request is cleared after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable lists, checks the manager's status on return: EXPANDED runs the expansion
	 * again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio51276_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the scroll position and the current track whenever the screen loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is promoted to an always-visible action with its icon, or removed. The
	 * refresh item is kept only when needRefreshAction is set, and it picks up a spinner that was
	 * requested before it existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mf = getMenuInflater();
		mf.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (null != shareMenu) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenu) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mf, menu, true);
	}

	/**
	 * Shuffle choices leave handled false, so the base class also receives them after the mode is
	 * set; repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				{
					// The scroll position is saved before expanding so restoreListPosition can
					// return to it when the new list arrives.
					saveListPosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Refresh", "Audio51276");
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				handled = true;
				{
					String shareMsg = "";
					// When the service is prepared, its now-playing text is wrapped in
					// listening_to, and for a web link the URL follows after a space. Otherwise
					// the local current item's text is used, and with nothing at all the station
					// name is used.
					if ((null != audioService) && audioService.isPrepared()) {
						String trackTitle = audioService.getNowPlayingText();
						if ((null != trackTitle) && (trackTitle.length() > 0) && ! trackTitle.equals(getString(R.string.no_track))) {
							shareMsg = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentTrack = audioService.getCurrentItem();
						if (null != currentTrack) {
							if (currentTrack.isWebLink()) {
								if (shareMsg.length() > 0) {
									shareMsg += " ";
								}
								shareMsg += currentTrack.url;
							}
						}
					} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
						AudioItem currentTrack = playlist.getCurrentItem();
						shareMsg = buildNowPlayingText(currentTrack);
					}
					if (shareMsg.length() == 0) {
						shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					startActivity(shareIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if (null != audioService) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				break;
			default:
				break;
		}
		if (handled) { return true; }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the local list to the service and requests its current index (0 without a list).
	 * Prev and next go to the service when this list is current; otherwise they move only the
	 * local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick (View view) {
		if (null != view) {
			int id = view.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playServiceIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					playServiceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
					startService(playServiceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio51276");
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent systemPrevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(systemPrevServiceIntent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent systemNextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(systemNextServiceIntent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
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
	}

	/**
	 * The menu item id carries the row position set in onCreateItemContextMenu, and the group id
	 * picks the action. An id of -1 or an unknown group goes to the base class; every handled
	 * group returns true even when its action did nothing.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (-1 == itemId) {
			return super.onContextItemSelected(menuItem);
		}
		boolean logPlay = false;
		switch (menuItem.getGroupId()) {
			case 1: {
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					} else {
						ensureWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					} else {
						ensureWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					} else {
						ensureWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (showShareOption) {
					String shareMsg = "";
					Intent intent = null;
					if (null != playlist) {
						AudioItem item = playlist.getItem(itemId);
						if (null != item) {
							shareMsg = buildNowPlayingText(item);
							if (0 == shareMsg.length()) {
								shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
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
			}
			case 6: {
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (null != trackItem) {
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(itemId);
					if ((null != trackItem) && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
						// The play and load PendingIntents take separate RequestCodes values, so
						// they remain distinct PendingIntents instead of one replacing the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("teldedor.classicalradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) {
							playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51276_PlaylistManager.getActionPrefix());
						if ((null != title) && ! title.isEmpty()) {
							playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
						}
						Intent loadIntent = Audio51276_PlaylistManager.createLoadIntent(this, "Audio51276_playlist.json");
						// The play request carries a PendingIntent for the manager's load of the
						// saved playlist file, along with the playlist id and the manager's action
						// prefix.
						playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != autoPlayIntent) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts the cache service and carries the
							// play PendingIntent.
							if (null != cacheService) {
								cacheService.download(trackItem.url, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(itemId);
					if ((null != trackItem) && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
						// Without a bound cache service, the download is started by intent with
						// autoplay off; otherwise it is queued directly.
						if (null == cacheService) {
							Intent downloadIntent = new Intent("teldedor.classicalradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", trackItem.url);
							downloadIntent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(trackItem.url);
						}
					}
				}
				break;
			}
			case 13: {
				if ((null != playlist) && (null != cacheService)) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (null != trackItem) {
						cacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(itemId);
				logPlay = true;
				break;
			case 16: {
				boolean isPlaying = false;
				if (null != audioService) {
					if (null != playlist) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								isPlaying = true;
							}
						}
					}
				}
				// Pause and stop act only when this list is current in the service and the row is
				// its current index; otherwise the choice is consumed without effect.
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
				break;
			}
			case 17: {
				boolean isPlaying = false;
				if (null != audioService) {
					if (null != playlist) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								isPlaying = true;
							}
						}
					}
				}
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				break;
			}
			case 18: {
				if ((null != audioService) && (null != playlist)) {
					boolean changed = false;
					// For the playing row, playback seeks to 0 and the cached size is zeroed; for
					// any other row only the cached size is zeroed, and only when the cache
					// service is bound. The rows are redrawn after either change.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setItemSize(playlist.getItemKey(itemId), 0);
						}
						changed = true;
					} else if (null != cacheService) {
						cacheService.setItemSize(playlist.getItemKey(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (null != trackItem) {
						if (null == cacheService) {
							Intent deleteIntent = new Intent("teldedor.classicalradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("teldedor.classicalradio.extra.FROM_URI", trackItem.url);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(trackItem.url);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		if (logPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio51276");
		}
		return true;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) { return; }
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio51276");
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A background of -1 means no swatch color, so the controls keep their background; a text
	 * color of -1 makes applyThemeColors derive the colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsView) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Each entry uses the row position as its item id and a group id that onContextItemSelected
	 * switches on; an invalid position adds nothing, and the ringtone entry needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu (final ContextMenu contextMenu, final int position) {
		if ((null != playlist) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption) {
				if (hasPhoneService()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationOption) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Binds with the START action unless a bind is already done or pending, registers each
	 * receiver once (the null checks stop duplicates after a restart), and then refreshes the
	 * controls, which stay idle until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent startServiceIntent = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (null == audioReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (null == playlistReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * The scroll offset is captured only while the info dialog is showing and its view exists;
	 * otherwise the restored value falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (null != trackInfoItem) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollView) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any metadata fetch still running so its callback cannot post dialogs for a destroyed
	 * screen.
	 */
	@Override
	public void onDestroy () {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, and unbinds when a bind is done or still pending. Each receiver is unregistered
	 * and nulled so onStart can register it again.
	 */
	@Override
	public void onStop () {
		super.onStop();
		if (playlistExpandable) {
			if ( ! Audio51276_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the UI look the views up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		// The blinker restarts from onServiceConnected after the next bind if still paused.
		stopTextBlink();
	}

	/**
	 * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress dialog; cancelling
	 * dialog 3 stops the fetch and removes the dialog so its next showing starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
		switch(id) {
			case 2:
				if (showingTrackInfo && null != trackInfoView) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != titleView) {
						String title;
						if (null != trackInfoTitle) {
							if (trackInfoTitle.length() > 0) {
								title = trackInfoTitle;
							} else {
								title = getString(R.string.track_has_no_title);
							}
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}
					{
						View labelView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
							if (null != labelView) { labelView.setVisibility(View.VISIBLE); }
							if (null != lineView) { lineView.setVisibility(View.VISIBLE); }
							if (null != artistView) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != labelView) { labelView.setVisibility(View.GONE); }
							if (null != lineView) { lineView.setVisibility(View.GONE); }
							if (null != artistView) {
								artistView.setVisibility(View.GONE);
							}
						}
					}
					{
						View labelView = trackInfoView.findViewById(R.id.album_heading);
						View lineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
							if (null != labelView) { labelView.setVisibility(View.VISIBLE); }
							if (null != lineView) { lineView.setVisibility(View.VISIBLE); }
							if (null != albumView) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != labelView) { labelView.setVisibility(View.GONE); }
							if (null != lineView) { lineView.setVisibility(View.GONE); }
							if (null != albumView) {
								albumView.setVisibility(View.GONE);
							}
						}
					}
					{
						View labelView = trackInfoView.findViewById(R.id.year_heading);
						View lineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
							if (null != labelView) { labelView.setVisibility(View.VISIBLE); }
							if (null != lineView) { lineView.setVisibility(View.VISIBLE); }
							if (null != yearView) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != labelView) { labelView.setVisibility(View.GONE); }
							if (null != lineView) { lineView.setVisibility(View.GONE); }
							if (null != yearView) {
								yearView.setVisibility(View.GONE);
							}
						}
					}
					{
						View labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
							if (null != labelView) { labelView.setVisibility(View.VISIBLE); }
							if (null != lineView) { lineView.setVisibility(View.VISIBLE); }
							if (null != shoutcastView) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != labelView) { labelView.setVisibility(View.GONE); }
							if (null != lineView) { lineView.setVisibility(View.GONE); }
							if (null != shoutcastView) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
					}
					{
						View labelView = trackInfoView.findViewById(R.id.description_heading);
						View lineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
							if (null != labelView) { labelView.setVisibility(View.VISIBLE); }
							if (null != lineView) { lineView.setVisibility(View.VISIBLE); }
							if (null != descriptionView) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (null != scrollView) {
									// The scroll is posted so it runs after layout; it is restored
									// only when a description is shown.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (null != labelView) { labelView.setVisibility(View.GONE); }
							if (null != lineView) { lineView.setVisibility(View.GONE); }
							if (null != descriptionView) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Every time dialog 3 is prepared, a fetch starts. Live streams use StreamMetadataTask
				// unless the URI equals lastBadHtml, bundled assets use AssetInfoTask, and
				// anything else uses StreamInfoTask.
				final AudioItem item = trackInfoItem;
				if (null != item) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							trackInfoItem = item;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void done(final String url, final TrackMetadata result) {
									// A null or empty result stores the URL, so the next request
									// for the same stream skips the fetch through isNewHtml.
									if (result == null || result == TrackMetadata.empty()) lastBadHtml = url;
									showTrackInfo(item, result);
								}
							};
							StreamMetadataTask infoTask = new StreamMetadataTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { item.url });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void done(final String url, final TrackMetadata result) {
								showTrackInfo(item, result);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask metadataTask = new AssetInfoTask(callback);
							trackInfoTask = metadataTask;
							try {
								String itemPath = item.url;
								// A non-empty playlist folder is prefixed to the asset name; for
								// example, folder "tracks" and URL "a.mp3" give "tracks/a.mp3".
								String pathPrefix = playlist != null ? playlist.folder : null;
								String assetPath = ((null != pathPrefix) && ! "".equals(pathPrefix)) ? pathPrefix + "/" + itemPath : itemPath;
								metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (null != handler) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							StreamInfoTask metadataTask = new StreamInfoTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { item.url });
						}
					}
				} else {
					// With no item to describe, the progress dialog is simply removed.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * On connect, selects the shared cache file "audio_cache.dat" and calls mergeAndDelete with
	 * this screen's own cache file name; disconnecting clears the bound flag and cacheSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio51276.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio51276_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Audio51276.this.cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Takes the service from the binder's reference and refreshes the controls, restarting the
	 * blink when this list is paused. It gives the service this list when the service's list is
	 * empty, or adopts the service's instance when isSameAs matches, and then handles a pending
	 * autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio51276.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((null != audioService) && isCurrentPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				startTextBlink();
			}
			if ((null != playlist) && (null != audioService)) {
				final Playlist serverList = audioService.getPlaylist();
				if ((null == serverList) || (serverList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSameAs(serverList)) {
					playlist = serverList;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter rowAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != rowAdapter) {
						rowAdapter.setPlaylist(serverList);
					}
				}
				// The service counts as idle when stopped, or when paused on a different list; for
				// example, paused on another screen's list still allows autoplay here.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					if (idle) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible while paused;
	 * stopTextBlink stops it and leaves the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkOn = ! textBlinkOn;
			}
		}
	});

	private void stopTextBlink() {
		if ((null != blinkTimer) && (null != currentTimeView)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(final String timeString) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(final String timeString) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later overwrite
	 * checks see the latest message.
	 */
	private void setTrackTitleText(final String message) {
		statusText = message;
		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Polls the service once per second while it is playing, updating the seek bar and time label;
	 * the loop ends when playback stops or the seekBar reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			if (null != audioService) {
				if (null != seekBar) {
					int seekPosition = audioService.getPosition();
					if (-1 != seekPosition)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Creates the adapter the first time, with this activity as both click and context-menu
	 * listener, and afterwards only swaps its playlist. It then restores the scroll position and,
	 * with a bound service, performs a pending autoplay under the same idle rule as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView () {
		if (null == recyclerView) { return; }
		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter rowAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51276);
			recyclerView.setAdapter(rowAdapter);
		} else {
			PlaylistAdapter rowAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != rowAdapter) {
				rowAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if ( ! playFirstOnConnect) {
				return;
			} else {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Uses the activity-private preferences; with no saved value, position 0 is used.
	 */
	private void restoreListPosition () {
		SharedPreferences prefs = getPreferences(0);
		if (null != prefs) {
			int index = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the list's player state and current index.
	 */
	private void saveListPosition () {
		if (null != layoutManager) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (null != prefs) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (null != prefsEditor) {
					prefsEditor.putInt("listIndex", index);
					if (null != playlist) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (! "teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"teldedor.classicalradio.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list and reapply the saved modes over whatever
	 * the list carried. They sync it with the service and redraw. LOADED also saves the list,
	 * while EXPANDED hides the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				boolean isPlaylistPlaying = false;
				if (null != audioService) {
					// Computed before the local list is replaced: true when the service has no
					// list or its list isSameAs the old local one, so the service follows the new
					// list.
					isPlaylistPlaying = null == audioService.getPlaylist();
					if ( ! isPlaylistPlaying) {
						isPlaylistPlaying = audioService.getPlaylist().isSameAs(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio51276_PlaylistManager.getLoadedPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistToFile();
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if ((null != audioService) && isCurrentPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						startTextBlink();
					}
				}
			} else if ("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isPlaylistPlaying = false;
				if (null != audioService) {
					isPlaylistPlaying = null == audioService.getPlaylist();
					if ( ! isPlaylistPlaying) {
						isPlaylistPlaying = audioService.getPlaylist().isSameAs(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio51276_PlaylistManager.getLoadedPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("teldedor.classicalradio.Audio51276.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					// valueOf throws if the status name matches no PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	/**
	 * Broadcasts are ignored unless this list is the service's current one. Playing refreshes the
	 * controls, Preparing resets the position and shows the new title, Paused starts the blink,
	 * and Stopped resets the seek bar and clears the title unless the placeholder is showing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ( ! isCurrentPlaylistPlaying()) { return; }
			if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
				intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				if (AudioService.PlayerState.Playing == state) {
					refreshPlaybackUi();
					updatePlayPauseVisibility(true);
					stopTextBlink();
				} else if (AudioService.PlayerState.Preparing == state) {
					if (null != audioService) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTextBlink();
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				} else if (AudioService.PlayerState.Paused == state) {
					updatePlayPauseVisibility(false);
					startTextBlink();
				} else if (AudioService.PlayerState.Stopped == state) {
					resetSeekBar();
					updatePlayPauseVisibility(false);
					stopTextBlink();
					if ((null != statusText) && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (null != seekBar) {
					int intentPosition = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(intentPosition);
					setCurrentTimeText(TimeFormatter.format(intentPosition));
				}
			} else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// other text is replaced by an empty title unless the placeholder or nothing is
				// currently shown.
				String message = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
				if ((null == message) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				} else if (null != audioService) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if ((null == statusText) || statusText.equals(getString(R.string.no_track))) {
						} else {
							message = "";
						}
					}
				}
				setTrackTitleText(message);
			} else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(intentAction)) { } else if ("teldedor.classicalradio.broadcast.ERROR".equals(intentAction)) {
				// The error text goes into the title, where refreshPlaybackUi leaves it because it
				// is not the placeholder.
				String message = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
