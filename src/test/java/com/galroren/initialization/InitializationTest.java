/*
 * Checks that InitialUtil.init runs the @Initializer static methods of a class and passes their
 * checked exceptions through with the message unchanged. It also checks that InitialLock.doInit
 * runs its body once when many threads race, and that no caller returns before that body has
 * finished.
 */
package com.galroren.initialization;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class InitializationTest {

	static int runs;

	static class Target {
		@Initializer
		public static void init() {
			// runs counts calls; other adds 100 instead, so if init also ran the unannotated
			// method the assert of exactly 1 would fail.
			runs++;
		}

		public static void other() {
			runs += 100;
		}
	}

	static class Failing {
		@Initializer
		public static void init() throws IOException {
			throw new IOException("no config");
		}
	}

	@Test
	public void initRunsAnnotatedMethodsAndRethrows() throws Exception {
		InitialUtil.init(Target.class);
		assertEquals(1, runs);
		try {
			InitialUtil.init(Failing.class);
			fail();
		} catch (IOException e) {
			assertEquals("no config", e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void lockRunsBodyOnceUnderConcurrentCallers() throws Exception {
		InitialLock lock = new InitialLock();
		AtomicInteger bodies = new AtomicInteger();
		AtomicInteger early = new AtomicInteger();
		// The latch holds all eight threads and then releases them together, so they reach doInit
		// at about the same moment.
		CountDownLatch go = new CountDownLatch(1);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				lock.doInit(() -> {
					try {
						// The sleep keeps the body running while the other callers arrive, so a
						// lock that let them through would raise bodies or early.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					bodies.incrementAndGet();
				});
				// No caller may return before the body has finished.
				if (bodies.get() == 0) {
					early.incrementAndGet();
				}
			});
			threads[i].start();
		}
		go.countDown();
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(1, bodies.get());
		assertEquals(0, early.get());
	}
}
