package teldedor.classicalradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Share, and the track set as ringtone, notification or alarm sound through the system's permission
 * steps, on each station screen that offers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class ShareAndSoundsTest {
	private final Class<? extends Activity> screen;
	private final int number;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private PhoneHost host;

	public ShareAndSoundsTest(Class<? extends Activity> screen, int number) {
		this.screen = screen;
		this.number = number;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "Station {1}")
	public static List<Object[]> screens() {
		return Screens.sharing();
	}

	@Before
	public void launch() {
		host = PhoneHost.launch();
	}

	private String open() {
		return host.step("tap:Classical Station " + number);
	}

	@Test
	public void shareSendsTheStationNameOrTheTrack() {
		open();
		String shown = host.step("menu:Share");

		// the station's name, or the track that a screen which plays on opening has started
		assertTrue(shown, shown.contains("intent: android.intent.action.SEND type=text/plain android.intent.extra.TEXT=Listening to Classical Station " + number)
				|| shown.contains("android.intent.extra.TEXT=Listening to Part One"));

		shown = host.step("longpress:Tone File:Share");
		assertTrue(shown, shown.contains("android.intent.extra.TEXT=Listening to Tone File http://localhost:8751/" + screen.getSimpleName() + "/tone.ogg"));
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
