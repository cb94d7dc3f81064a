/*
 * Removes managed dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51283$19 implements Runnable {

    Audio51283$19(Audio51283 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio51283 outer;
}
