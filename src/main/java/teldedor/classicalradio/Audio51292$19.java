/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51292$19 implements Runnable {
	final Audio51292 outer;

	Audio51292$19(Audio51292 Audio51292)
	{
		outer = Audio51292;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
