/*
 * Closes dialog 3 on the owning activity and shows a long toast saying track information is
 * unavailable.
 */
package teldedor.classicalradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio51286 owner;

	TrackInfoErrorToast(Audio51286 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
