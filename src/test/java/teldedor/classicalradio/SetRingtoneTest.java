/*
 * Opens Classical Station 1 before each test and only then registers for SetRingtoneService's
 * broadcasts, so only broadcasts sent after the screen opened are counted. Each sound request is
 * replayed as PhoneHost steps in the order the app asks for them: the context-menu entry, the
 * write-settings dialog, the settings page and the storage permission. The tests check what each
 * step shows, which refusal ends the chain, and that a refused request leaves no service,
 * broadcast or default sound. The last test calls the service directly with an item whose copy is
 * expected to fail.
 */
package teldedor.classicalradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The refusals and permission branches of setting a track of Audio51275 as ringtone, notification or
 * alarm sound, from its context menu through the permission steps to SetRingtoneService, with PhoneHost doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class SetRingtoneTest {
	// The action that SetRingtoneService broadcasts when setting a sound fails.
	private static final String ERROR = "teldedor.classicalradio.SetRingtoneService.ERROR";
	private final Application app = RuntimeEnvironment.getApplication();
	// Filled by the receiver registered in openStation, in arrival order.
	private List<String> broadcasts;
	private PhoneHost host;

	@Before
	public void openStation() {
		host = PhoneHost.launch();
		host.step("tap:Classical Station 1");
		broadcasts = Screens.ringtoneBroadcasts();
	}

	/** The context menu's entry, the app's write-settings dialog, the settings page and the storage permission. */
	private String setAs(String row, String entry) {
		host.step("longpress:" + row + ":" + entry);
		host.step("dialog:OK");
		host.step("allow");
		// Only the text of the last step, the answer to the storage permission, is returned.
		return host.step("allow");
	}

	/** Nothing was started, added or set. */
	private void assertNoSound() {
		// No SetRingtoneService was ever started, and none of the three sound types has a default
		// set.
		assertNull(host.service(SetRingtoneService.class));
		assertEquals(List.of(), broadcasts);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void alarmSoundOnAFile() throws Exception {
		// Part Two is a file track, set as the alarm sound through the whole chain.
		setAs("Part Two", "Set as alarm sound");
		Screens.assertSoundSet(broadcasts, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Part Two", "Alarms");
	}

	@Test
	public void writeSettingsScreenAndItsResult() {
		assertTrue(host.step("longpress:Tone File:Set as ringtone").contains("text: Allow changes to system settings to set the sound."));
		assertTrue(host.step("dialog:OK").contains("intent: android.settings.action.MANAGE_WRITE_SETTINGS package:teldedor.classicalradio"));
		// back from the page with the switch off: the chain ends
		assertFalse(host.step("deny").contains("REQUEST_PERMISSIONS"));
		host.step("longpress:Tone File:Set as ringtone");
		host.step("dialog:OK");
		// switched on: the chain goes on to the storage permission
		assertTrue(host.step("allow").contains("intent: android.content.pm.action.REQUEST_PERMISSIONS"));
		// The chain stopped at the storage request, so no sound was set.
		assertNoSound();
	}

	@Test
	public void storagePermissionDeniedThenGrantedAfterItsRationale() throws Exception {
		host.step("longpress:Tone File:Set as ringtone");
		host.step("dialog:OK");
		assertTrue(host.step("allow").contains("REQUEST_PERMISSIONS_NAMES=[android.permission.WRITE_EXTERNAL_STORAGE]"));
		host.step("deny");
		// The denial ends the chain with nothing set.
		assertNoSound();
		// Once the permission has been denied, the next request shows the storage rationale dialog
		// first, and its OK leads to the permission request again.
		assertTrue(host.step("longpress:Tone File:Set as ringtone").contains("text: Allow storage access to save the sound file."));
		assertTrue(host.step("dialog:OK").contains("intent: android.content.pm.action.REQUEST_PERMISSIONS"));
		host.step("allow");
		Screens.assertSoundSet(broadcasts, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Tone File", "Ringtones");
	}

	@Test
	public void liveStreamRefused() {
		// The refusal comes only after the whole permission chain, as a toast that names the sound
		// type.
		assertTrue(setAs("Station 1 Live", "Set as alarm sound").contains("toast: A live stream cannot be set as the alarm sound."));
		assertNoSound();
	}

	@Test
	public void noExternalStorageRefused() {
		// With external storage removed, the chain still runs to the end and then refuses with a
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(setAs("Tone File", "Set as notification sound").contains("toast: No external storage to save the notification sound."));
		assertNoSound();
	}

	@Test
	public void ringtoneWithoutTelephonyRefused() {
		host.step("longpress:Tone File:Set as ringtone");
		host.step("dialog:OK");
		host.step("allow");
		// the phone goes while the storage permission is asked: setItemAsSound refuses, and the menu no longer offers it
		shadowOf((TelephonyManager) host.current().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(host.step("allow").contains("toast: This device has no phone, so it has no ringtone."));
		// step fails with an AssertionError when the menu lacks the entry, and its message lists
		// the entries offered, among them the notification sound.
		AssertionError menu = assertThrows(AssertionError.class, () -> host.step("longpress:Tone File:Set as ringtone"));
		assertTrue(menu.getMessage().contains("Set as notification sound"));
		assertNoSound();
	}

	@Test
	public void failedCopyBroadcastsErrorAndLeavesNoRow() {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The test expects copying this item to fail: the service broadcasts only ERROR, adds no
		// MediaStore row and sets no ringtone.
		intent.putExtra("teldedor.classicalradio.SetRingtoneService.AUDIO_ITEM", new AudioItem("http://localhost:8751/Audio51275/missing.mp3", "Missing", "", AudioItem.TrackType.FILE));
		intent.putExtra("teldedor.classicalradio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		// Delivers the local broadcast queued on the main looper before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(ERROR), broadcasts);
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
