/*
 * Declares the operations on named queues of byte-array messages: enqueue, blocking and
 * non-blocking dequeue, length, inspection, trimming, expiry and renaming. Each method ending in X
 * takes a second name alongside the first.
 */
package com.galroren.queue;

import java.util.List;

public interface QueueClient {
	void enqueue(String name, final byte[] messageText);

	void enqueueBatch(String name, final List<byte[]> messageTexts);

	/**
	 * QueueListener calls this in its loop and treats null as an empty queue. The Redis
	 * implementation returns null after waiting up to one second, or on a Redis error.
	 */
	byte[] dequeueBlock(String name);

	byte[] dequeueNoBlock(String name);

	Long queueLen(String name);

	public byte[] readAndReturn(String name);

	void clearQueue(String name);

	void clearQueueX(String name, String namex);

	void expireQueue(String name, int expire);

	void expireQueueX(String name, String namex, int expire);

	void persistQueueX(String name, String namex);

	void rename(String oldname, String name);

	void renameX(String nameOfNodeX, String namex);

	void enqueueX(String name, String namex, byte[] messageText);

	byte[] dequeueNoBlockX(String name, String namex);

	byte[] queueHeadX(String name, String namex);

	List<byte[]> queueAllX(String name, String namex);

	void queueTrimX(String name, String namex, long start, long stop);

	void queueInsertX(String name, String namex, byte[] orgMessageText,
			final byte[] messageText);

	Long queueLenX(String name, String namex);

	List<byte[]> queueAll(String name);

	void queueSet(String name, long index, byte[] messageText);

}
