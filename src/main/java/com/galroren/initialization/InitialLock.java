/*
 * A monitor-guarded flag: the first doInit sets it and runs its body inside the lock, so
 * concurrent callers block until that run ends.
 */
package com.galroren.initialization;

/**
 * Guards a one-time initialization. Of all doInit calls on one lock, only the first runs its
 * body; the others wait until it has finished and then return without running theirs.
 */
public class InitialLock {

	private boolean done = false;

	/**
	 * The body counts as run even if it throws, so a failed initialization is not retried.
	 */
	public synchronized void doInit(Runnable body) {
		if (done) {
			return;
		}
		done = true;
		body.run();
	}
}
