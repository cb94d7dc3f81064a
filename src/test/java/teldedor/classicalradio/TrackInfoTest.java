/*
 * Drives station screens through PhoneHost, whose text steps return a dump of what is shown, to
 * check the track info entry: an asset whose metadata read fails, a progress dialog cancelled
 * while its lookup is still running, lookups that end without an item, and StreamMetadataTask's
 * parsing and error codes. The last test calls doInBackground directly and expects a station
 * server answering at localhost:8751, whose "Plain", "Nowhere" and "Audio51275" paths give an
 * ordinary page, a 404 and a statistics page.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track info entry's failure, cancel and parsing rules, through Audio51275 and the stand-in
 * station server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class TrackInfoTest {
	/** Station 1's screen, opened. */
	private static PhoneHost station() {
		PhoneHost host = PhoneHost.launch();

		// Stations are picked by their shown label; the host is returned so callers can step
		// further or read current().
		host.step("tap:Classical Station 1");

		return host;
	}

	/**
	 * An asset's file descriptor is keyed by its toString, which differs on each open, so every
	 * descriptor is keyed "asset" here.
	 */
	private static DataSource asset() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");

		// This is the same key the transform yields, so metadata and exceptions registered under
		// it reach whatever descriptor the screen opens.
		return DataSource.toDataSource("asset");
	}

	/** What the open dialogs show. */
	private static String dialog(String screen) {
		// With no dialog, indexOf gives -1 and Math.max turns it into 0, so the whole screen is
		// returned and the failing assertion prints all of it.
		return screen.substring(Math.max(0, screen.indexOf("dialog:")));
	}

	@Test
	public void failedAssetLookupShowsTheEmptyInfo() {
		DataSource asset = asset();

		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		// The artist is registered, but the exception makes the read fail, so the missing "Artist"
		// line shows that the failure path keeps none of the metadata.
		ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("unreadable"));

		String screen = dialog(station().step("longpress:Short Tone:Track info"));

		assertTrue(screen, screen.contains("dialog:\n  text: Short Tone\n  text: Description\n  text: A short tone stored in the app\n"));
		assertFalse(screen, screen.contains("Artist"));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		// A station whose page waits until the progress dialog has been cancelled.
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// for the item's URL.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

		slow.createContext("/", ex -> {
			try {
				// Blocking here keeps the lookup in flight until the dialog has been cancelled;
				// the 10-second bound stops a stuck test from hanging forever.
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// Seven fields parse as a valid page, so a dialog showing "Too Late" would mean the
			// cancel did not stop the result.
			byte[] body = "<html><body>1,1,1,1,1,1,Too Late</body></html>".getBytes(StandardCharsets.UTF_8);

			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		slow.start();

		try {
			PhoneHost host = station();
			Audio51275 screen = (Audio51275)host.current();

			// What the track info entry does (onContextItemSelected, group 6), without waiting.
			screen.trackInfoItem = new AudioItem("http://localhost:" + slow.getAddress().getPort() + "/Slow/live", "Slow", "", AudioItem.TrackType.STREAM);
			screen.showDialog(3);

			// The task is read straight after showDialog(3), so opening that dialog is what starts
			// the lookup.
			TrackInfoTask task = screen.infoTask;

			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().cancel();
			// Releasing the server only after the cancel makes the response arrive late; settle
			// then runs whatever the main thread still has queued.
			cancelled.countDown();
			host.settle();

			assertTrue(task.isCancelled());
			assertNull(screen.infoTask);
			assertNull(screen.trackInfoItem);
			assertFalse(screen.showingTrackInfo);

			// Waiting again gives a late result time to show up; no dialog means it was dropped.
			String shown = host.step("wait:100");

			assertFalse(shown, shown.contains("dialog:"));
		} finally {
			// stop(0) sits in finally so the port is freed even when an assertion fails.
			slow.stop(0);
		}
	}

	@Test
	public void audio51291And51284ToastAnErrorWhenTheLookupHasNoItem() {
		for (String station : new String[] {"13", "9"}) {
			PhoneHost host = PhoneHost.launch();

			host.step("tap:Classical Station " + station);
			// What a progress dialog brought back without its item does: its $19 ends the lookup.
			host.current().showDialog(3);

			String shown = host.step("wait:100");

			// The station number at the front of the message tells which pass of the loop failed.
			assertTrue(station + shown, shown.contains("toast: Unable to get track info."));
			assertFalse(station + shown, shown.contains("dialog:"));
		}
	}

	@Test
	public void audio51284ShowsTheItemOnlyForAnAssetThatCannotBeOpened() {
		PhoneHost host = PhoneHost.launch();

		host.step("tap:Classical Station 9");

		Audio51284 screen = (Audio51284)host.current();

		// What the track info entry does for an asset that is not in the app: its $18 shows the item.
		screen.gettingInfoItem = new AudioItem("missing.ogg", "Missing Tone", "Not in the app", AudioItem.TrackType.ASSET);
		screen.showDialog(3);

		String shown = dialog(host.step("wait:100"));

		assertTrue(shown, shown.contains("dialog:\n  text: Missing Tone\n  text: Description\n  text: Not in the app\n"));
		assertNull(screen.gettingInfoItem);
	}

	@Test
	public void parserTakesSixNumbersAndATitleWithCommas() {
		// Traced: the surrounding spaces are trimmed, the first six comma fields become
		// 3,1,9,50,2,64, and the rest, with its comma kept and &amp; unescaped, becomes "Suite No.
		// 1, Part & Whole".
		TrackMetadata data = StreamMetadataTask.parse("<html><body> 3,1,9,50,2,64,Suite No. 1, Part &amp; Whole </body></html>");

		assertEquals(3, data.currentListeners);
		assertEquals(1, data.status);
		assertEquals(9, data.peakListeners);
		assertEquals(50, data.maxListeners);
		assertEquals(2, data.uniqueListeners);
		assertEquals(64, data.bitrate);
		assertEquals("Suite No. 1, Part & Whole", data.getSongTitle());
	}

	@Test
	public void parserGivesTheEmptyResultForOtherPages() {
		// assertSame checks that the one shared empty instance comes back: for a page with no
		// numbers, for six fields with no title, for a word in place of a number, and for an empty
		// string.
		assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("<html><body><h1>Welcome</h1><p>Nothing to see here.</p></body></html>"));
		assertSame("six fields", TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>1,1,1,1,1,1</body></html>"));
		assertSame("a word for a number", TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>1,one,1,1,1,1,Song</body></html>"));
		assertSame(TrackMetadata.empty(), StreamMetadataTask.parse(""));
	}

	@Test
	public void lookupEndsInTheEmptyResultAndItsCode() {
		PhoneHost.launch();

		// Calling doInBackground directly runs the lookup synchronously on the test thread.
		StreamMetadataTask task = new StreamMetadataTask(null);

		assertSame(TrackMetadata.empty(), task.doInBackground("http://localhost:8751/Plain/live"));
		assertEquals("not statistics", StreamMetadataTask.NOT_STATISTICS, task.error);

		task = new StreamMetadataTask(null);
		assertSame(TrackMetadata.empty(), task.doInBackground("http://localhost:8751/Nowhere/live"));
		// Both an HTTP error and, below, a URL that cannot be requested give the same
		// REQUEST_FAILED code.
		assertEquals("404", StreamMetadataTask.REQUEST_FAILED, task.error);

		task = new StreamMetadataTask(null);
		assertSame(TrackMetadata.empty(), task.doInBackground("not a url"));
		assertEquals(StreamMetadataTask.REQUEST_FAILED, task.error);

		task = new StreamMetadataTask(null);
		// The server writes "Morning Sonata" only into 7.html, while /live serves audio, so the
		// task must fetch the statistics page rather than the URL it is given; a result of 0 in
		// error marks success.
		assertEquals("Morning Sonata", task.doInBackground("http://localhost:8751/Audio51275/live").getSongTitle());
		assertEquals(0, task.error);
	}
}
