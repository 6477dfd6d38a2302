/*
 * Slots are chosen by seq modulo capacity, and each slot records its seq so a stale number whose
 * slot was reused no longer resolves. removeByIdx clears only the value; seq2idx ignores the
 * leftover seq because it also requires a non-null value.
 */
package com.galroren.utils;

/**
 * A fixed number of slots, each holding one value under a sequence number. add hands out the
 * number, seq2idx finds the slot again, and removeByIdx frees it. Every method locks the pool, so
 * a timer thread may look up and free slots while other threads add.
 */
public class SessionPool<T> {

	private final Object[] values;
	/**
	 * The sequence number of the value now in each slot. A number stays valid only until its slot
	 * is freed and given to a later add.
	 */
	private final int[] seqs;
	/**
	 * Sequence numbers wrap at a multiple of the capacity, so seq % capacity keeps walking the
	 * slots in order across the wrap.
	 */
	private final int maxSeq;
	private int nextSeq = 0;

	public SessionPool(int capacity) {
		this.values = new Object[capacity];
		this.seqs = new int[capacity];
		// capacity must be positive. For capacity 10, maxSeq is 2147483640: seq 2147483639 uses
		// slot 9 and the next, 0, uses slot 0.
		this.maxSeq = Integer.MAX_VALUE - Integer.MAX_VALUE % capacity;
	}

	/**
	 * Puts value into the next free slot, searching on from the last add. Returns its sequence
	 * number, or -1 when every slot is taken.
	 */
	public synchronized int add(T value) {
		for (int i = 0; i < values.length; i++) {
			int seq = nextSeq;
			// The counter advances even past occupied slots, so a full probe costs capacity
			// numbers.
			nextSeq = (nextSeq + 1) % maxSeq;
			int idx = seq % values.length;
			// A null entry marks a free slot.
			if (values[idx] == null) {
				values[idx] = value;
				seqs[idx] = seq;
				return seq;
			}
		}
		return -1;
	}

	/**
	 * The slot of seq, or -1 once that value has been removed and its slot is empty or reused.
	 */
	public synchronized int seq2idx(int seq) {
		// Example, capacity 10: seq 23 maps to slot 3; if slot 3 now holds seq 33, the answer is
		// -1.
		int idx = seq % values.length;
		return (values[idx] != null && seqs[idx] == seq) ? idx : -1;
	}

	/**
	 * The value in slot idx, or null for an empty slot or idx -1.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T valueAtIdx(int idx) {
		return idx < 0 ? null : (T) values[idx];
	}

	/**
	 * Frees slot idx only while it still holds this very value (compared by identity). Of several
	 * callers racing on one slot, exactly one gets true.
	 */
	public synchronized boolean removeByIdx(int idx, T value) {
		if (values[idx] != value) {
			return false;
		}
		values[idx] = null;
		return true;
	}
}
