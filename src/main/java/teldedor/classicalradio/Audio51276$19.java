package teldedor.classicalradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio51276$19 implements Runnable {
    final Audio51276 audio;

    Audio51276$19(Audio51276 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
