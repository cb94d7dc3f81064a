/*
 * Removes dialog 3 of the owning Audio51278 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51278$19 implements Runnable {
  final /* synthetic */ Audio51278 this$0;

  Audio51278$19(Audio51278 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
