package com.fensanex.zouhair_bahaoui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main looper every half second from start until stop.
 */
public class BlinkController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * A second start while running does not add another loop.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
