/*
 * Runs one station's playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and drives AudioService by sending it action intents through startService. onCreate builds the
 * controls and either builds a fixed playlist from resource arrays at once or asks
 * Audio51291_PlaylistManager to load or expand one. onStart binds the service and registers two
 * local-broadcast receivers, and onStop saves the playlist and undoes both. The screen's playlist,
 * the bound service reference and the binding flags are shared by every handler. Shuffle and
 * repeat modes are kept in shared preferences so that later screens start with the same choice.
 */
package teldedor.classicalradio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen for one station. It binds AudioService and follows the playlist manager and
 * playback through local broadcasts. Track info comes from the row's context menu, through
 * Audio51291$16 (a live stream's statistics), Audio51291$17 (a file's tags), Audio51291$18 (an
 * asset that cannot be opened) and Audio51291$19 (no item to look up).
 */
public class Audio51291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The screen's own playlist. It is replaced by the manager's playlist on PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED, or by the service's object when that object is the same playlist.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Static, so every instance of this screen shares one checker; it keeps no state of its own.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One toast is reused, so a new shuffle or repeat message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Start values only: applyToolbarColors, run at the end of onCreate, sets both colors from the
	 * toolbar theme before the indicators read them.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean audioServiceBound = false;
	private ServiceConnection audioServiceConnection;
	private AudioService audioService;
	/**
	 * Set as soon as bindService is requested, so that onStart does not bind twice and onStop
	 * unbinds even when the connection has not come up yet.
	 */
	private boolean bindingAudioService = false;

	private TextView titleView;
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time view between visible and hidden. It is started while this
	 * playlist is paused, and stopTitleBlink leaves the view visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}});

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;

	/**
	 * Values that fillTrackInfo collects for dialog 2, which updateTitleViews copies into its
	 * views. An empty or null value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running lookup. It is set before execute and cleared by clearTrackInfo, by cancelling
	 * dialog 3 or in onDestroy, so a cancel can only reach the task that is in flight.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's URL in differsFromLastBad. A URL equal to it gets the empty
	 * result without any query.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before the options menu existed.
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when the playlist is expandable. Otherwise the refresh item is removed from the
	 * menu.
	 */
	private boolean needsRefreshAction;
	/**
	 * The last text passed to setTrackTitle. It is compared with the no_track string to decide
	 * whether a title may be overwritten or cleared.
	 */
	private String statusText;
	boolean showingTrackInfo;
	/**
	 * Reads the service position every 1000 ms while playing, then moves the seek bar and the time
	 * label. A position of -1 shows 0:00. The loop ends once playback stops, or once onStop nulls
	 * seekBar, because it only reposts itself from inside the non-null check.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));

				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51291_activity_title);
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
	 * AndromoActivity opens the first class name in this array when the up button is pressed.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The up button is offered only when the resource name of this activity's theme contains
	 * "material", compared without regard to case.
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
	 * Every control except prev and next does nothing while the service is not bound. Each
	 * playback command is an intent whose action is named by the service and which is addressed to
	 * the service's own class.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						// Zero makes the chosen track start from its beginning rather than from a
						// remembered offset.
						audioService.startPosition = 0;

						Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current row, or index 0 when there is no playlist.
						// Player type 0 matches the one onStart uses when binding.
						audioIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						audioIntent.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
						startService(audioIntent);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;
				case R.id.prev:
					// When the service is playing this playlist, the service moves to the other
					// track. Otherwise only the local cursor moves, and the list is redrawn so the
					// highlighted row follows.
					if (isPlayingCurrentPlaylist()) {
						Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(audioIntent);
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
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(audioIntent);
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
				case R.id.indicator_shuffle:
					// Shuffle toggles between its two modes, and each change shows a toast that
					// names the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// at each step.
					switch (getRepeatMode()) {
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
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate has already set the content view, so every findViewById below can find
		// the layout's views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio51291_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the ids from music_controls, which the
			// lookups below depend on.
			controlsStub.setInflatedId(ViewStub.NO_ID);

			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are kept in fields and reused by updatePlayPauseButtons, which looks them up
		// again only while they are null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The service may come back null from the binder's reference, which is why every later use
		// checks audioService.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.reference.get();

				audioServiceBound = true;

				// The UI is refreshed first, so the pause blink starts only when the service turns
				// out to be paused on this playlist.
				Audio51291.this.updatePlaybackUi();

				if (audioService != null) {
					if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}

				// A non-empty service playlist that is the same playlist as ours is adopted as a
				// whole, keeping the service's order and index, and the adapter is pointed at it.
				// An empty or missing one is given ours. A different non-empty playlist is left
				// playing untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					}
				}

				// The indicators are redrawn after the playlist may have been swapped, because the
				// mode getters read the playlist when no preference is stored.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				audioServiceBound = false;
			}
		};

		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives by broadcast to PlaylistManagerReceiver once onStart registers it. Otherwise an
		// expandable playlist is loaded from the saved JSON file, and a fixed one is built here
		// from resources.
		if (!Audio51291_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio51291_track_types, R.array.Audio51291_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;

				// 24 * 60 * 60000 = 86,400,000 ms, which is one day.
				loadPlaylist(24 * 60 * 60000);
			} else {
				// Builds the fixed playlist directly from the four resource arrays, taking its
				// modes from the stored preferences, and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio51291/playlist_7";
				expander = expander.fromResources(this, R.array.Audio51291_track_files, R.array.Audio51291_track_titles, R.array.Audio51291_track_descriptions, R.array.Audio51291_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio51291_track_types, R.array.Audio51291_track_files);
			needsRefreshAction = playlistExpandable;

			// If an expand is in progress, the spinner is requested; until the menu exists it is
			// only remembered.
			if (Audio51291_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks for the control colors to be worked out from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 shows the collected track info. Closing it either way clears showingTrackInfo.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		// An indeterminate progress dialog that stays up while onPrepareDialog runs the lookup for
		// trackInfoItem.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and forgets the item.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						// Discards this dialog instance, so the next showDialog(3) builds a new
						// one.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared audio options menu is inflated and then trimmed for this screen.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// This screen offers neither sharing nor a jump to the current track.
		menu.removeItem(R.id.share);
		menu.removeItem(R.id.goto_current_track);

		// The refresh item is captured so the spinner can be set on it, and a request made earlier
		// is carried out now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class returns whether the menu is shown, and passing true leaves that choice to
		// it.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy() {
		// Cancels a lookup that is still running and drops the service reference before the base
		// teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				expandPlaylist();
				break;
			// The shuffle items leave handled false, so the base class also sees the selection
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;

				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;

				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only when there is a playlist. Otherwise the
				// selection goes on to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}

				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled from the stored fields each time it is prepared while a result is
		// waiting to be shown.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				updateTitleViews();
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog, and preparing it starts the lookup for
			// trackInfoItem. The result replaces dialog 3 with dialog 2.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URL last returned no statistics is not queried again,
					// and the empty result is shown at once.
					if (differsFromLastBad(item.url)) {
						trackInfoItem = item;

						StreamMetadataTask task = new StreamMetadataTask(new Audio51291$16(this, item));

						// The task is stored before it runs, so that cancelling dialog 3 or
						// onDestroy can stop it.
						infoTask = task;

						task.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;

					TrackInfoTask.Callback cb = new Audio51291$17(this, item);

					// Asset names are joined to the playlist folder when it is set. For example,
					// folder "music" and url "a.mp3" open "music/a.mp3", while an empty folder
					// opens "a.mp3". AssetInfoTask closes the descriptor it is given.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);

						infoTask = task;

						try {
							String name = item.url;
							String folder = playlist.folder;

							if (folder != null  && !"".equals(folder)) {
								name = folder + "/" + name;
							}

							AssetFileDescriptor fd = getAssets().openFd(name);

							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// The lookup state is cleared, and the failure report is posted rather
							// than run here, because this code runs while dialog 3 is being
							// prepared.
							infoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio51291$18(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets have their tags read from
						// the URL.
						StreamInfoTask task = new StreamInfoTask(cb);

						infoTask = task;

						task.execute(item.url);
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next loop pass
				// and the lookup is reported as failed.
				if (handler != null) {
					handler.post(new Audio51291$19(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item that matches the current shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat starts at the off item, and the switch moves the check mark to single or
				// all for the other two modes.
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;

					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;

					break;
				}

				MenuItem subitem = submenu.findItem(resId);

				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds only when neither bound nor already binding. Binding with BIND_AUTO_CREATE creates
		// the service if needed, and the START action and player type 0 go with the bind intent.
		if (!audioServiceBound) {
			if (!bindingAudioService) {
				bindingAudioService = true;

				Intent service = new Intent("teldedor.classicalradio.audio.action.START", null, this, AudioService.class);

				service.putExtra("teldedor.classicalradio.extra.PLAYER_TYPE", 0);
				bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Both receivers are registered once per start and removed in onStop, so they only act
		// while the screen is visible.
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service has not connected yet, this shows the no-track state, and
		// onServiceConnected refreshes it again later.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out unless the manager is already busy saving
		// or expanding.
		if (playlistExpandable && !Audio51291_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A bind that is still pending also counts as bound, so it is released here too.
		if (audioServiceBound || bindingAudioService) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			bindingAudioService = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these views makes the next updatePlaybackUi and setTrackTitle look them up
		// again. A null seekBar also stops progressUpdater from rescheduling itself.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// The blinker restarts from onServiceConnected after the next bind if still paused.
		stopTitleBlink();
	}

	/**
	 * With -1, the control color is the contrast color of the toolbar theme's color. Any other
	 * value is used as the control color itself. The indicator color is then a muted mix of the
	 * toolbar background and the control color, or the control color alone when the theme
	 * attribute does not resolve.
	 */
	private void applyToolbarColors(int toolbar) {
		if (toolbar == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				// If the theme attribute does not resolve, controlColor keeps its earlier value.
				toolbar = ThemeUtils.resolveThemeColor(this, resId);

				controlColor = ThemeUtils.getContrastColor(toolbar);
			}
		} else {
			controlColor = toolbar;
		}

		indicatorColor = controlColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			int backColor = ThemeUtils.resolveThemeColor(this, resId);

			indicatorColor = ThemeUtils.getMutedColor(backColor, controlColor);
		}

		// The play, pause, prev and next buttons and the text views take the control color. The
		// shuffle and repeat indicators take the muted indicator color here, and their update
		// methods retint them by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	@Override
	protected void setContentView() {
		// Called from the base onCreate before anything here looks up a view.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ends the lookup, so that neither a cancel nor onDestroy acts on it any more.
	 */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The manager receives a playlist that holds only the path, modes and owner, together with the
	 * resource ids of the track arrays. It expands that playlist from the arrays, saves it to the
	 * JSON file, and reports back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// The intent is addressed through the application context.
		Intent expandIntent = new Intent("teldedor.classicalradio.Audio51291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51291_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio51291/playlist_7";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio51291_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51291_track_files);
		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51291_track_titles);
		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51291_track_descriptions);
		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51291_track_types);
		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51291_playlist.json");
		expandIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Without metadata, only the item title is shown and the stream section stays empty, which
	 * hides it. Artist, album and year come from a file's tags; a stream's statistics have none, so
	 * those sections are hidden for streams, and the stream section is hidden for files.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata data) {
		String recordingList;

		// The empty result is recognised by comparing references with TrackMetadata.empty().
		if (data == null || data == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			recordingList = "";
		} else {
			String nl = System.getProperty ("line.separator");

			// The platform line separator is used. For example, an item "Station" whose song title
			// is "Aria" gives "Station", a blank line, then "Aria". An empty song title leaves
			// just "Station".
			trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + nl + nl + data.getSongTitle() : item.title;

			// Only live streams get the statistics block. It reads online when status is non-zero
			// and offline when it is zero, followed by the listener and bitrate lines.
			recordingList = !item.type.isLiveStream() ? "" : getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
					getString(R.string.metadata_bitrate, data.bitrate);
		}

		trackInfoShoutcast = recordingList;
		// Null metadata gives empty strings. Otherwise the fields are copied as they are, and
		// showSection treats a null value as empty.
		trackInfoArtist = data != null ? data.artist : "";
		trackInfoAlbum = data != null ? data.album : "";
		trackInfoYear = data != null ? data.year : "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				// Group 6 marks the track-info entry, and the item id carries the row position
				// back to onContextItemSelected.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// An item id of -1 carries no row, so the base class handles it.
		if (position != -1) {
			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						// Dialog 3 is shown next, and its onPrepareDialog starts the lookup for
						// this item.
						trackInfoItem = selectedItem;

						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private boolean differsFromLastBad(String html) {
		// A null URL counts as bad, so it gets the empty result without any query.
		return html != null && !html.equals(lastBadHtml);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference comes first, and a missing key reads as OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();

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

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference comes first, and a missing key reads as SEQUENTIAL.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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

	private SharedPreferences getAudioPreferences() {
		// The preference file is named after a shared audio activity, not this screen.
		return getSharedPreferences("teldedor.classicalradio.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist is the same playlist as this
		// screen's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			// A stored name that does not match a mode makes valueOf throw
			// IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when no saved copy
		// is younger than the given age. The receiver then expands from resources.
		Intent loadIntent = new Intent("teldedor.classicalradio.Audio51291.PlaylistManager.action.LOAD", null, this, Audio51291_PlaylistManager.class);

		loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51291_playlist.json");
		loadIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(loadIntent);
	}

	/**
	 * Hands a newly loaded playlist to the service without losing the track being played. If the
	 * service is playing some other playlist, it is left alone and nothing is handed over.
	 */
	private void mergePlaylist(Playlist selectedPlaylist) {
		if (audioService != null && selectedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareMerge();

				// When the service already holds a playlist matching the screen's, only the player
				// state is copied before the handover.
				if (!servicePlaylist.matches(playlist)) {
					if (servicePlaylist.isSameAs(selectedPlaylist)) {
						int currentTrack = servicePlaylist.getCurrentIndex();

						// Look the playing item up in the new playlist when the service's index no longer points at it.
						if (currentTrack == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								currentTrack = selectedPlaylist.indexOf(currentItem);

								if (currentTrack == -1) {
									currentTrack = selectedPlaylist.indexOfUrl(currentItem.url);
								}
							} else {
								currentTrack = -1;
							}
						}

						if (selectedPlaylist.isValidIndex(currentTrack)) {
							selectedPlaylist.setCurrentIndex(currentTrack);
						}
					} else {
						return;
					}
				}

				selectedPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(selectedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist cursor moves even when the service is not bound, so the highlighted row
			// follows the tap.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			audioIntent.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", index);
			startService(audioIntent);

			// Clearing titleView lets updatePlaybackUi replace the title with the service's
			// now-playing text.
			titleView = null;

			// If not yet bound, the play intent also binds. The connection callback then refreshes
			// the UI.
			if (!audioServiceBound) {
				bindingAudioService = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A new result opens scrolled to the top: onPrepareDialog scrolls the description to this
	 * offset.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created on the first call. Later calls only hand it the current
			// playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51291));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("teldedor.classicalradio.Audio51291.PlaylistManager.action.SAVE", null, this, Audio51291_PlaylistManager.class);

		saveIntent.putExtra("teldedor.classicalradio.PlaylistManager.extra.FILENAME", "Audio51291_playlist.json");

		// The manager reads the playlist through this static handoff, so it must be set before the
		// SAVE intent is sent.
		Audio51291_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void setCurrentTime(String time) {
		// The view is looked up lazily and kept for later calls.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode reaches the service, the playlist, the indicator and the stored preference in
		// that order. commit writes the preference before this method returns.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// The menu passes null, so only the on-screen buttons show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// The screen's playlist is reshuffled every time SHUFFLE is chosen.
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

			// The service's copy is reshuffled only if its order differs from the screen's, or if
			// the screen has no playlist. When both are the same object, the shuffle above already
			// leaves the orders equal, so it is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the title view cannot be found, because later checks
		// compare against it.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created with an empty text once and then only has its text replaced.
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
	 * Ends the lookup at once; the dialog swap is posted to the handler, since this may run while
	 * dialog 3 is being prepared.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata data) {
		clearTrackInfo();

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first. showingTrackInfo is set before
					// showDialog(2), so that onPrepareDialog fills the views.
					removeDialog(3);

					fillTrackInfo(item, data);
					refreshTrackInfo();
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	/**
	 * If the refresh item is not in the menu yet, the request is remembered. onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears any pending request too, so a menu created later does not start a spinner for a
		// finished expand.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void stopTitleBlink() {
		// Does nothing until the time view has been found. After it acts, the view is left
		// visible.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view was cached or the no-track text is
					// showing, so an error or stream text set by a broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					// A position of -1 shows 0:00, and a duration of -1 does the same for the
					// total time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();

					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					// The progress loop is only started while playing. A paused track just shows
					// its last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only when it is playing this playlist, but
						// the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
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
				// When the service is not playing this playlist, everything is reset to the
				// no-track state and the list is redrawn, so no row stays marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service's playlist is this one. In every other
		// case play is shown.
		boolean playingCurrentTrack = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicatorView != null) {
			int color = -1;

			// OFF shows the repeat icon in the muted indicator color. ONE_TRACK shows the
			// repeat-one icon in the control color. ALL_TRACKS shows the repeat icon and ends
			// tinted with the control color by the filter below the switch.
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;

					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;

					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					color = controlColor;

					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicatorView != null) {
			int color = -1;

			// SEQUENTIAL is drawn in the muted indicator color and SHUFFLE in the control color.
			// SHUFFLE keeps whatever icon is already set.
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;

				break;
			case SHUFFLE:
				color = controlColor;

				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

				return;
			}

			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows the track info fields in the views of dialog 2, once it has been made. Each section's
	 * heading, line and text are shown together only when the value is non-empty, and are hidden
	 * together otherwise.
	 */
	void updateTitleViews() {
		if (trackInfoView == null) {
			return;
		}

		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

		if (textView != null) {
			// An empty title falls back to the track_has_no_title string.
			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		}

		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

		// The scroll is posted so it runs after the shown description has been laid out, and only
		// when there is a description.
		if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Shows a section of the track info dialog with its text, or hides it when the text is empty.
	 */
	private boolean showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the section. A hidden section keeps its old text, because
		// setText runs only when the section is shown.
		boolean shown = text != null && text.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;

		for (int id : new int[] {headingId, lineId, textId}) {
			View view = trackInfoView.findViewById(id);

			if (view != null) {
				view.setVisibility(visibility);
			}
		}

		TextView textView = (TextView)trackInfoView.findViewById(textId);

		if (shown && textView != null) {
			textView.setText(text);
		}

		return shown;
	}

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expand, and an expand error stops the spinner. SAVED broadcasts are
	 * ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();

			if ("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
				// Worked out before the playlist is replaced. It is true when the service exists
				// and either holds no playlist or holds the same playlist as the old screen
				// playlist, so that the new one can be handed over.
				boolean serviceUsesSelectedPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap and put onto the incoming playlist, so that a
				// loaded copy cannot change the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist selectedPlaylist = Audio51291_PlaylistManager.getCurrentPlaylist();

				if (selectedPlaylist != null) {
					playlist = selectedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The merged result is saved at once, so the stored copy keeps the current
					// order and modes.
					savePlaylist();

					if (serviceUsesSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				expandPlaylist();
			} else if ("teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
				boolean serviceUsesSelectedPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist selectedPlaylist = Audio51291_PlaylistManager.getCurrentPlaylist();

				if (selectedPlaylist != null) {
					// As for a loaded playlist, except that nothing is saved here; the expand
					// request already asked the manager to save after expanding.
					playlist = selectedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceUsesSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)
					&& "teldedor.classicalradio.Audio51291.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
				String statusText = intent.getStringExtra("teldedor.classicalradio.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// Any status other than ERROR_EXPANDING is ignored. A status name that does
					// not match an entry makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();

						break;
					}
				}
			}
		}
	}

	/**
	 * Follows the service's state, position, now-playing text and errors. Each broadcast is
	 * ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("teldedor.classicalradio.broadcast.STATE_CHANGED".equals(broadcast)) {
				String playerTypeString = intent.getStringExtra("teldedor.classicalradio.extra.STATE");
				// The state arrives as an enum name, and a name that does not match makes valueOf
				// throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerTypeString);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Pause is shown already while preparing, so a second tap on play is not
						// offered.
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A stopped track clears its title, unless the no-track text is showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}

						break;
					default:
						break;
				}

				// The list is redrawn after every state change, so the row marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("teldedor.classicalradio.broadcast.POSITION_CHANGED".equals(broadcast)) {
				int position = intent.getIntExtra("teldedor.classicalradio.extra.SEEK_POSITION", 0);

				if (seekBar != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("teldedor.classicalradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
				String text = intent.getStringExtra("teldedor.classicalradio.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string. Once stopped, new text is blanked so the
				// title cleared on Stopped stays empty, unless the no-track text is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if (!"teldedor.classicalradio.broadcast.TRACK_CHANGED".equals(broadcast)
					&& "teldedor.classicalradio.broadcast.ERROR".equals(broadcast)) {
				// Error messages replace the track title. TRACK_CHANGED broadcasts are ignored.
				String error = intent.getStringExtra("teldedor.classicalradio.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
}
