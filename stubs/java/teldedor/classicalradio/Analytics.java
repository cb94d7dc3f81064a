package teldedor.classicalradio;

/**
 * Stand-in for the analytics service, which is not in the source: events are dropped.
 */
public final class Analytics {
	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
	}
}
