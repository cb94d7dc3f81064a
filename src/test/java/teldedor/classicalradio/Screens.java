package teldedor.classicalradio;

import java.util.ArrayList;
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
				{Audio51276.class, 2},
				{Audio51277.class, 3},
				{Audio51278.class, 4},
				{Audio51279.class, 5},
				{Audio51280.class, 6},
				{Audio51281.class, 7},
				{Audio51283.class, 8},
				{Audio51284.class, 9},
				{Audio51285.class, 10},
				{Audio51286.class, 11},
				{Audio51288.class, 12},
				{Audio51291.class, 13},
				{Audio51292.class, 14},
				{Audio51525.class, 15},
		});
	}

	/** The screens whose menus offer share and the sounds: all but Audio51291, whose jobs leave them out. */
	static List<Object[]> sharing() {
		List<Object[]> screens = new ArrayList<>(all());

		screens.removeIf(screen -> screen[0] == Audio51291.class);
		return screens;
	}
}
