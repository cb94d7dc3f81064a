package teldedor.classicalradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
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
import java.nio.file.Paths;
import java.util.ArrayList;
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
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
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

	private File saved() {
		return app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	/** The service's state and the title of its current track, e.g. "Playing Part One". */
	private String playing() {
		AudioItem item = service().getCurrentItem();

		return service().getPlayerState() + " " + (item != null ? item.title : null);
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return host.current().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The title of the row that the screen marks as the current track. */
	private String currentRow() {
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
		assertEquals(7, ((RecyclerView) host.current().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(saved.exists());

		host.step("back");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);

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

		String shown = host.step("menu:Refresh");

		assertTrue(shown, shown.contains("row: Part Two"));
		assertFalse(shown, shown.contains("Old Two"));
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuChangeTheModeAndKeepIt() {
		open();
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is on"));
		assertTrue(host.step("tap:Repeat").contains("Repeating the current song"));
		assertTrue(host.step("tap:Repeat").contains("Repeating all songs"));
		host.step("menu:Repeat>Off");
		host.step("back");

		String shown = open();

		assertTrue(shown, shown.contains("Shuffle > (Off | On*)"));
		assertTrue(shown, shown.contains("Repeat > (Off* | Current song | All songs)"));
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is off"));
	}

	@Test
	public void shareSendsTheStationNameOrTheTrack() {
		open();
		String shown = host.step("menu:Share");

		assertTrue(shown, shown.contains("intent: android.intent.action.SEND type=text/plain android.intent.extra.TEXT=Listening to Classical Station " + number));

		shown = host.step("longpress:Tone File:Share");
		assertTrue(shown, shown.contains("android.intent.extra.TEXT=Listening to Tone File http://localhost:8751/" + screen.getSimpleName() + "/tone.ogg"));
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
		assertEquals("Playing Part One", playing());
		assertEquals("Part One", text(R.id.track_title));

		Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();

		assertEquals(screen.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		host.step("tap:Short Tone");
		assertEquals("an asset plays from the playlist's folder", "Playing Short Tone", playing());
		host.step("tap:Station " + number + " Live");
		assertEquals("Playing Station " + number + " Live", playing());
		assertEquals("a live stream has no length", -1, service().getDuration());
	}

	@Test
	public void playPauseAndStopButtons() {
		open();
		host.step("tap:Part One");
		host.step("wait:3000");
		host.step("tap:Pause");
		assertEquals("Paused Part One", playing());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));

		host.step("tap:Play");
		assertEquals("Playing Part One", playing());
		assertTrue("it goes on where it paused", service().getPosition() >= 3000);
		assertTrue(shown(R.id.pause));

		host.step("tap:Stop");
		assertEquals("Stopped Part One", playing());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse("no notification once stopped", shadowOf(service()).isLastForegroundNotificationAttached());
	}

	@Test
	public void previousAndNextMoveTheServiceOrOnlyTheList() {
		open();
		Playlist other = new Playlist.PlaylistExpander("Other", screen.getName()).addTracks(new String[] {"x.ogg"}, new String[] {"X"}, new String[] {""}, new String[] {"file"}).build();

		service().setPlaylist(other);
		host.step("tap:Next");
		host.step("tap:Next");
		host.step("tap:Previous");
		assertEquals("Part One", currentRow());
		assertEquals("the service keeps its own list", "Stopped null", playing());

		host.step("tap:Part One");
		host.step("tap:Next");
		assertEquals("Playing Part Two", playing());
		assertEquals("Part Two", text(R.id.track_title));
		host.step("tap:Previous");
		assertEquals("Playing Part One", playing());
		assertEquals("Part One", currentRow());
	}

	@Test
	public void draggingTheSeekBarSeeksAndShowsTheTimes() {
		open();
		host.step("tap:Part One");

		View bar = host.current().findViewById(R.id.seekbar);
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;

		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		host.settle();
		assertEquals(30000, service().getPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals("Part One", text(R.id.track_title));

		host.step("wait:2000");
		assertTrue("the elapsed time counts on", text(R.id.time_current).matches("0:3[12]"));
	}

	@Test
	public void liveItemShowsTheStationsStatistics() {
		open();
		String shown = host.step("longpress:Station " + number + " Live:Track info");

		assertTrue(shown, shown.contains("text: Station " + number + " Live /  / "));
		assertTrue(shown, shown.contains("text: Status: "));
		assertTrue(shown, shown.contains(" / Listeners: "));
		assertTrue(shown, shown.contains("text: The live stream"));
	}

	@Test
	public void assetShowsItsTitleAndTheSectionsThatHaveTags() {
		// An asset's file descriptor is keyed by its toString, which differs on each open, so every
		// descriptor is keyed "asset" here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");

		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();

		String shown = host.step("longpress:Short Tone:Track info");

		shown = shown.substring(Math.max(0, shown.indexOf("dialog:")));
		assertTrue(shown, shown.contains("text: Short Tone /  / Tone in A\n  text: Artist\n  text: Sox\n  text: Year\n  text: 2024\n"));
		assertFalse(shown, shown.contains("Album"));
		assertFalse(shown, shown.contains("Stream"));
	}

	@Test
	public void pageThatIsNotStatisticsShowsTheItemOnlyAndIsNotQueriedAgain() {
		open();
		String shown = host.step("longpress:Plain Stream:Track info");

		assertTrue(shown, shown.contains("dialog:\n  text: Plain Stream\n  text: Description\n  text: A stream without statistics\n"));

		host.step("dialog:OK");

		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long tasks = pool.getTaskCount();

		shown = host.step("longpress:Plain Stream:Track info");
		assertTrue(shown, shown.contains("text: A stream without statistics"));
		assertEquals("no second lookup", tasks, pool.getTaskCount());
	}

	/** The context menu's entry, the app's write-settings dialog, the settings page and the storage permission. */
	private String setAs(String row, String entry) {
		IntentFilter filter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");

		filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		open();
		host.step("longpress:" + row + ":" + entry);
		host.step("dialog:OK");
		host.step("allow");
		return host.step("allow");
	}

	/** The type's default sound is a new MediaStore row flagged for the type, whose file holds the tone. */
	private void assertSoundSet(int type, String flag, String title, String directory) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);

		assertNotNull(uri);
		try (Cursor row = app.getContentResolver().query(uri, new String[] {flag, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(title, row.getString(1));
			assertEquals(directory, new File(row.getString(2)).getParentFile().getName());
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio51275/playlist_10/tone.ogg")), Files.readAllBytes(Paths.get(row.getString(2))));
		}
		assertEquals(List.of("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET"), broadcasts);
	}

	@Test
	public void ringtoneOnAFile() throws Exception {
		assertTrue(setAs("Tone File", "Set as ringtone").contains("setting: ringtone = content://media/external/audio/media/"));
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Tone File", "Ringtones");
	}

	@Test
	public void notificationSoundOnAFile() throws Exception {
		setAs("Part One", "Set as notification sound");
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Part One", "Notifications");
	}

	@Test
	public void alarmSoundOnAnAsset() throws Exception {
		setAs("Short Tone", "Set as alarm sound");
		assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Short Tone", "Alarms");
	}
}
