/*
 * Repeats a task every 500 ms on the creating thread's handler while running is true; posting tick
 * starts it, and clearing running stops it after the current tick.
 */
package com.sylarel.airportsounds;

import android.os.Handler;

/**
 * Runs a task every interval while running is set: tick runs the task and posts itself again.
 */
final class BlinkTimer {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
