/*
 * Runs a countdown on a Handler. start records an end time on the elapsed-realtime clock and posts
 * a message. Each handled message calls onTick with the milliseconds left and reschedules itself
 * one interval after that tick began, until time runs out and onFinish runs. cancel sets a flag
 * and removes pending messages, and both sides lock the instance. The no-argument Handler binds to
 * the Looper of the thread that builds the object, so callbacks run on that thread.
 */
package com.welneto.maomao.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDown {

	private final long millisInFuture;

	private final long countDownInterval;

	private long stopTimeMs;

	private boolean cancelled = false;

	public CountDown(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public final synchronized void cancel() {
		cancelled = true;
		handler.removeMessages(MSG);
	}

	public abstract void onTick(long millisUntilFinished);

	public final synchronized CountDown start() {
		cancelled = false;
		// A zero or negative duration calls onFinish at once, with no tick.
		if (millisInFuture <= 0) {
			onFinish();
		} else {
			stopTimeMs = SystemClock.elapsedRealtime()
					+ millisInFuture;
			// The first message is sent with no delay, so the first onTick comes almost at once
			// with close to the full duration.
			handler.sendMessage(handler.obtainMessage(MSG));
		}
		return this;
	}

	public abstract void onFinish();

	private static final int MSG = 1;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (CountDown.this) {
				// Stops a message that was already being handled when cancel ran from rescheduling
				// itself.
				if (cancelled) {
					return;
				}

				final long millisLeft = stopTimeMs
						- SystemClock.elapsedRealtime();

				// When less than one interval is left, it skips the tick and waits out the rest;
				// for example, 400 ms left with a 1000 ms interval means one 400 ms wait, then
				// onFinish.
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < countDownInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// Subtracts the time onTick took. For example, with a 1000 ms interval and an
					// onTick that takes 1300 ms, delay is -300; the loop adds 1000 to give 700,
					// which skips the missed tick instead of firing twice.
					long delay = lastTickStart + countDownInterval
							- SystemClock.elapsedRealtime();

					while (delay < 0)
						delay += countDownInterval;

					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
