/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51285$19 implements Runnable
{
	final Audio51285 this$0;

	Audio51285$19(Audio51285 audio51285)
	{
		this$0 = audio51285;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
