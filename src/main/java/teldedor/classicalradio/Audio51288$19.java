/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class Audio51288$19 implements Runnable
{
    final Audio51288 this$0;
    
    Audio51288$19(final Audio51288 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
