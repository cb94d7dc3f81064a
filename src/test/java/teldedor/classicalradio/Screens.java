package teldedor.classicalradio;

import java.util.Arrays;
import java.util.List;

/**
 * The station screens that the job tests run over, each with its number in the launcher
 * ("Classical Station N", whose rows are "Station N Playlist", "Station N Live", ...).
 */
final class Screens {
	private Screens() {
	}

	static List<Object[]> all() {
		return Arrays.asList(new Object[][] {
				{Audio51275.class, 1},
				{Audio51283.class, 8},
				{Audio51284.class, 9},
				{Audio51288.class, 12},
				{Audio51292.class, 14},
		});
	}
}
