/*
 * Reads the listener's player type from private preferences, giving STREAM when nothing is stored.
 */
package teldedor.classicalradio;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("teldedor.classicalradio.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());

		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
