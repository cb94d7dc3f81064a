package teldedor.classicalradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class Blinker {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
