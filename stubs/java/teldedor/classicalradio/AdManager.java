package teldedor.classicalradio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not in the source: the screens' calls show nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
