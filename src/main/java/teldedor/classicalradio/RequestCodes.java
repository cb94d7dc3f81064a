package teldedor.classicalradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on every call.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
