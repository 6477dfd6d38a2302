/*
 * Runs QueueClient against a Redis on local port 6379, through a client built from two host
 * entries. The tests share fixed key names, and the After hook empties both the plain queue and
 * its X form so that no test sees data left by another. Together they cover delivery order and
 * rotation, the X variants that take a second name, errors raised when a key holds a string, the
 * blocking pop's wait, and a listener that keeps running after its handler throws.
 */
package com.galroren.queue;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

public class QueueTest {

	private static final String Q = "t_fw_queue";
	private static final String X = "t_fw_queue_x";
	private static QueueClient q = QueueManager.getClient("127.0.0.1:6379|127.0.0.1:6379", "test");

	/**
	 * Both helpers use the platform default charset, which is enough for the ASCII payloads used
	 * here.
	 */
	private static byte[] b(String s) {
		return s.getBytes();
	}

	private static String s(byte[] b) {
		return b == null ? null : new String(b);
	}

	@After
	public void clear() {
		q.clearQueue(Q);
		q.clearQueueX(Q, X);
	}

	@Test(timeout = 10000)
	public void fifoAndRotation() {
		q.enqueue(Q, b("a"));
		q.enqueueBatch(Q, Arrays.asList(b("b"), b("c")));
		// enqueue and then enqueueBatch leave a, b and c queued, with a the oldest.
		assertEquals(Long.valueOf(3), q.queueLen(Q));
		// The oldest moves to the head, so it comes out last.
		assertEquals("a", s(q.readAndReturn(Q)));
		assertEquals("b", s(q.dequeueNoBlock(Q)));
		assertEquals("c", s(q.dequeueNoBlock(Q)));
		assertEquals("a", s(q.dequeueNoBlock(Q)));
		// An empty queue gives null at once rather than waiting.
		assertNull(q.dequeueNoBlock(Q));
	}

	@Test(timeout = 10000)
	public void xVariantsUseNamex() {
		q.enqueueX(Q, X, b("a"));
		q.enqueueX(Q, X, b("c"));
		// queueInsertX adds b next to the c already queued; the reads below take a first and then
		// b.
		q.queueInsertX(Q, X, b("c"), b("b"));
		// The X calls write under the second name, so the plain queue Q stays empty.
		assertEquals(Long.valueOf(0), q.queueLen(Q));
		assertEquals(Long.valueOf(3), q.queueLenX(Q, X));
		assertEquals("a", s(q.queueHeadX(Q, X)));
		assertEquals("a", s(q.dequeueNoBlockX(Q, X)));
		assertEquals("b", s(q.dequeueNoBlockX(Q, X)));
	}

	@Test(timeout = 10000)
	public void enqueueReportsRedisErrors() {
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		// With plain strings stored at both keys, every list push hits a Redis type error, and
		// each enqueue form must throw it.
		jedis.set(Q, "s");
		jedis.set(X, "s");
		jedis.close();
		try {
			q.enqueue(Q, b("a"));
			fail();
		} catch (JedisDataException e) {
		}
		try {
			q.enqueueBatch(Q, Arrays.asList(b("b")));
			fail();
		} catch (JedisDataException e) {
		}
		try {
			q.enqueueX(Q, X, b("c"));
			fail();
		} catch (JedisDataException e) {
		}
	}

	@Test(timeout = 10000)
	public void dequeueBlockWaitsForPush() throws Exception {
		long t0 = System.currentTimeMillis();
		// With nothing queued, dequeueBlock gives null only after waiting; the 900 ms bound shows
		// that it waited about a second.
		assertNull(q.dequeueBlock(Q));
		assertTrue(System.currentTimeMillis() - t0 >= 900);
		Thread pusher = new Thread(() -> {
			try {
				// The push arrives while the second dequeueBlock is already waiting, so that call
				// returns m instead of null.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			q.enqueue(Q, b("m"));
		});
		pusher.start();
		assertEquals("m", s(q.dequeueBlock(Q)));
	}

	@Test(timeout = 20000)
	public void listenerSurvivesHandlerError() throws Exception {
		String name = "t_fw_queue_l";
		q.clearQueue(name);
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		QueueListener listener = new QueueListener(q, name, buffer -> {
			if (s(buffer).equals("bad")) {
				throw new IllegalStateException("bad");
			}
			got.add(s(buffer));
		});
		listener.start(false);
		q.enqueue(name, b("bad"));
		q.enqueue(name, b("ok"));
		// The handler threw on "bad", yet the listener went on and delivered "ok".
		assertEquals("ok", got.poll(5, TimeUnit.SECONDS));
		listener.stop();
		// Both messages were taken off the queue, including the one whose handler failed.
		assertEquals(Long.valueOf(0), q.queueLen(name));
		// Past one blocking pop and its pause, the loops have seen the flag.
		Thread.sleep(3000);
		q.enqueue(name, b("late"));
		Thread.sleep(3000);
		// Once the listener has stopped, the late message stays on the queue and no handler
		// receives it.
		assertEquals(Long.valueOf(1), q.queueLen(name));
		assertTrue(got.isEmpty());
		q.clearQueue(name);
	}
}
