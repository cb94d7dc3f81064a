/*
 * An activity that lists a playlist of audio tracks and plays them through a bound AudioService.
 * It has a control bar for play, pause, previous, next, shuffle, repeat and seeking, and a per-row
 * context menu for sound settings, sharing, track info and cache actions. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded and expanded by
 * Audio51285_PlaylistManager, whose broadcasts replace the local playlist and push it into the
 * service. onStart binds the service and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters, so service updates reach the screen only between those calls.
 * Shuffle and repeat modes are kept in shared preferences, and those saved values win over the
 * playlist's or the service's own.
 */
package teldedor.classicalradio;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio51285
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True while the info dialog (id 2) is showing. Its OK and cancel handlers clear it, it is
	 * saved in the bundle, and in onCreate a true value turns the playlist load's one-day max age
	 * into 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Layout inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset; it stays null until dialog 2 has been created once.
	 */
	private View trackInfoView;
	/**
	 * Texts for dialog 2, filled by showTrackInfo and carried through the bundle so the dialog can
	 * be rebuilt after recreation. A null or empty value hides that section's heading, divider and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. It is reset to 0 for each new track,
	 * captured on save, and reapplied by a posted scrollTo once the dialog has laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata fetch. It is cancelled by the progress dialog's cancel handler and by
	 * onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog reads it there. A non-null value in a saved bundle marks a fetch that was
	 * still running.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the last live stream whose metadata came back as the shared empty result.
	 * isDifferentFromLastHtml compares against it, so that stream is not queried again on its next
	 * info request.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no station chosen. onCreate replaces it with the default index, and the share paths
	 * use it to name the station when no track text is available.
	 */
	int stationIndex = -1;
	private AudioService audioService;
	private int toolbarColor;
	private static boolean firstRun = true;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists.
	 * onCreateOptionsMenu starts the spinner once it has found refreshMenuItem.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists, which
	 * the manager can re-expand on request.
	 */
	private boolean needRefresh;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready. onCreate
	 * resets it, and both consumers, onServiceConnected and refreshList, clear it after acting.
	 */
	private boolean pendingAutoPlay;
	private static AndromoActivity.ThemeHelper navigationChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra, read only on a fresh start
	 * so a rotation does not replay it. Whichever of onServiceConnected or refreshList first sees
	 * both playlist and service consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row carried across permission
	 * dialogs and the system settings screen. -1 means nothing pending, and each decline, cancel
	 * or result path resets both fields.
	 */
	private int pendingRequestType = -1;
	private int pendingItemPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused toast, so quick successive shuffle or repeat messages replace each other instead
	 * of queueing.
	 */
	private Toast toast = null;

	/**
	 * Both colours start as a partly transparent white. primaryColor tints the transport buttons,
	 * time texts and active mode icons; indicatorColor tints inactive shuffle and repeat icons.
	 * applyThemeColors overwrites both.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * serviceConnected is set by the connection callback, and serviceBinding from the moment
	 * bindService is called. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context-menu entries and the share action. In this class they keep
	 * their initial true values.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	// Player views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Blink phase of the current-time text while paused. It starts false, so the first tick hides
	 * the time; each tick then flips it.
	 */
	private boolean titleBlinkVisible = false;
	private Blinker titleBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(titleBlinkVisible
					? View.VISIBLE
					: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Created when the activity is constructed. Task callbacks post through it, so dialog and
	 * field updates run on that thread's queue.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Reschedules itself every 1000 ms through the seek bar only while the service reports
	 * playing, so ticking ends by itself after pause or stop. A position of -1 means unknown and
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					}
					else {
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

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Adopts the service instance held by the binder's reference and redraws the controls. If
		// the service already holds a non-empty playlist that isSameAs the local one, the activity
		// switches to the service's object so both share cursor and state. If the service has no
		// playlist or an empty one, the local playlist is handed over. A different non-empty
		// service playlist is left alone.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			//noinspection unchecked
			audioService = (AudioService)binder.reference.get();
			serviceConnected = true;
			updatePlaybackUi();
			if (null != audioService && isCurrentPlaylistActive()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (null != titleBlinker) {
						titleBlinker.start();
					}
				}
			}
			if (null != playlist) {
				if (null != audioService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (null != servicePlaylist && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							// Zeroing the start position and disabling resume makes the next play
							// start from the beginning of the track.
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (null != adapter) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					}
					// Idle means stopped, or paused on another playlist. Auto play happens only
					// then, so it never interrupts this playlist's own paused or playing track.
					boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (idle) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						if (idle) {
							playTrack(0);
						}
						pendingAutoPlay = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Points the cache service at "audio_cache.dat" before calling mergeAndDelete with
			// this activity's cache file name, so the target file is selected first.
			ServiceBinder binder = (ServiceBinder)iBinder;
			//noinspection unchecked
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio51285_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	@SuppressLint("InlinedApi")
	private void requestSoundPermissionThenSet(int requestType, int itemPosition) {
		pendingRequestType = requestType;
		pendingItemPosition = itemPosition;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				// Show an explanation to the user...
				// After the user sees the explanation, try again to request the permission.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio51285.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemPosition = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingItemPosition = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			}
		}
		else {
			switch (requestType) {
			case 1:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingItemPosition = -1;
		}
	}

	@Override
	public final void onItemClick(int itemPosition) {
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);
		Audio51285.getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio51285");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (null != playlist) {
			if (playlist.isValidIndex(itemPosition)) {
				AudioItem item = playlist.getItem(itemPosition);
				if (null != item) {
					menu.setHeaderTitle(item.title);
					menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled  && hasPhoneService()) {
					menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs the local one. Most
	 * service-driven UI updates are gated on this, so playback of another playlist does not drive
	 * this screen.
	 */
	private boolean isCurrentPlaylistActive() {
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio51285_activity_title);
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
		// Up navigation is offered only when the shared ThemeHelper reports the "material" style
		// for this activity.
		return Audio51285.navigationChecker.hasStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (-1 != pendingRequestType && -1 != pendingItemPosition) {
					requestSoundPermissionThenSet(pendingRequestType, pendingItemPosition);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int activeTrack = 0;
					if (null != playlist) {
						activeTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", activeTrack);
					intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio51285.getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio51285");
				}
			}
			else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle is a two-state toggle. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemPosition = item.getItemId();
		if (itemPosition != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(1, itemPosition);
					}
					else {
						requestWriteSettingsPermission(1, itemPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(2, itemPosition);
					}
					else {
						requestWriteSettingsPermission(2, itemPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(3, itemPosition);
					}
					else {
						requestWriteSettingsPermission(3, itemPosition);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (null != audioItem) {
							String text = describeItem(audioItem);
							// describeItem returns an empty string only when the item has neither
							// title nor URL. The share text then falls back to the station name.
							if (text.length() == 0) {
								String stationName = StationNames.getName(this, stationIndex);
								text = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			// Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts
			// the matching metadata task.
			case 6:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (null != audioItem) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					// Download-then-play applies only to cacheable, non-live items. It builds a
					// PendingIntent that tells AudioService to play this row of this playlist,
					// with a nested PendingIntent asking the manager to reload the playlist JSON.
					// The cache service, reached directly or by a DOWNLOAD intent, fires it after
					// the download. Each PendingIntent takes a fresh RequestCodes value so the
					// system does not treat two of them as the same.
					if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
							"teldedor.classicalradio.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", itemPosition);
						playIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) {
							playIntent.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra(
							"teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio51285_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) {
							playIntent.putExtra("teldedor.classicalradio.extra.TITLE", title);
						}
						Intent loadIntent = Audio51285_PlaylistManager.createLoadIntent(this, "Audio51285_playlist.json");
						playIntent.putExtra(
							"teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != playPendingIntent) {
							if (null != audioCacheService) {
								audioCacheService.download(audioItem.url, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent(
									"teldedor.classicalradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra("teldedor.classicalradio.extra.FROM_URI", audioItem.url);
								intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true);
								intent.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							Audio51285.getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio51285");
						}
						else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			case 12:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					// Queues a download without autoplay, through the bound cache service if there
					// is one, else by a DOWNLOAD intent with AUTOPLAY false.
					if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.queueDownload(audioItem.url);
						}
						else {
							Intent intent = new Intent(
									"teldedor.classicalradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class
								);
							intent.putExtra(
								"teldedor.classicalradio.extra.FROM_URI",
								audioItem.url);
							intent.putExtra(
								"teldedor.classicalradio.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemPosition);
				Audio51285.getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio51285");
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the active
				// playlist. Start position and resume are reset first, so the next play begins at
				// 0.
				if (null != audioService && null != playlist
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (null != audioService && null != playlist
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (null != audioService && null != playlist) {
					boolean changed = false;
					// Restart: for the current track of the active playlist it seeks to 0. In both
					// branches, with a bound cache service, the row's cached size under its item
					// key is set to 0 and the list is redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setItemSize(playlist.getItemKey(itemPosition), 0);
						}
						changed = true;
					}
					else if (null != audioCacheService) {
						audioCacheService.setItemSize(playlist.getItemKey(itemPosition), 0);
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
			case 19:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else {
							Intent intent = new Intent(
								"teldedor.classicalradio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra(
								"teldedor.classicalradio.extra.FROM_URI",
								audioItem.url
							);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio51285_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (null == viewStub.inflate()) {
				viewStub.setVisibility(View.GONE);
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

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == stationIndex) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean restoringFromBundle = false;

		if (null != savedInstanceState) {
			// Bundle keys here must match those written in onSaveInstanceState. A saved
			// trackInfoItem counts as restoring, like a showing dialog, and so affects the max age
			// below.
			restoringFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringFromBundle;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem) {
				// If we were getting the TrackInfo, restore that now.
				restoringFromBundle = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringFromBundle = false;
		}

		Intent intent = getIntent();
		if (null != intent) {
			if (null == savedInstanceState) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is idle: a non-expandable playlist is built now from the resource arrays
		// and shown. An expandable one is requested from the saved JSON with a max age of 86400000
		// ms (24 hours), or 0 when restoring the info dialog. If the manager is busy, only the
		// flags are recomputed, the result arrives by broadcast, and the spinner runs while it
		// expands.
		if (!Audio51285_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio51285_track_types,
				R.array.Audio51285_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio51285/playlist_12";
				builder = builder.fromResources(
					this,
					R.array.Audio51285_track_files,
					R.array.Audio51285_track_titles,
					R.array.Audio51285_track_descriptions,
					R.array.Audio51285_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
			else {
				needRefresh = true;
				long maxAge = (!showingTrackInfo && !restoringFromBundle)
					? 86400000L
					: 0L;
				loadPlaylist(maxAge);
			}
		}
		else {
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio51285_track_types,
					R.array.Audio51285_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio51285_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the colours from the toolbar theme, since no swatch
		// exists yet.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info,
				null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			return dialog;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			// Always show the share option as an action.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share option from the menu.
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// We couldn't start the progress indicator until refreshMenuItem was non-null; do it now.
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
		{
			result = true;
			saveListPosition();
			expandPlaylist();
			Audio51285.getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio51285");
		}
		break;
		case R.id.stop:
		{
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
		}
		break;
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		}
		break;
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		}
		break;
		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		break;
		case R.id.repeat_mode_all:
		{
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		break;
		case R.id.goto_current_track:
		{
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG
			).show();
			result = true;
		}
		break;
		case R.id.share:
		{
			// With a prepared service, the text is listening_to with the now-playing text,
			// skipping the no_track placeholder, and a web-link item's URL is appended after a
			// space. Otherwise the local current item is described. If both give nothing, the
			// station name is used.
			String text = "";
			if (null != audioService && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (null != trackTitle && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (null != audioItem) {
					if (audioItem.isWebLink()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.url;
					}
				}
			}
			else {
				if (null != playlist) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = describeItem(audioItem);
					}
				}
			}
			if (text.length() == 0) {
				String stationName = StationNames.getName(this, stationIndex);
				text = getString(R.string.listening_to, stationName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
		}
		break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@SuppressLint("ShowToast")
	private void showToast(String message) {
		if (null != message) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT
					);
				}
				if (null != toast) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
		{
			if (showingTrackInfo) {
				if (null != trackInfoView) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (null != titleText) {
						String title = trackInfoTitle;
						if (null == title || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (null == trackInfoArtist || trackInfoArtist.length() == 0) {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.GONE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.GONE);
						}
						if (null != artistText) {
							artistText.setVisibility(View.GONE);
						}
					}
					else {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (null != artistText) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (null == trackInfoAlbum || trackInfoAlbum.length() == 0) {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.GONE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.GONE);
						}
						if (null != albumText) {
							albumText.setVisibility(View.GONE);
						}
					}
					else {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (null != albumText) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (null == trackInfoYear || trackInfoYear.length() == 0) {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.GONE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.GONE);
						}
						if (null != yearText) {
							yearText.setVisibility(View.GONE);
						}
					}
					else {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (null != yearText) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (null == trackInfoShoutcast || trackInfoShoutcast.length() == 0) {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (null != shoutcastText) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastText) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (null == trackInfoDescription || trackInfoDescription.length() == 0) {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (null != descriptionText) {
							descriptionText.setVisibility(View.GONE);
						}
					}
					else {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (null != descriptionText) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		}
		break;
		case 3:
		{
			// Live streams skip the network query when this URL last returned empty metadata, and
			// show the dialog with the empty result. Other items read tags from a bundled asset or
			// from their URL. Failures are posted to the handler so that the dialog is removed
			// after the current showDialog call has finished.
			final AudioItem audioItem = trackInfoItem;
			if (null != audioItem) {
				if (audioItem.type.isLiveStream()) {
					String streamUri = audioItem.url;
					if (isDifferentFromLastHtml(streamUri)) {
						trackInfoItem = audioItem;
						TrackInfoTask.Callback callback = getShoutcastInfoCallback(audioItem);
						StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { streamUri });
					}
					else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public final void done(String url, final TrackMetadata result) {
							showTrackInfo(audioItem, result);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = audioItem.url;
							// Assets are opened under the playlist folder when it is set, for
							// example folder "music" and url "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (null != folder && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showToast(Audio51285.this.getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamMetadataTask = new StreamInfoTask(callback);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							showToast(Audio51285.this.getString(R.string.error_could_not_get_selected_item));
						}
					});
				}
			}
		}
		break;
		}
	}

	/**
	 * Callback for live streams only. Besides showing the result, it records a stream that gave
	 * the empty metadata, so the next request for that URL skips the query.
	 */
	private TrackInfoTask.Callback getShoutcastInfoCallback(final AudioItem item) {
		final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
			@Override
			public final void done(String url, final TrackMetadata result) {
				// The comparison is by reference, so it matches only the object that empty()
				// returns.
				if (result == TrackMetadata.empty()) {
					// Remember the stream that returned no usable metadata.
					lastBadHtml = item.url;
				}
				showTrackInfo(item, result);
			}
		};
		return callback;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Clears the task and item at once, then builds the dialog texts on the handler's thread.
		// A reported song title is added below the item title after two line separators, for
		// example "Radio" and "Air" give "Radio", a blank line, then "Air". Statistics appear only
		// for live streams: offline when status is 0, else online, then listeners, peak, maximum
		// and bitrate, one per line.
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					if (null != info && info != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String title = info.getSongTitle();
						if (title.length() > 0) {
							title = item.title + lineSeparator + lineSeparator + title;
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;
						int http = info.status;
						String status =
							(http == 0)
							? Audio51285.this.getString(R.string.metadata_status_offline)
							: Audio51285.this.getString(R.string.metadata_status_online);
						shoutcast = !item.type.isLiveStream() ? "" : status + lineSeparator +
							Audio51285.this.getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners
							) + lineSeparator +
							Audio51285.this.getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
							) + lineSeparator +
							Audio51285.this.getString(
								R.string.metadata_max_listeners,
								info.maxListeners
							) + lineSeparator +
							Audio51285.this.getString(
								R.string.metadata_bitrate,
								info.bitrate
							);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year come from a file's tags, so that fields from an earlier track
					// never remain in the dialog.
					trackInfoArtist = null != info ? info.artist : "";
					trackInfoAlbum = null != info ? info.album : "";
					trackInfoYear = null != info ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// A null URI counts as not different, so an item without a URL is never queried as a
		// stream.
		return null != uri && !uri.equals(lastBadHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenuItem) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (null != subMenu) {
				int checkedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenuItem) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (null != subMenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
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
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio51285_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAge = 86400000L;
				loadPlaylist(maxAge);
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (null != trackInfoItem) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					int scrollY = view.getScrollY();
					trackInfoScrollY = scrollY;
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bindService while a bind is still pending. onStop clears
		// both flags, whether the bind is still pending or the connection was made.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"teldedor.classicalradio.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when their field is null, and onStop unregisters them and
		// nulls the fields, so a repeated onStart never registers twice.
		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("teldedor.classicalradio.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (null == setRingtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter intentFilter = new IntentFilter("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Until the connection arrives, audioService is still null here after a fresh bind, so the
		// controls show the idle "no track" state.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only if it is expandable and the manager is not loading, saving or
		// expanding, so a save never starts while one of those is in progress.
		if (playlistExpandable && !Audio51285_PlaylistManager.isLoadingOrExpanding(this) && !Audio51285_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService also covers a bind still pending, which is why serviceBinding counts here
		// as well as serviceConnected.
		if (serviceConnected || serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling these cached views makes the next update look them up again after the activity
		// comes back.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// The blinker restarts from onServiceConnected after the next bind if still paused.
		stopTitleBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != linearLayout) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int primaryColor) {
		// With -1, primary becomes the contrast colour of the toolbar theme's colour; if that
		// theme attribute is missing (id 0), the previous primaryColor is kept. The indicator
		// colour is a muted blend of the theme colour and primary, or primary itself when there is
		// no theme.
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != themeId) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, themeId));
				this.primaryColor = primaryColor;
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		this.indicatorColor = this.primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != themeId) {
			this.indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.resolveThemeColor(this, themeId), this.primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(this.primaryColor);
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Needs mounted external storage. Live streams cannot become sounds, and a ringtone also needs
	 * a phone radio. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and each refusal shows a toast naming the sound type.
	 */
	private void setItemAsSound(int itemPosition, int soundType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", item);
							String folder = playlist.folder;
							intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}
		else {
			String ringtoneTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("InlinedApi")
	private void requestWriteSettingsPermission(int requestType, int itemPosition) {
		pendingRequestType = requestType;
		pendingItemPosition = itemPosition;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:teldedor.classicalradio"));
							startActivityForResult(intent, 50);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemPosition = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingItemPosition = -1;
				}
			}
		);
	}

	private void playTrack(int trackIndex) {
		// The local index is set first, so the service and the highlighted row agree. The item is
		// looked up through the adapter, so nothing plays before refreshList has installed one.
		// Without a live connection, the same play intent is also used to bind.
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (null != adapter) ? adapter.getItem(trackIndex) : null;
		if (null != item) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the title view makes setTrackTitle look it up again on the next update.
				trackTitleView = null;
				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist reshuffles when shuffle turns on. The service playlist reshuffles
		// only when its order differs from the local one, so when both fields hold the same object
		// it is not shuffled twice. The mode is stored under PLAYLIST_MODE with a synchronous
		// commit.
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences editor = getAppPrefs();
		if (null != editor) {
			SharedPreferences.Editor preferences = editor.edit();
			if (null != preferences) {
				String shuffleModeName = shuffleMode.name();
				preferences.putString("PLAYLIST_MODE", shuffleModeName);
				preferences.commit();
			}
		}
		if (null != message) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the local playlist, updates the icon, and stores it
		// under REPEAT_MODE, which getRepeatMode reads first from then on.
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences editor = getAppPrefs();
		if (null != editor) {
			SharedPreferences.Editor preferences = editor.edit();
			if (null != preferences) {
				String repeatModeName = repeatMode.name();
				preferences.putString("REPEAT_MODE", repeatModeName);
				preferences.commit();
			}
		}
		if (null != message) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves both buttons and tells them apart by its which argument.
		// Dismissing by back or outside touch reaches only the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private String getSoundTypeName(int type) {
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		int msgId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			msgId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msgId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			msgId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msgId);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing. It is saved in the bundle and
		// compared against the no_track placeholder by the receivers and by updatePlaybackUi.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	private void stopTitleBlink() {
		// Acts only once currentTimeView has been looked up, and leaves the time visible so a
		// blink cannot stop with it hidden.
		if (null != titleBlinker) {
			if (null != currentTimeView) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Shuffle on keeps the current drawable and tints it with primaryColor; sequential resets
		// the drawable and uses the muted indicatorColor.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {
			int color;
			switch (shuffleMode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			default:
				imageButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Off uses the muted indicator colour. One-track switches to the repeat-one icon, and
		// all-tracks uses the plain icon, both ending with a primaryColor tint.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int androidAccentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(androidAccentColor);
				color = primaryColor;
				break;
			default:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("teldedor.classicalradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * This builds the share text. For example, title "Air", artist "Bach" and year "1723" give
	 * "Air (Bach, 1723)". A web URI is added after a space. Without a title, the uri is used, and
	 * the result is wrapped in the listening_to string unless it is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		final String title;
		if (null == audioItem) {
			title = "";
		}
		else {
			String s = audioItem.title;
			if (null != s && s.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist =
					((null != artist) && (artist.length() > 0));
				boolean hasAlbum =
					((null != album) && (album.length() > 0));
				boolean hasYear =
					((null != year) && (year.length() > 0));
				// Only the present fields appear, joined by commas; for example an album "Suites"
				// with no artist or year gives "Air (Suites)".
				if (hasArtist || hasAlbum || hasYear) {
					s = s + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasYear) {
						s = s + year;
					}
					s = s + ")";
				}
				if (audioItem.isWebLink()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + audioItem.url;
				}
				title = s;
			}
			else {
				String filePath = audioItem.url;
				if (null != filePath && filePath.length() > 0) {
					title = audioItem.url;
				}
				else {
					title = "";
				}
			}
		}
		// The formatted string is built even for an empty title, but only a non-empty title
		// returns it.
		String playingTitle = getString(R.string.listening_to, title);
		return title.length() > 0 ? playingTitle : "";
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service playlist does not match the old local playlist but isSameAs the new
		// one, the new playlist's cursor is set from the service's current item. It first checks
		// the service's own index, then searches by item equality, then by URL, so the highlighted
		// row follows what actually plays. A different service playlist returns early without any
		// handover.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepareMerge();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
						|| !AudioItem.areEqual(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (null != audioItem) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (-1 == currentTrackIndex) {
								currentTrackIndex = newPlaylist.indexOfUrl(audioItem.url);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied so the new playlist reports what the service is doing
				// before it is handed over.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player, returning true when
	 * anything changed so onPostExecute redraws the list. activity must be assigned before
	 * execute, because doInBackground reads it without a null check. The loop tests isCancelled
	 * per item, so the cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean>
	{
		@Override
		final protected Boolean doInBackground(Void... params) {
			boolean activeActive = false;
			if (null != activity.playlist && null != activity.audioCacheService) {
				// File existence is checked only when NetworkState.isCacheCheckEnabled() is true;
				// when it is false, each cached file counts as missing.
				boolean networkEnabled = NetworkState.isCacheCheckEnabled();
				boolean metered = NetworkState.isConnected();
				if (null != activity.audioService) {
					final boolean activePlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem;
					if (activePlayer) {
						activeItem = activity.audioService.getCurrentItem();
					}
					else {
						activeItem = AudioItem.empty();
					}
					int playlistCount = activity.playlist.size();
					for (int pl = 0; pl < playlistCount && !isCancelled(); ++pl) {
						AudioItem audioItem = activity.playlist.getItem(pl);
						if (null != audioItem) {
							String sourceUri = audioItem.url;
							// Outside the active playlist, activeItem is the empty item, so
							// activeItemMatches is expected to be false for every row.
							boolean activeItemMatches = audioItem.isSameItem(activeItem);
							if (activity.audioCacheService.containsItem(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								// Complete items whose file is missing become incomplete.
								// DOWNLOADED items become complete when the file exists, or reset
								// to NONE when it does not.
								if (cacheItem.complete) {
									boolean localFileExists = false;
									if (networkEnabled) {
										if (null != activity.audioCacheService) {
											if (null != cacheItem.fileName) {
												if (cacheItem.fileName.length() > 0) {
													String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
													File cacheFile = new File(cachePath);
													if (cacheFile.exists()) {
														localFileExists = true;
													}
												}
											}
										}
									}
									if (!localFileExists) {
										activity.audioCacheService.setItemComplete(sourceUri, false);
										activeActive = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean localFileExists = false;
										if (networkEnabled) {
											if (null != activity.audioCacheService) {
												if (null != cacheItem.fileName) {
													if (cacheItem.fileName.length() > 0) {
														String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
														File cacheFile = new File(cachePath);
														if (cacheFile.exists()) {
															localFileExists = true;
														}
													}
												}
											}
										}
										if (localFileExists) {
											activity.audioCacheService.setItemComplete(sourceUri, true);
										}
										else {
											activity.audioCacheService.setItemState(sourceUri, CacheItem.CacheState.NONE);
										}
										activeActive = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued, cacheable, non-live items start downloading only when
								// NetworkState.isConnected() is true. A PLAYING or STREAMING
								// record that is not the active item is marked STOPPED.
								if (metered && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											// Begin queued downloads.
											activity.audioCacheService.queueDownload(audioItem.url);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!activePlayer || !activeItemMatches) {
										activity.audioCacheService.setItemState(sourceUri, CacheItem.CacheState.STOPPED);
										activeActive = true;
									}
								}
							}
							// The active item gets STREAMING, PLAYING or PAUSED from the service's
							// state, and no record change when the service is stopped.
							if (activePlayer) {
								if (activeItemMatches) {
									// This item is the active item in the active playlist.
									CacheItem.CacheState targetState = null;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											targetState = CacheItem.CacheState.STREAMING;
										}
										else {
											targetState = CacheItem.CacheState.PLAYING;
										}
									}
									else if (activity.audioService.isPaused()) {
										targetState = CacheItem.CacheState.PAUSED;
									}
									if (null != targetState) {
										activity.audioCacheService.setItemState(sourceUri, targetState);
										activeActive = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the file checks run; queued downloads
					// and playing states are left as they are.
					int playlistCount = activity.playlist.size();
					for (int pl = 0; pl < playlistCount && !isCancelled(); ++pl) {
						AudioItem audioItem = activity.playlist.getItem(pl);
						if (null != audioItem) {
							String sourceUri = audioItem.url;
							if (activity.audioCacheService.containsItem(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if (cacheItem.complete) {
									boolean localFileExists = false;
									if (networkEnabled) {
										if (null != activity.audioCacheService) {
											if (null != cacheItem.fileName) {
												if (cacheItem.fileName.length() > 0) {
													String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
													File cacheFile = new File(cachePath);
													if (cacheFile.exists()) {
														localFileExists = true;
													}
												}
											}
										}
									}
									if (!localFileExists) {
										activity.audioCacheService.setItemComplete(sourceUri, false);
										activeActive = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean localFileExists = false;
										if (networkEnabled) {
											if (null != activity.audioCacheService) {
												if (null != cacheItem.fileName) {
													if (cacheItem.fileName.length() > 0) {
														String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
														File cacheFile = new File(cachePath);
														if (cacheFile.exists()) {
															localFileExists = true;
														}
													}
												}
											}
										}
										if (localFileExists) {
											activity.audioCacheService.setItemComplete(sourceUri, true);
										}
										else {
											activity.audioCacheService.setItemState(sourceUri, CacheItem.CacheState.NONE);
										}
										activeActive = true;
									}
								}
							}
						}
					}
				}
			}
			else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}
			return activeActive;
		}

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Boolean result) {
			// A cancelled task never redraws, even if it had found changes.
			if (!isCancelled()) {
				if (result) {
					if (null != activity.recyclerView) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		Audio51285 activity;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isCurrentPlaylistActive()) {
				if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
					intent.getIntExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (null == seekBar) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (null != statusText) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (null != titleBlinker) {
							titleBlinker.start();
						}
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(action)) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackUi sets from getDuration.
					if (null != seekBar) {
						int position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					}
				}
				else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Null or empty text shows the no_track placeholder. While the service is
					// stopped, new text blanks the title unless it already shows the placeholder,
					// matching the Stopped handler.
					String playingText = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");
					if (null != playingText) {
						if (playingText.length() != 0) {
							if (null != audioService) {
								AudioService.PlayerState state = audioService.getPlayerState();
								if (state == AudioService.PlayerState.Stopped) {
									if (null != statusText) {
										if (!statusText.equals(getString(R.string.no_track))) {
											playingText = "";
										}
									}
								}
							}
						}
						else {
							playingText = getString(R.string.no_track);
						}
					}
					else {
						playingText = getString(R.string.no_track);
					}
					setTrackTitle(playingText);
				}
				else if ("teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("teldedor.classicalradio.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the track title, and the next title update
					// overwrites it.
					String errorMessage = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");
					if (null != errorMessage) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			    "teldedor.classicalradio.Audio51285.PlaylistManager.action.LOAD",
			    null,
			    this,
			    Audio51285_PlaylistManager.class
		);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51285_playlist.json");
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying path, modes and owner, then passes the
		// resource array ids to expand from. SAVE_AFTER_EXPANDING makes the manager write the JSON
		// itself. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent(
			"teldedor.classicalradio.Audio51285.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio51285_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio51285/playlist_12";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio51285_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio51285_track_files);
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio51285_track_titles);
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio51285_track_descriptions);
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio51285_track_types);
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.FILENAME",
			"Audio51285_playlist.json"
		);
		intent.putExtra(
			"teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshSpinner();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings("UnusedParameters")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("teldedor.classicalradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;
				if (null != audioService) {
					samePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (null != servicePlaylist) {
						samePlaylist = servicePlaylist.isSameAs(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Audio51285_PlaylistManager.getCurrentPlaylist();
				if (null != cachedPlaylist) {
					// The saved modes are applied to the loaded playlist before it is synced,
					// shown and saved back, so the file keeps the user's choices.
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (null != audioService && isCurrentPlaylistActive()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (null != titleBlinker) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the playlist is expanded from resources instead.
				expandPlaylist();
				return;
			}
			else if ("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (null != audioService) {
					samePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (null != servicePlaylist) {
						samePlaylist = servicePlaylist.isSameAs(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Audio51285_PlaylistManager.getCurrentPlaylist();
				if (null != cachedPlaylist) {
					// Same handover as after loading, but without saving, since the manager saves
					// after expanding; the spinner always stops.
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("teldedor.classicalradio.Audio51285.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");
				if (null != status) {
					// The status string is parsed with valueOf, so it must name a PlaylistStatus;
					// only an expansion error stops the spinner.
					PlaylistStatus playlistState = PlaylistStatus.valueOf(status);
					switch (playlistState) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void startRefreshSpinner() {
		// Swaps the refresh item for the progress layout. Before the menu exists, it only records
		// the request for onCreateOptionsMenu.
		boolean pending = false;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshSpinner() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call. When this playlist is active, the seek
		// range is the track duration, and the title is refreshed only when there is no title
		// view, no status, or the placeholder, so a stream's now-playing text is not overwritten.
		// Otherwise all controls reset to zero times and the placeholder title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						String s = TimeFormatter.format(total);
						setTotalTime(s);
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while this playlist is active, but the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (null != audioService) {
								if (isCurrentPlaylistActive()) {
									audioService.seekTo(progress);
								}
								String s = TimeFormatter.format(progress);
								setCurrentTime(s);
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				boolean playing = false;
				seekBar.setEnabled(playing);
				seekBar.setProgress(0);
				updatePlayPauseButtons(playing);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible, and the playing state counts only when this
		// playlist is active.
		playing = playing && isCurrentPlaylistActive();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins, because readSavedShuffleMode supplies SEQUENTIAL when nothing
		// is stored; the playlist and service fallbacks apply only when no preferences object is
		// returned.
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (null != audioService) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (null != audioService) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPrefs();
		if (null != preferences) {
			// valueOf throws if the stored name is not a ShuffleMode constant.
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPrefs();
		if (null != preferences) {
			// The default name is OFF, and a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences, written by saveListPosition, and scrolls to row 0
		// when nothing is saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshList() {
		// The first call installs the adapter, and later calls swap its playlist. The auto-play
		// checks then mirror onServiceConnected, running only with both playlist and service
		// present.
		if (null == recyclerView) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist, R.layout.audio_list_row_audio51285));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != playlistAdapter) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("teldedor.classicalradio.Audio51285.PlaylistManager.action.SAVE",
			null,
			this,
			Audio51285_PlaylistManager.class
		);
		intent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51285_playlist.json");
		// The manager reads the playlist from its static slot, so setCurrentPlaylist must come
		// before startService.
		Audio51285_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListPosition() {
		if (null != layoutManager) {
			// Stores the first fully visible row, with NO_POSITION (no rows) stored as 0, together
			// with the playlist's player state and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0 ;
			String playerState;
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex);
					if (null != playlist) {
						playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Writing system settings needs a user grant only from API 23; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhoneService() {
		// Reports a phone unless the telephony manager says PHONE_TYPE_NONE; a missing manager
		// still counts as a phone.
		boolean result = true;
		TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (null != t) {
			int phoneType = t.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

}
