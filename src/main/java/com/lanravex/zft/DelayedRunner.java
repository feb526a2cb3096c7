package com.lanravex.zft;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner posts runnable
 * and sets running; clearing running and removing the callbacks stops it.
 */
public class DelayedRunner {
	public volatile boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long delayMillis = 500;
	public final Runnable runnable;

	public DelayedRunner(final Runnable task) {
		runnable = new Runnable() {
			public void run() {
				if (!running)
					return;
				task.run();
				if (running)
					handler.postDelayed(this, delayMillis);
			}
		};
	}
}
