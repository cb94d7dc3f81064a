/*
 * Drives playback through PhoneHost: each test launches the app, opens the first station's screen,
 * taps rows and controls, waits, and reads the shown state through Screens. ShadowMediaPlayer's
 * media info provider sets each source's duration and preparation delay. Track ends, finished
 * preparations and scheduled errors therefore fall at chosen times on the main looper's clock.
 * Some tests reach into AudioService through host.service to read or replace its playlist and
 * shuffle mode. Others start AudioService or the playlist manager directly with intents.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The rules of playback that every screen's jobs rest on, through the first station's screen, its
 * services and the stand-in station server, whose playlist gives the rows Part One, Part Two, Live
 * Stream, then Station 1 Live, Short Tone (an asset), Tone File and Plain Stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class AudioServiceTest {
	private PhoneHost host;

	@Before
	public void openStation() {
		host = PhoneHost.launch();
		host.step("tap:Classical Station 1");
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private static void idle(int millis) {
		// Moves the paused main looper's clock forward by the given time and runs every task that
		// falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void elapsedTimeBlinksWhilePaused() {
		host.step("tap:Part One");
		host.step("tap:Pause");

		View elapsed = host.current().findViewById(R.id.time_current);

		// While paused, the elapsed time shows for one 500 ms half and hides for the next: hidden
		// at 500, shown at 1000 and hidden again at 1500.
		idle(500);
		assertEquals(View.INVISIBLE, elapsed.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, elapsed.getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, elapsed.getVisibility());

		host.step("tap:Play");
		// After Play, the elapsed time stays shown.
		idle(1000);
		assertEquals(View.VISIBLE, elapsed.getVisibility());
	}

	@Test
	public void repeatAndShuffleActOnTheServicesPlaylistAtTheEndOfATrack() {
		// Every source lasts 1000 ms with no preparation delay, so each wait of 1000 carries a
		// track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		// Tone File is followed by Plain Stream, the last row, so the first wait reaches Plain
		// Stream and the second ends it.
		host.step("tap:Tone File");
		host.step("wait:1000");
		assertEquals("Playing Plain Stream", Screens.playing(host));
		host.step("wait:1000");
		assertEquals("repeat off stops after the last track", "Stopped Plain Stream", Screens.playing(host));

		// The asserts expect the first Repeat tap to repeat one track and the second to repeat all
		// tracks.
		host.step("tap:Repeat");
		host.step("tap:Part One");
		host.step("wait:1000");
		assertEquals("one track repeats", "Playing Part One", Screens.playing(host));

		host.step("tap:Repeat");
		host.step("tap:Plain Stream");
		host.step("wait:1000");
		assertEquals("all tracks start over", "Playing Part One", Screens.playing(host));

		host.step("tap:Shuffle");
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		Playlist list = service().getPlaylist();

		// Stepping forward and then back reads the shuffled successor without leaving the current
		// track, so the next wait can be checked against that title.
		list.next(Playlist.AdvanceReason.MANUAL);
		String next = list.getCurrentItem().title;
		list.previous();

		host.step("wait:1000");
		assertEquals("the shuffled order goes on", "Playing " + next, Screens.playing(host));
	}

	@Test
	public void autoPlayTrackStartsATrackWhenTheScreenOpens() {
		host.step("back");
		// Index 1 picks the second row, Part Two.
		host.current().startActivity(new Intent(host.current(), Audio51275.class).putExtra("AutoPlayTrack", 1));
		host.settle();
		assertEquals("Playing Part Two", Screens.playing(host));
		assertEquals("Part Two", Screens.text(host, R.id.track_title));
	}

	@Test
	public void aListExpandedAfterTheScreenClosedReachesTheService() {
		String manager = "teldedor.classicalradio.PlaylistManager.extra.";

		host.step("tap:Part One");
		host.step("back");
		// The expanded list keeps the id of the service's playlist and is built after the screen
		// is gone, so only the manager's EXPAND start can hand it to the service.
		Audio51275_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(service().getPlaylist().id, null).build());
		host.current().startService(new Intent("teldedor.classicalradio.Audio51275.PlaylistManager.action.EXPAND", null, host.current(), Audio51275_PlaylistManager.class)
				.putExtra(manager + "FILES_RES_ID", R.array.Audio51275_track_files)
				.putExtra(manager + "TITLES_RES_ID", R.array.Audio51275_track_titles)
				.putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio51275_track_descriptions)
				.putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio51275_track_types));
		host.settle();
		// assertSame checks that the service holds this very object, not an equal copy.
		assertSame(Audio51275_PlaylistManager.getLoadedPlaylist(), service().getPlaylist());
		assertEquals("Playing Part One", Screens.playing(host));
	}

	@Test
	public void losingAudioFocusWhileATrackPreparesKeepsItPaused() {
		// Each source takes 1000 ms to prepare and then plays for 60000 ms, so focus is lost
		// during preparation and the 2000 ms wait lets preparation finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));

		host.step("tap:Part One");
		assertEquals("Preparing Part One", Screens.playing(host));
		// Calls the listener of the last focus request directly, as the system would on a
		// transient loss.
		shadowOf((AudioManager) host.current().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
				.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		host.step("wait:2000");
		assertEquals("Paused Part One", Screens.playing(host));
	}

	@Test
	public void optionsMenuStopStopsPlayback() {
		host.step("tap:Part One");
		host.step("menu:Stop");
		assertEquals("Stopped Part One", Screens.playing(host));
		assertTrue(Screens.shown(host, R.id.play));
	}

	@Test
	public void aPlayerErrorIsShownAsTheTitle() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);

			// An I/O error fires 1000 ms into playback, inside the 2000 ms wait that follows.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

			return info;
		});
		host.step("tap:Part One");
		host.step("wait:2000");
		assertEquals("Stopped Part One", Screens.playing(host));
		assertEquals("Unable to play Part One.", Screens.text(host, R.id.track_title));
	}

	@Test
	public void aPlayRequestForAnUnheldListHasItsManagerLoadIt() {
		Intent play = new Intent("teldedor.classicalradio.audio.action.PLAY", null, host.current(), AudioService.class);

		// Rows count from 0 as Part One, Part Two, Live Stream, Station 1 Live, Short Tone, Tone
		// File, so 5 is Tone File.
		play.putExtra("teldedor.classicalradio.extra.TRACK_INDEX", 5);
		play.putExtra("teldedor.classicalradio.extra.PLAYLIST_ID", service().getPlaylist().id);
		play.putExtra("teldedor.classicalradio.extra.PLAYLIST_MANAGER_PREFIX", Audio51275_PlaylistManager.getPrefix());
		play.putExtra("teldedor.classicalradio.extra.TITLE", "Tone File");
		play.putExtra("teldedor.classicalradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.current(), 1,
				Audio51275_PlaylistManager.createLoadIntent(host.current(), "Audio51275_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		// With no playlist held, the service must use PLAYLIST_LOAD_INTENT to have the manager
		// load the list from Audio51275_playlist.json before it can play index 5.
		service().setPlaylist(null);
		host.current().startService(play);
		host.settle();
		assertEquals("Playing Tone File", Screens.playing(host));
	}
}
