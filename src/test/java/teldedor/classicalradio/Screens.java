package teldedor.classicalradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The station screens that the job tests run over, each with its number in the launcher
 * ("Classical Station N", whose rows are "Station N Playlist", "Station N Live", ...), and what
 * those tests read from a screen and its services.
 */
final class Screens {
	private Screens() {
	}

	static List<Object[]> all() {
		return Arrays.asList(new Object[][] {
				{Audio51275.class, 1},
				{Audio51276.class, 2},
				{Audio51277.class, 3},
				{Audio51278.class, 4},
				{Audio51279.class, 5},
				{Audio51280.class, 6},
				{Audio51281.class, 7},
				{Audio51283.class, 8},
				{Audio51284.class, 9},
				{Audio51285.class, 10},
				{Audio51286.class, 11},
				{Audio51288.class, 12},
				{Audio51291.class, 13},
				{Audio51292.class, 14},
				{Audio51525.class, 15},
		});
	}

	/** The screens whose menus offer share and the sounds: all but Audio51291, whose jobs leave them out. */
	static List<Object[]> sharing() {
		List<Object[]> screens = new ArrayList<>(all());

		screens.removeIf(screen -> screen[0] == Audio51291.class);
		return screens;
	}

	/** The service's state and the title of its current track, e.g. "Playing Part One". */
	static String playing(PhoneHost host) {
		AudioService service = host.service(AudioService.class);
		AudioItem item = service.getCurrentItem();

		return service.getPlayerState() + " " + (item != null ? item.title : null);
	}

	static String text(PhoneHost host, int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	static boolean shown(PhoneHost host, int id) {
		return host.current().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The actions that SetRingtoneService broadcasts from now on, in order. */
	static List<String> ringtoneBroadcasts() {
		List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter("teldedor.classicalradio.SetRingtoneService.RINGTONE_SET");

		filter.addAction("teldedor.classicalradio.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		return broadcasts;
	}

	/**
	 * The type's default sound is a new MediaStore row flagged for the type, whose file holds the
	 * tone, and SetRingtoneService broadcast only that it was set.
	 */
	static void assertSoundSet(List<String> broadcasts, int type, String flag, String title, String directory) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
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
}
