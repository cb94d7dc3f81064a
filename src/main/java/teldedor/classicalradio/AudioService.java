package teldedor.classicalradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The background service that plays a station's playlist. The screens bind it through
 * ServiceBinder, hand it their playlist and send it the actions below; it tells them what it does
 * through local broadcasts, and shows a notification that opens the station's screen while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "teldedor.classicalradio.audio.action.";
	private static final String EXTRA_PREFIX = "teldedor.classicalradio.extra.";
	private static final String BROADCAST_PREFIX = "teldedor.classicalradio.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist managers' calls reach; set and read on the main thread. */
	private static AudioService instance;

	/** Where the next track starts, in milliseconds; a started track uses it up. */
	public int startPosition;

	private Playlist playlist;
	/** Set when a passing loss of audio focus paused playback, which comes back with the focus. */
	private boolean resumePlayback;
	private PlayerState playerState = PlayerState.Stopped;
	private MediaPlayer player;
	/** The track that the player holds. */
	private AudioItem playerItem;
	private boolean prepared;
	private String nowPlayingText = "";
	/** A play request that waits for its station's playlist, which its manager is loading. */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;
	private int lastStartId;
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				if (resumePlayback && isPaused()) {
					resume();
				}

				resumePlayback = false;
			} else if (isPlaying() || playerState == PlayerState.Preparing) {
				pause();
				resumePlayback = change != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	};

	/**
	 * A playlist manager has loaded a station's playlist (on its worker thread). A play request
	 * that waits for it plays it; a service that holds that station's list takes the new one.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && playlist != null) {
					instance.takePlaylist(playlist);
				}
			}
		});
	}

	/**
	 * The managers pass the playlist they expanded, which is then taken as a loaded one.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		setManagerReceiver(null, null);

		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * PLAY plays the track at TRACK_INDEX (by default the current one; a paused track resumes). A
	 * PLAYLIST_ID that is not the held list's asks that station's manager to load it first, through
	 * PLAYLIST_LOAD_INTENT.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;

		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);

			setManagerReceiver(null, null);

			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(intent, playlistId, index);
			} else if (playlist != null) {
				int track = index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0);

				if (isPaused() && AudioItem.areEqual(playlist.getItem(track), playerItem)) {
					playlist.setCurrentIndex(track);
					resume();
				} else {
					play(track);
				}
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			setManagerReceiver(null, null);
			stop();
		} else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
			// A stopped service only moves to the track, and tells the screens to show it.
			if (playlist != null && (getNextAction().equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
				if (isStopped()) {
					setState(PlayerState.Stopped);
				} else {
					play(playlist.getCurrentIndex());
				}
			}
		}

		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The screens clear the flag when the listener changes playback, so that audio focus coming
	 * back does not undo the change.
	 */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();

		return item != null && item.type.isLiveStream();
	}

	/**
	 * The position in the track in milliseconds, or -1 before it is prepared.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the track in milliseconds, or -1 when it is not known (a live stream has none).
	 */
	public int getDuration() {
		return prepared && !isStreaming() ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track; a track still preparing starts there.
	 */
	public void seekTo(int position) {
		if (prepared && !isStreaming()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		} else if (playerState == PlayerState.Preparing) {
			startPosition = position;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The title of the track being played, or "" when there is none.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;

		if (startPosition > 0 && !isStreaming()) {
			mp.seekTo(startPosition);
		}

		startPosition = 0;

		// A pause that came while preparing keeps the track paused.
		if (playerState == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * At the end of a track the playlist moves on by its repeat and shuffle modes, or, at the end
	 * of the list with repeat off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing, playerItem != null ? playerItem.title : ""));

		return true;
	}

	/**
	 * Starts the track at the index over from startPosition.
	 */
	private void play(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);

		AudioItem item = playlist.getCurrentItem();

		if (item == null) {
			stop();

			return;
		}

		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
		playerItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);

				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.url);
			}

			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(getString(R.string.error_playing, item.title));

			return;
		}

		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
	}

	private void pause() {
		if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
			if (player.isPlaying()) {
				player.pause();
			}

			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		if (prepared) {
			player.start();
		}

		setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
	}

	/**
	 * Stops playback; the service then stops itself, unless a screen still binds it.
	 */
	private void stop() {
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);

		if (playerState != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}

		stopSelf(lastStartId);
	}

	/**
	 * Stops playback and tells the screens why, after the stop so that the message stays shown.
	 */
	private void fail(String message) {
		stop();
		nowPlayingText = message;
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		playerItem = null;
		prepared = false;
	}

	private void setState(PlayerState state) {
		playerState = state;

		if (playlist != null) {
			playlist.playerState = state;
		}

		if (state == PlayerState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}

		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()));
	}

	/**
	 * The notification shows what plays, and opens the screen that owns the playlist.
	 */
	private android.app.Notification buildNotification() {
		Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(isPaused() ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(nowPlayingText).setContentText(getString(R.string.app_name)).setContentIntent(content).setOngoing(!isPaused()).build();
	}

	/**
	 * Keeps the play request and sends the load intent to the station's playlist manager; the
	 * manager's onPlaylistLoaded call then plays it, or its failure broadcast drops it.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");

		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");

		try {
			if (prefix != null) {
				IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");

				filter.addAction(prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				setManagerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						setManagerReceiver(null, null);
						fail(getString(R.string.error_no_playlist));
					}
				}, filter);
			}

			loadIntent.send();
		} catch (PendingIntent.CanceledException | RuntimeException e) {
			setManagerReceiver(null, null);
			fail(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Replaces the receiver of a playlist manager's failures; none also drops the waiting request.
	 */
	private void setManagerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
		}

		managerReceiver = receiver;

		if (receiver != null) {
			broadcastManager.registerReceiver(receiver, filter);
		} else {
			pendingPlaylistId = null;
		}
	}

	/**
	 * A waiting request plays from its station's loaded list (by its title, if the track moved); a
	 * held list of the same station is replaced by the new one that still has the current track.
	 */
	private void takePlaylist(Playlist loaded) {
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			int index = pendingIndex != -1 ? pendingIndex : Math.max(loaded.getCurrentIndex(), 0);
			AudioItem item = loaded.getItem(index);

			for (int i = 0; pendingTitle != null && (item == null || !pendingTitle.equals(item.title)) && i < loaded.size(); i++) {
				if (pendingTitle.equals(loaded.getItem(i).title)) {
					index = i;
					item = loaded.getItem(i);
				}
			}

			setManagerReceiver(null, null);
			playlist = loaded;
			play(index);
		} else if (loaded != playlist && loaded.isSameAs(playlist)) {
			int index = getCurrentItem() != null ? loaded.indexOf(getCurrentItem()) : -1;

			if (index != -1 || isStopped()) {
				if (index != -1) {
					loaded.setCurrentIndex(index);
				}

				loaded.playerState = playerState;
				playlist = loaded;
			}
		}
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
