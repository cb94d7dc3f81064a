/*
 * Runs each station screen, one test instance for each entry of Screens.all, from the launcher
 * through PhoneHost steps. It checks what the screen shows, what AudioService plays and what is
 * written to the playlist file. Steps return the text they showed, which the tests search for
 * rows, dialogs and menu states, while Screens reads the service state and view texts. Several
 * tests close the screen and open it again to check what it kept.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each station screen's jobs, run as the start runs them: the screen, its services and the
 * stand-in station server. Every station's playlist gives the rows Part One, Part Two, Live Stream,
 * then Station N Live, Short Tone (an asset), Tone File and Plain Stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class StationScreenTest {
	private final Class<? extends Activity> screen;
	private final int number;
	private PhoneHost host;

	public StationScreenTest(Class<? extends Activity> screen, int number) {
		this.screen = screen;
		this.number = number;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "Station {1}")
	public static List<Object[]> screens() {
		return Screens.all();
	}

	@Before
	public void launch() {
		host = PhoneHost.launch();
	}

	private String open() {
		return host.step("tap:Classical Station " + number);
	}

	// The playlist file the screen saves, named after its simple class name, e.g.
	// Audio51275_playlist.json.
	private File saved() {
		return RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + "_playlist.json");
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	/** The title of the row that the screen marks as the current track. */
	private String currentRow() {
		// Only rows attached to the RecyclerView are scanned; if none is activated the result is
		// null.
		RecyclerView rows = (RecyclerView) host.current().findViewById(R.id.recycler);

		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).isActivated()) {
				return ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
			}
		}

		return null;
	}

	@Test
	public void expandsSavesAndLoadsTheSavedPlaylistAgain() throws Exception {
		String shown = open();
		File saved = saved();

		assertTrue(shown, shown.contains("row: Part One | Tracks listed by the station"));
		// The first open expands the playlist into its seven rows and saves it.
		assertEquals(7, ((RecyclerView) host.current().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(saved.exists());

		host.step("back");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);

		// Renaming a track in the saved JSON and reopening shows the new title, so the second open
		// loads the file rather than expanding again.
		Files.write(saved.toPath(), json.replace("Part One", "Saved One").getBytes(StandardCharsets.UTF_8));
		shown = open();
		assertTrue(shown, shown.contains("row: Saved One"));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		open();
		host.step("back");
		String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);

		Files.write(saved().toPath(), json.replace("Part Two", "Old Two").getBytes(StandardCharsets.UTF_8));
		assertTrue(open().contains("row: Old Two"));

		// Refresh ignores the saved file and expands the playlist again, so the edited title is
		// gone.
		String shown = host.step("menu:Refresh");

		assertTrue(shown, shown.contains("row: Part Two"));
		assertFalse(shown, shown.contains("Old Two"));
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuChangeTheModeAndKeepIt() {
		open();
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is on"));
		// Repeat cycles through off, current song and all songs; the menu then sets it back to
		// off.
		assertTrue(host.step("tap:Repeat").contains("Repeating the current song"));
		assertTrue(host.step("tap:Repeat").contains("Repeating all songs"));
		host.step("menu:Repeat>Off");
		host.step("back");

		// Reopened, the screen still has shuffle on and repeat off, the states the menu marks with
		// an asterisk.
		String shown = open();

		assertTrue(shown, shown.contains("Shuffle > (Off | On*)"));
		assertTrue(shown, shown.contains("Repeat > (Off* | Current song | All songs)"));
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is off"));
	}

	@Test
	public void upGoesBackToTheLauncher() {
		open();
		host.step("up");

		assertTrue(host.current() instanceof MainActivity);
	}

	@Test
	public void tappingARowPlaysItWithANotificationThatOpensTheStation() {
		open();
		host.step("tap:Part One");
		assertEquals("Playing Part One", Screens.playing(host));
		assertEquals("Part One", Screens.text(host, R.id.track_title));

		// The foreground notification's content intent must reopen this screen class with
		// fromNotification set.
		Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();

		assertEquals(screen.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		host.step("tap:Short Tone");
		assertEquals("an asset plays from the playlist's folder", "Playing Short Tone", Screens.playing(host));
		host.step("tap:Station " + number + " Live");
		assertEquals("Playing Station " + number + " Live", Screens.playing(host));
		assertEquals("a live stream has no length", -1, service().getDuration());
	}

	@Test
	public void playPauseAndStopButtons() {
		open();
		host.step("tap:Part One");
		// After three seconds of play, pausing and then resuming must leave the position at 3000
		// ms or more.
		host.step("wait:3000");
		host.step("tap:Pause");
		assertEquals("Paused Part One", Screens.playing(host));
		assertTrue(Screens.shown(host, R.id.play));
		assertFalse(Screens.shown(host, R.id.pause));

		host.step("tap:Play");
		assertEquals("Playing Part One", Screens.playing(host));
		assertTrue("it goes on where it paused", service().getPosition() >= 3000);
		assertTrue(Screens.shown(host, R.id.pause));

		host.step("tap:Stop");
		assertEquals("Stopped Part One", Screens.playing(host));
		assertEquals("", Screens.text(host, R.id.track_title));
		assertTrue(Screens.shown(host, R.id.play));
		assertFalse("no notification once stopped", shadowOf(service()).isLastForegroundNotificationAttached());
	}

	@Test
	public void previousAndNextMoveTheServiceOrOnlyTheList() {
		open();
		host.step("tap:Part One");
		host.step("tap:Stop");
		Playlist other = new Playlist.PlaylistExpander("Other", screen.getName()).addTracks(new String[] {"x.ogg"}, new String[] {"X"}, new String[] {""}, new String[] {"file"}).build();

		// The service now holds a one-track list of its own and is stopped, so the Next and
		// Previous taps move only the screen's marked row: Part Two, then Live Stream, then back
		// to Part Two. The service has no current item.
		service().setPlaylist(other);
		host.step("tap:Next");
		host.step("tap:Next");
		host.step("tap:Previous");
		assertEquals("Part Two", currentRow());
		assertEquals("the service keeps its own list", "Stopped null", Screens.playing(host));

		host.step("tap:Part One");
		// Tapping a row makes the service play the screen's list, so from here Next and Previous
		// change the playing track.
		host.step("tap:Next");
		assertEquals("Playing Part Two", Screens.playing(host));
		assertEquals("Part Two", Screens.text(host, R.id.track_title));
		host.step("tap:Previous");
		assertEquals("Playing Part One", Screens.playing(host));
		assertEquals("Part One", currentRow());
	}

	@Test
	public void draggingTheSeekBarSeeksAndShowsTheTimes() {
		open();
		host.step("tap:Part One");

		View bar = host.current().findViewById(R.id.seekbar);
		// Touches the middle of the track area: the left padding plus half the width between the
		// paddings.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;

		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		host.settle();
		// Part One lasts 1:00, so the middle is 30000 ms, with 1000 ms allowed either way.
		assertEquals(30000, service().getPosition(), 1000);
		assertEquals("0:30", Screens.text(host, R.id.time_current));
		assertEquals("1:00", Screens.text(host, R.id.time_total));
		assertEquals("Part One", Screens.text(host, R.id.track_title));

		host.step("wait:2000");
		// Two seconds later the elapsed time reads 0:31 or 0:32, since the seek lands within a
		// second of 0:30.
		assertTrue("the elapsed time counts on", Screens.text(host, R.id.time_current).matches("0:3[12]"));
	}

	@Test
	public void liveItemShowsTheStationsStatistics() {
		open();
		String shown = host.step("longpress:Station " + number + " Live:Track info");

		// The live row's info dialog shows its name followed by two empty fields, then a status
		// and a listener count whose values are checked only by their labels.
		assertTrue(shown, shown.contains("text: Station " + number + " Live /  / "));
		assertTrue(shown, shown.contains("text: Status: "));
		assertTrue(shown, shown.contains(" / Listeners: "));
		assertTrue(shown, shown.contains("text: The live stream"));
	}

	@Test
	public void assetAndFileShowTheSectionsThatHaveTags() {
		// An asset's file descriptor is keyed by its toString, which differs on each open, so every
		// descriptor is keyed "asset" here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Matches the key that the transform above gives every descriptor, so the tags below reach
		// the asset's reader.
		DataSource asset = DataSource.toDataSource("asset");

		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();

		String shown = host.step("longpress:Short Tone:Track info");

		// Keeps the text from the dialog on; when "dialog:" is absent, indexOf gives -1 and max
		// keeps the whole text.
		shown = shown.substring(Math.max(0, shown.indexOf("dialog:")));
		assertTrue(shown, shown.contains("text: Artist\n  text: Sox\n  text: Year\n  text: 2024\n"));
		// Only tagged sections show: the asset has no album tag and is not a stream.
		assertFalse(shown, shown.contains("Album"));
		assertFalse(shown, shown.contains("Stream"));

		// The file track is read by its URL, so its album tag is keyed by that URL before its info
		// is opened.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8751/" + screen.getSimpleName() + "/tone.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		host.step("dialog:OK");
		shown = host.step("longpress:Tone File:Track info");
		shown = shown.substring(Math.max(0, shown.indexOf("dialog:")));
		assertTrue(shown, shown.contains("text: Album\n  text: Tones\n"));
		assertFalse(shown, shown.contains("Stream"));
	}

	@Test
	public void pageThatIsNotStatisticsShowsTheItemOnlyAndIsNotQueriedAgain() {
		open();
		String shown = host.step("longpress:Plain Stream:Track info");

		assertTrue(shown, shown.contains("dialog:\n  text: Plain Stream\n  text: Description\n  text: A stream without statistics\n"));

		host.step("dialog:OK");

		// AsyncTask's shared pool counts every task submitted, so an unchanged count after the
		// second info request shows that no lookup was started.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long tasks = pool.getTaskCount();

		shown = host.step("longpress:Plain Stream:Track info");
		assertTrue(shown, shown.contains("text: A stream without statistics"));
		assertEquals("no second lookup", tasks, pool.getTaskCount());
	}
}
