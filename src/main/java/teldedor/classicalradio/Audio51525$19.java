/*
 * Runnable that closes dialog 3 and reports the failure in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51525$19
    implements Runnable
{

    final Audio51525 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio51525$19(Audio51525 owner)
    {
        activity = owner;
    }
}
