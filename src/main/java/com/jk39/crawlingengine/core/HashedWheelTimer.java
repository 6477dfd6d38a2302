/*
 * newTimeOut only enqueues; loop wakes once per tick on its own thread, moves queued timeouts into
 * buckets, then fires those in the current bucket whose deadline has passed. Only the loop thread
 * touches the wheel, tick and startTime; pending is the hand-off between threads. Deadlines are
 * absolute System.currentTimeMillis times.
 */
package com.jk39.crawlingengine.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A timing wheel: wheelDuration / tickDuration buckets, one tick apart. A timeout sits in the
 * bucket of the first tick at or after its deadline; one further away than a turn of the wheel
 * stays there for the later turns. Listeners fire on the loop thread, at most one tick late.
 */
public class HashedWheelTimer {
	private final long tickDuration;
	private final List<Timeout>[] wheel;
	/** Added by any thread, moved into the wheel by the loop thread. */
	private final ConcurrentLinkedQueue<Timeout> pending = new ConcurrentLinkedQueue<Timeout>();

	private long startTime;
	private long tick;

	/**
	 * @param bucketCapacity initial capacity of each bucket
	 * @param tickDuration milliseconds between ticks
	 * @param wheelDuration milliseconds one turn of the wheel covers
	 */
	@SuppressWarnings("unchecked")
	public HashedWheelTimer(int bucketCapacity, long tickDuration, long wheelDuration) {
		this.tickDuration = tickDuration;
		// 100 ms ticks over a 1000 ms wheel give 10 buckets; a wheel shorter than a tick gets one.
		int buckets = (int) Math.max(1L, wheelDuration / tickDuration);
		wheel = new List[buckets];
		for (int i = 0; i < buckets; i++) {
			wheel[i] = new ArrayList<Timeout>(bucketCapacity);
		}
	}

	/**
	 * Safe from any thread; the timeout is placed at the loop's next tick.
	 */
	public void newTimeOut(Timeout timeout) {
		pending.add(timeout);
	}

	/**
	 * Ticks from now on, on the calling thread, until the thread is interrupted.
	 */
	public void loop(long now) {
		startTime = now;
		tick = 0;
		try {
			while (true) {
				// Timed from startTime, not from the last wake, so delays do not accumulate; after
				// a late tick the sleep is skipped to catch up.
				long sleep = startTime + (tick + 1) * tickDuration - System.currentTimeMillis();
				if (sleep > 0) {
					Thread.sleep(sleep);
				}
				tick++;
				transferPending();
				expire(wheel[(int) (tick % wheel.length)], System.currentTimeMillis());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void transferPending() {
		Timeout timeout;
		while ((timeout = pending.poll()) != null) {
			// First tick whose time is at or after the deadline, and never one already passed.
			long due = (timeout.getDeadline() - startTime + tickDuration - 1) / tickDuration;
			wheel[(int) (Math.max(due, tick) % wheel.length)].add(timeout);
		}
	}

	private void expire(List<Timeout> bucket, long now) {
		for (Iterator<Timeout> it = bucket.iterator(); it.hasNext();) {
			Timeout timeout = it.next();
			if (timeout.getDeadline() <= now) {
				it.remove();
				// Runs on the loop thread, so a slow callback delays later ticks, and an exception
				// thrown here leaves loop.
				timeout.getCallback().onTimeout(timeout.getId());
			}
		}
	}
}
