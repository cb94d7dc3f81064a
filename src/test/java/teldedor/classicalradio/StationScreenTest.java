package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The launcher and the first station screen's playlist jobs, run as the start runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class StationScreenTest {
	private PhoneHost host;

	@Before
	public void launch() {
		host = PhoneHost.launch();
	}

	private String open() {
		return host.step("tap:Classical Station 1");
	}

	private static PlaylistStatus status() {
		return Audio51275_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	@Test
	public void launcherListsEveryStation() {
		ListActivity launcher = (ListActivity) host.current();

		assertEquals(15, launcher.getListAdapter().getCount());
		assertEquals("Classical Station 1", launcher.getListAdapter().getItem(0));
		assertEquals("Classical Station 15", launcher.getListAdapter().getItem(14));
	}

	@Test
	public void expandsSavesAndLoadsTheSavedPlaylistAgain() throws Exception {
		String screen = open();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio51275_playlist.json");

		assertTrue(screen, screen.contains("row: Part One | Tracks listed by the station"));
		assertEquals(7, ((Audio51275) host.current()).recyclerView.getAdapter().getItemCount());
		assertTrue(saved.exists());

		host.step("back");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);

		Files.write(saved.toPath(), json.replace("Part One", "Saved One").getBytes(StandardCharsets.UTF_8));
		screen = open();
		assertTrue(screen, screen.contains("row: Saved One"));
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		open();
		host.step("back");
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio51275_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);

		Files.write(saved.toPath(), json.replace("Part Two", "Old Two").getBytes(StandardCharsets.UTF_8));
		assertTrue(open().contains("row: Old Two"));

		String screen = host.step("menu:Refresh");

		assertTrue(screen, screen.contains("row: Part Two"));
		assertFalse(screen, screen.contains("Old Two"));
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuChangeTheModeAndKeepIt() {
		open();
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is on"));
		assertTrue(host.step("tap:Repeat").contains("Repeating the current song"));
		assertTrue(host.step("tap:Repeat").contains("Repeating all songs"));
		host.step("menu:Repeat>Off");
		host.step("back");

		String screen = open();

		assertTrue(screen, screen.contains("Shuffle > (Off | On*)"));
		assertTrue(screen, screen.contains("Repeat > (Off* | Current song | All songs)"));
		assertTrue(host.step("tap:Shuffle").contains("Shuffle is off"));
	}

	@Test
	public void shareSendsTheStationName() {
		open();
		String screen = host.step("menu:Share");

		assertTrue(screen, screen.contains("intent: android.intent.action.SEND type=text/plain android.intent.extra.TEXT=Listening to Classical Station 1"));
	}

	@Test
	public void upGoesBackToTheLauncher() {
		open();
		host.step("up");

		assertTrue(host.current() instanceof MainActivity);
	}
}
