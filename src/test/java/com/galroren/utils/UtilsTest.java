/*
 * Tests SessionPool, a fixed number of slots in which add returns a sequence number that seq2idx
 * maps to a slot index, and SearchIndex, which groups objects by the values of named fields. A
 * freed slot can be reused, and an old sequence number then no longer maps to it. removeByIdx
 * succeeds for only one caller per slot, even when threads race.
 */
package com.galroren.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void sessionPoolFullAndStaleSlots() {
		SessionPool<String> pool = new SessionPool<String>(2);
		String a = "a";
		int seqA = pool.add(a);
		pool.add("b");
		// With both slots in use, add refuses and returns -1.
		assertEquals(-1, pool.add("x"));
		int idx = pool.seq2idx(seqA);
		assertSame(a, pool.valueAtIdx(idx));
		assertTrue(pool.removeByIdx(idx, a));
		// A second remove of the same value fails, because the slot is already free.
		assertFalse(pool.removeByIdx(idx, a));
		int seqC = pool.add("c");
		// c takes the slot that a freed.
		assertEquals(idx, pool.seq2idx(seqC));
		// a's number no longer finds the reused slot, and a cannot free it.
		assertEquals(-1, pool.seq2idx(seqA));
		assertNull(pool.valueAtIdx(pool.seq2idx(seqA)));
		assertFalse(pool.removeByIdx(idx, a));
		assertEquals("c", pool.valueAtIdx(idx));
	}

	@Test(timeout = 10000)
	public void sessionPoolRacingRemovesFreeEachSlotOnce() throws Exception {
		SessionPool<Object> pool = new SessionPool<Object>(1000);
		List<Integer> seqs = new ArrayList<Integer>();
		for (int i = 0; i < 1000; i++) {
			seqs.add(pool.add(new Object()));
		}
		AtomicInteger removed = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int seq : seqs) {
					int idx = pool.seq2idx(seq);
					Object value = pool.valueAtIdx(idx);
					// Four threads each try to remove every value; the total of 1000 shows that
					// each slot was freed by exactly one of them.
					if (value != null && pool.removeByIdx(idx, value)) {
						removed.incrementAndGet();
					}
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(1000, removed.get());
		// No add into the pool of 1000 was refused, since exactly 1000 values went in.
		assertFalse(seqs.contains(-1));
	}

	static class Named {
		String path;
	}

	static class Entry extends Named {
		Integer type;

		Entry(String path, Integer type) {
			this.path = path;
			this.type = type;
		}
	}

	@Test
	public void searchIndexMatchesInheritedFields() throws Exception {
		Entry a = new Entry("p", 1), b = new Entry("p", 2), c = new Entry("p", 1);
		List<Entry> list = new ArrayList<Entry>(Arrays.asList(a, b));
		// path is declared in the superclass Named, so the index must find fields declared higher
		// in the class hierarchy.
		SearchIndex<Entry> index = new SearchIndex<Entry>(Entry.class, list, new String[] { "path", "type" });
		assertEquals(Arrays.asList(a), index.find("p", 1));
		list.add(c);
		// Adding c to the list changes nothing until build runs again; the find before this call
		// matched only a.
		index.build(list);
		assertEquals(Arrays.asList(a, c), index.find("p", 1));
		// A key with no match gives null, not an empty list.
		assertNull(index.find("q", 1));
	}
}
