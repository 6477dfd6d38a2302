/*
 * Prints to standard output before and after one blocking read, showing how the read ended and
 * whether the thread's interrupt flag was set.
 */
package com.jk39.crawlingengine.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Blocks on one read of its stream and reports how the read ended and when the task exits.
 * Interrupting the thread alone does not end the read; closing the stream does.
 */
public class IOBlocked2 implements Runnable {
	private InputStream in;

	public IOBlocked2(InputStream in) {
		this.in = in;
	}

	@Override
	public void run() {
		String name = in.getClass().getSimpleName();
		System.out.println(name + ": blocked in read()");
		try {
			// Yields one byte as 0 to 255, or -1 at end of stream.
			int b = in.read();
			System.out.println(name + ": read() returned " + b);
		} catch (IOException e) {
			System.out.println(name + ": read() ended by " + e);
		}
		if (Thread.currentThread().isInterrupted()) {
			System.out.println(name + ": thread was interrupted");
		}
		System.out.println(name + ": exiting run()");
	}
}
