/*
 * Removes dialog 3 from the Audio51279 and shows a long toast reporting that track info could not
 * be obtained.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

  ToastRunnable(Audio51279 uiMandatory) {
    this.audio = uiMandatory;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // display error message
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio51279 audio;
}
