/*
 * Runs the same share and sound tests once for each screen from Screens.sharing, each starting at
 * the launcher and opening the screen by its station number. setAs registers for
 * SetRingtoneService's broadcasts before opening the screen and then walks the four permission
 * steps, so assertSoundSet sees every broadcast of that request.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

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
	private List<String> broadcasts;
	private PhoneHost host;

	public ShareAndSoundsTest(Class<? extends Activity> screen, int number) {
		this.screen = screen;
		this.number = number;
	}

	// The test name shows the second parameter, the station number, e.g. "Station 3".
	@ParameterizedRobolectricTestRunner.Parameters(name = "Station {1}")
	public static List<Object[]> screens() {
		return Screens.sharing();
	}

	@Before
	public void launch() {
		host = PhoneHost.launch();
	}

	// Returns the text shown after tapping the station's row in the launcher.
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
		// A track's share text adds its URL, built from the screen's simple class name, e.g.
		// .../Audio51275/tone.ogg.
		assertTrue(shown, shown.contains("android.intent.extra.TEXT=Listening to Tone File http://localhost:8751/" + screen.getSimpleName() + "/tone.ogg"));
	}

	/** The context menu's entry, the app's write-settings dialog, the settings page and the storage permission. */
	private String setAs(String row, String entry) {
		broadcasts = Screens.ringtoneBroadcasts();
		open();
		host.step("longpress:" + row + ":" + entry);
		host.step("dialog:OK");
		host.step("allow");
		return host.step("allow");
	}

	@Test
	public void ringtoneOnAFile() throws Exception {
		// The step that sets the ringtone shows a MediaStore audio content URI.
		assertTrue(setAs("Tone File", "Set as ringtone").contains("setting: ringtone = content://media/external/audio/media/"));
		Screens.assertSoundSet(broadcasts, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Tone File", "Ringtones");
	}

	@Test
	public void notificationSoundOnAFile() throws Exception {
		setAs("Part One", "Set as notification sound");
		Screens.assertSoundSet(broadcasts, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Part One", "Notifications");
	}

	@Test
	public void alarmSoundOnAnAsset() throws Exception {
		// Short Tone is the asset track, so this test covers an asset where the other two use file
		// tracks.
		setAs("Short Tone", "Set as alarm sound");
		Screens.assertSoundSet(broadcasts, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Short Tone", "Alarms");
	}
}
