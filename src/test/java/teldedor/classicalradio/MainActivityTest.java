/*
 * Launches the app through PhoneHost and checks that the launcher's list adapter holds fifteen
 * station names, from "Classical Station 1" at position 0 to "Classical Station 15" at position
 * 14.
 */
package teldedor.classicalradio;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher, as the start opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
public class MainActivityTest {
	@Test
	public void launcherListsEveryStation() {
		// The cast fails the test with a ClassCastException if the activity PhoneHost reports as
		// current is not a ListActivity.
		ListActivity launcher = (ListActivity) PhoneHost.launch().current();

		assertEquals(15, launcher.getListAdapter().getCount());
		assertEquals("Classical Station 1", launcher.getListAdapter().getItem(0));
		assertEquals("Classical Station 15", launcher.getListAdapter().getItem(14));
	}
}
