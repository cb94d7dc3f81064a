/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track information
 * could not be fetched.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio51277 activity;

    ErrorToastRunnable(final Audio51277 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
