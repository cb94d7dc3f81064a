package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51291$19 implements Runnable {

  final Audio51291 outer;

  Audio51291$19(Audio51291 audio51291) {
    outer = audio51291;
  }

  // Tells the user the track info could not be fetched.

  @Override
  public final void run() {

    outer.removeDialog(3);

    // outer serves as the Context, so it must still be valid when this runs.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
