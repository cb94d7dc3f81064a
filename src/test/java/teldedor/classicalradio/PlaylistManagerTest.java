/*
 * Drives the playlist manager service directly through onHandleIntent and records each local
 * broadcast it sends, so a test can read the outcome of a load, save or expand request as the
 * broadcast name plus its status extra. The setup registers the receiver before building the
 * service and clears the static loaded playlist. last() must follow each request, because it
 * flushes the main looper before reading the newest broadcast. The tests cover refused loads by
 * their reason, failed saves and expansions, and an expansion that also saves.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's outcomes that the screens act on: its broadcasts and the status they carry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; extras
	 * use the shorter EXTRA prefix instead.
	 */
	private static final String PREFIX = "teldedor.classicalradio.Audio51275.PlaylistManager.";
	private static final String EXTRA = "teldedor.classicalradio.PlaylistManager.extra.";

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Audio51275_PlaylistManager manager;

	@Before
	public void create() {
		PhoneHost.startServer();
		IntentFilter filter = new IntentFilter();

		// An IntentFilter rejects an intent that carries a category the filter lacks, so the
		// default category is added to let such broadcasts still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}

		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		manager = Robolectric.buildService(Audio51275_PlaylistManager.class).create().get();
		// The loaded playlist is static and outlives the service instance; resetting it lets every
		// test start with no playlist loaded.
		Audio51275_PlaylistManager.setLoadedPlaylist(null);
	}

	private Intent handle(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);

		manager.onHandleIntent(intent);

		return intent;
	}

	private String last() {
		// LocalBroadcastManager delivers on the main looper, so the looper is idled first; if
		// nothing was recorded, the get below throws.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = broadcasts.get(broadcasts.size() - 1);

		// For example, broadcast.PLAYLIST_NOT_LOADED with status STALE reads "PLAYLIST_NOT_LOADED
		// STALE", and a broadcast without the status extra ends in "null".
		return intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
	}

	private static void write(String filename, long timestamp) throws Exception {
		FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(filename));

		out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"Audio51275/playlist_10\",\"items\":[{\"url\":\"a.ogg\",\"title\":\"A\",\"type\":\"ASSET\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@Test
	public void loadsAFreshFileAndRefusesAStaleMissingOrBrokenOne() throws Exception {
		// Two days old: 2 * 24 * 60 * 60000 = 172,800,000 ms before now.
		write("old.json", System.currentTimeMillis() - 2 * 24 * 60 * 60000L);

		handle("LOAD", "old.json");
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		// The same old file loads when the intent comes from createLoadIntent, so that intent
		// differs from the bare one handle builds.
		manager.onHandleIntent(Audio51275_PlaylistManager.createLoadIntent(manager, "old.json"));
		assertEquals("PLAYLIST_LOADED null", last());
		assertEquals("A", Audio51275_PlaylistManager.getLoadedPlaylist().getItem(0).title);
		assertSame(PlaylistStatus.FRESH, Audio51275_PlaylistManager.readStatus(manager));

		handle("LOAD", "none.json");
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

		FileOutputStream out = new FileOutputStream(manager.getFileStreamPath("bad.json"));

		out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		out.close();
		handle("LOAD", "bad.json");
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
		// An empty filename ends in the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		handle("LOAD", "");
		assertEquals("ERROR ERROR_LOADING", last());
	}

	@Test
	public void reportsAFailedSaveOrExpansionAndSavesAnExpandedList() {
		// No playlist is loaded at this point, so both saving and expanding fail.
		handle("SAVE", "list.json");
		assertEquals("ERROR ERROR_SAVING", last());
		handle("EXPAND", "list.json");
		assertEquals("ERROR ERROR_EXPANDING", last());

		Audio51275_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio51276/playlist_4", "Audio51276").build());
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio51276_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio51276_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio51276_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio51276_track_types)
				.putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("PLAYLIST_SAVED null", last());
		// The expanded broadcast arrives just before the saved one.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
		assertTrue(manager.getFileStreamPath("list.json").exists());
		assertEquals(7, Audio51275_PlaylistManager.getLoadedPlaylist().size());
	}
}
