/*
 * Exercises Playlist without any screen: how next and previous move under each repeat mode, the
 * shuffled order, the three comparisons, the JSON save and load through PlaylistLoader, and how
 * PlaylistExpander turns m3u and pls links fetched over HTTP into tracks. The expander test serves
 * its files from a local HttpServer that it starts and stops itself.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds a playlist whose urls also serve as titles and descriptions, with every track typed
	 * "file"; for example ("p", "a", "b") gives tracks a and b owned by "Owner".
	 */
	private static Playlist playlist(String id, String... urls) {
		String[] types = new String[urls.length];

		java.util.Arrays.fill(types, "file");

		return new Playlist.PlaylistExpander(id, "Owner").addTracks(urls, urls, urls, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist("p", "a", "b", "c");

		list.setCurrentIndex(2);
		// With repeat off, a track that ends on the last index returns false and leaves the index
		// alone, while a manual next wraps to 0.
		assertFalse("repeat off stops at the end of the last track", list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes a track end replay the same index, but a manual next still advances.
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		// Under ALL_TRACKS, a track end on the last index wraps to 0, and previous from 0 wraps
		// back to 2.
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
		Playlist list = playlist("p", "a", "b", "c", "d", "e");
		Set<Integer> played = new HashSet<Integer>();

		list.setCurrentIndex(3);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffled order starts at the current index 3, and five manual nexts visit five
		// different indices before coming back to 3.
		list.shuffle();

		for (int i = 0; i < 5; i++) {
			played.add(list.getCurrentIndex());
			list.next(Playlist.AdvanceReason.MANUAL);
		}

		assertEquals(5, played.size());
		assertEquals("after a round it is back at the first", 3, list.getCurrentIndex());
	}

	@Test
	public void comparesStationTracksAndOrder() {
		Playlist list = playlist("p", "a", "b");
		Playlist same = playlist("p", "a", "b");
		Playlist other = playlist("p", "a", "c");

		// isSameAs compares ids only, so lists with id "p" but different tracks count as the same,
		// while matches also compares the tracks.
		assertTrue(list.isSameAs(other));
		assertFalse(list.matches(other));
		assertFalse(list.isSameAs(playlist("q", "a", "b")));
		assertTrue(list.matches(same));
		assertTrue(list.hasSameOrder(same));
		assertEquals(1, other.indexOfUrl("c"));
		// Item 1 of other is "c", which list does not hold, so indexOf gives -1.
		assertEquals(-1, list.indexOf(other.getItem(1)));

		same.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Setting the shuffle mode alone, without calling shuffle, already makes the order differ.
		assertFalse(list.hasSameOrder(same));
	}

	@Test
	public void loaderWritesAndReadsTheJsonFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = playlist("Station/playlist_1", "a", "b");

		list.setCurrentIndex(1);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(list).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		loader.open(context, "list.json");
		// After open, the loader's timestamp is the save time, so it lies within the last minute.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

		Playlist loaded = loader.load(context);

		assertTrue(loaded.matches(list));
		assertEquals("Station/playlist_1", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		try {
			new Playlist.PlaylistLoader().open(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"));

		out.write("not json".getBytes(StandardCharsets.UTF_8));
		out.close();
		loader = new Playlist.PlaylistLoader();
		loader.open(context, "bad.json");
		// Unlike a missing file, unreadable content does not throw from open; it sets hasFailed,
		// and load then returns null.
		assertTrue(loader.hasFailed());
		assertNull(loader.load(context));
	}

	@Test
	public void expanderReadsM3uAndPlsFilesAndFailsOnAMissingOne() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

		serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://h/one.mp3\n\nhttp://h/live\n");
		serve(server, "/b.pls", "[playlist]\nFile1=http://h/radio\nTitle1=Radio\nNumberOfEntries=1\n");
		server.start();

		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			Playlist list = new Playlist.PlaylistExpander("p", "Owner").addTracks(
					new String[] {base + "/a.m3u", "asset.ogg", base + "/b.pls"}, new String[] {"A", "Asset", "B"},
					new String[] {"from a", "", "from b"}, new String[] {"playlist", "Asset", "PLAYLIST"}).build();

			// Four tracks: two from the m3u, the asset, and one from the pls; type names match in
			// any letter case.
			assertEquals(4, list.size());
			assertEquals("One", list.getItem(0).title);
			assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
			assertEquals("from a", list.getItem(0).description);
			// An m3u URL with no #EXTINF line before it takes the URL as its title and counts as a
			// live stream, and the blank line before it adds no track.
			assertEquals("http://h/live", list.getItem(1).title);
			assertTrue(list.getItem(1).type.isLiveStream());
			assertTrue(list.getItem(2).isAsset());
			assertEquals("Radio", list.getItem(3).title);
			assertTrue(list.getItem(3).type.isLiveStream());

			// No context serves /none.m3u, so the fetch fails and build returns null.
			assertNull(new Playlist.PlaylistExpander("p", "Owner").addTracks(new String[] {base + "/none.m3u"},
					new String[] {"x"}, new String[] {""}, new String[] {"playlist"}).build());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
}
