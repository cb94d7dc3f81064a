/*
 * Closes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51281$19 implements Runnable {
    final Audio51281 owner;

    Audio51281$19(Audio51281 audio51281) {
        owner = audio51281;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
