/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that answers every
 * path with the same 100000-byte body, except paths ending in /missing.ogg, which get a 404. Each
 * test creates services through newService and drives them with start intents or direct calls. It
 * then waits in await, which idles the main looper, runs the helper services the app asked to
 * start, sets AudioService starts aside in otherStarts and polls the recorded local broadcasts.
 * The receiver from setUp adds to broadcasts in arrival order, and states() reads the
 * STATUS_CHANGE subset of that list.
 */
package teldedor.classicalradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started as its callers start it; the test does the system's part (it creates
 * the services that the app starts and lets their threads finish). Files come from an HTTP server
 * in the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
	/**
	 * A zero-filled body, 100000 bytes long; the tests check downloaded file lengths against
	 * AUDIO.length.
	 */
	private static final byte[] AUDIO = new byte[100000];
	private static HttpServer server;
	private static String base;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<Intent> otherStarts = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = !exchange.getRequestURI().getPath().endsWith("/missing.ogg");
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			// A length of -1 tells HttpServer that no body follows the 404; for 200 the exact
			// length is declared, so the body written next must be exactly AUDIO.length bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			if (found) {
				exchange.getResponseBody().write(AUDIO);
			}
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, so every test URI is base plus a file name.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/Audio51275/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// A filter must hold every category an intent names, so adding CATEGORY_DEFAULT lets
		// broadcasts that carry it still match.
		for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE"}) {
			filter.addAction("teldedor.classicalradio.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// JUnit makes a new test instance for each test, so this list starts empty for
				// every test.
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The services of a test end with it, so that no later test's broadcasts reach them.
	 */
	@After
	public void tearDown() {
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
	}

	private AudioCacheService newService() {
		// create() runs only onCreate; the tests call onStartCommand themselves.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(service);
		return service;
	}

	private void start(AudioCacheService service, String action, String extra, String value) {
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}

	/**
	 * Starts the cache's helper services that the app asked for and waits until the broadcast
	 * comes.
	 */
	@SuppressWarnings("unchecked")
	private Intent await(String action) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep each, so the wait gives up after roughly ten
		// seconds.
		for (int i = 0; i < 1000; i++) {
			// Runs main-thread work posted by the service's background threads, including the
			// delivery of local broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Drains every recorded start: AudioService starts are only kept so tests can see that
			// playback was asked for, AudioCacheService starts are dropped because the tests drive
			// their own instances, and any other class is built and started with its intent.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<?> type = Class.forName(started.getComponent().getClassName());
				if (type == AudioService.class) {
					otherStarts.add(started);
				} else if (type != AudioCacheService.class) {
					Robolectric.buildService((Class<Service>) type, started).create().startCommand(0, 1);
				}
			}
			// The list is never trimmed here, so a second await for an action already received
			// returns the old broadcast unless the list was cleared first.
			for (Intent intent : broadcasts) {
				if (intent.getAction().endsWith(action)) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	private AudioCacheService downloaded(String uri) throws Exception {
		AudioCacheService service = newService();
		// The PLAY intent becomes the autoplay target, so a finished download's start of
		// AudioService shows up in otherStarts.
		Intent play = new Intent("teldedor.classicalradio.audio.action.PLAY", null, app, AudioService.class);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra("teldedor.classicalradio.extra.AUTOPLAY", true)
				.putExtra("teldedor.classicalradio.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		return service;
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		return states;
	}

	@Test
	public void downloadKeepsTheFileAndPlaysIt() throws Exception {
		AudioCacheService service = downloaded(base + "first.ogg");
		Intent done = await("DOWNLOADED");
		String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertEquals(AUDIO.length, new File(path).length());
		assertEquals(path, service.getFilePath(base + "first.ogg"));
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertTrue(service.getItem(base + "first.ogg").complete);
		// Exactly three status changes, in this order, for one download.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states().toString());
		assertEquals("teldedor.classicalradio.audio.action.PLAY", otherStarts.get(0).getAction());
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a complete item must not put the service back in the foreground.
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "first.ogg");
		assertTrue("a kept file shows no download", shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadIsAnError() throws Exception {
		AudioCacheService service = downloaded(base + "missing.ogg");
		// For a failed download, the HTTP status appears in EXTRA_FILE, e.g. 404 here.
		assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "missing.ogg").state);
		assertFalse(new File(service.getFilePath(base + "missing.ogg")).exists());
		assertTrue(otherStarts.isEmpty());
	}

	@Test
	public void savedCacheLoadsInAFreshService() throws Exception {
		AudioCacheService first = newService();
		// Chooses the cache file name before any work is queued.
		first.selectFile("saved.dat");
		first.queueDownload(base + "track.ogg");
		await("DOWNLOADED");
		start(first, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
		assertEquals("saved.dat", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		String path = first.getFilePath(base + "track.ogg");
		// Taken out of services so that tearDown does not destroy it a second time.
		services.remove(first);
		first.onDestroy();
		AudioCacheService.registerCacheMap("saved.dat", null);
		// Cleared so that await("LOADED") sees only the second service's broadcasts.
		broadcasts.clear();

		AudioCacheService second = newService();
		second.selectFile("saved.dat");
		await("LOADED");
		assertTrue(second.containsItem(base + "track.ogg"));
		assertTrue(second.getItem(base + "track.ogg").complete);
		assertEquals(path, second.getFilePath(base + "track.ogg"));
	}

	@Test
	public void loadingAMissingCacheIsAnError() throws Exception {
		start(newService(), AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "none.dat");
		// The error for a missing cache file carries an empty EXTRA_FILE.
		assertEquals("", await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService service = downloaded(base + "gone.ogg");
		String path = await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		start(service, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, base + "gone.ogg");
		assertEquals(path, await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.getItem(base + "gone.ogg").complete);
		// Deleting leaves the item known but not complete, in READY state.
		assertEquals(CacheItem.CacheState.READY, service.getItem(base + "gone.ogg").state);
	}

	@Test
	public void undeletableFileIsAnError() throws Exception {
		AudioCacheService service = downloaded(base + "kept.ogg");
		File file = new File(await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// A non-empty directory now sits at the cached path, and File.delete cannot remove a
		// non-empty directory.
		assertTrue(file.delete() && new File(file, "inside").mkdirs());
		// The call reports true even though the removal fails later; the failure arrives as an
		// ERROR broadcast.
		assertTrue(service.deleteCachedFile(base + "kept.ogg"));
		Intent error = await("ERROR");
		assertEquals(base + "kept.ogg", error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(file.exists());
	}
}
