/*
 * Static wrapper around one shared QueueClient for pushing and popping byte arrays and ProtoEntity
 * messages. intialize builds the client from the queue host settings and the service name, and it
 * must run before any other method, since each of them uses client without a check. Every queue
 * operation catches Exception, logs it and falls back to null, 0L or doing nothing, so callers
 * learn of a failure only through these values. The X variants take a second queue name and pass
 * both to the client's matching X call.
 */
package com.jk39.crawlingengine.resource;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.ServiceVar;
import com.galroren.initialization.InitialLock;
import com.galroren.initialization.Initializer;
import com.galroren.queue.QueueClient;
import com.galroren.queue.QueueManager;
import com.galroren.serialization.protobuf.ProtoEntity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 队列管理
 * 
 */
public class QueueHelper {

	private final static Logger LOGGER = LoggerFactory.getLogger(QueueHelper.class);

	/**
	 * Milliseconds popBytes waits before it retries when dequeueBlock returns null.
	 */
	private final static int QUEUE_READER_THREAD_SLEEP = 1000;

	private static InitialLock lock = new InitialLock();

	private static QueueClient client;

	@Initializer
	public static void intialize() {
		lock.doInit(new Runnable() {

			public void run() {
				client = QueueManager.getClient(Configuration.getQueueHostConf(), ServiceVar.serviceName);
			}
		});
	}


	public static byte[] popBytes(String queueName) {
		try {
			byte[] buffer = null;
			// Loops until dequeueBlock yields data, so null comes back only after an exception; an
			// interrupt during the sleep lands in the catch and also ends the wait with null.
			while (true) {
				buffer = client.dequeueBlock(queueName);
				if (buffer != null) {
					return buffer;
				}
				Thread.sleep(QUEUE_READER_THREAD_SLEEP);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	public static byte[] popBytesX(String queueName, String queueNameX) {
		try {
			return client.dequeueNoBlockX(queueName, queueNameX);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	public static <T extends ProtoEntity> T popEntity(T entity, String queueName) {
		try {
			// Non-blocking: an empty queue gives null at once instead of waiting as popBytes does.
			byte[] buffer = client.dequeueNoBlock(queueName);
			if (buffer == null) {
				return null;
			}
			// The bytes are parsed into the caller's entity, so the object returned is the same
			// instance that was passed in.
			ProtoEntity.parseFrom(entity, buffer);
			return entity;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	public static byte[] popAndPushBytes(String queueName) {
		try {
			byte[] buffer = client.readAndReturn(queueName);
			if (buffer != null) {
				return buffer;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	public static <T extends ProtoEntity> T popAndPushEntity(T entity, String queueName) {
		try {
			// Reads through readAndReturn rather than a dequeue, then parses into the given entity
			// the same way popEntity does.
			byte[] buffer = client.readAndReturn(queueName);
			if (buffer == null) {
				return null;
			}
			ProtoEntity.parseFrom(entity, buffer);
			return entity;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}


	public static void pushBytes(String queueName, byte[] data) {
		try {
			client.enqueue(queueName, data);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void pushBytesX(String queueName, String queueNameEx, byte[] data) {
		try {
			client.enqueueX(queueName, queueNameEx, data);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	public static void pushEntity(String queueName, ProtoEntity entity) {
		try {
			// Serialization sits inside the try, so a toByteArray failure is logged and nothing is
			// queued.
			byte[] data = entity.toByteArray();
			client.enqueue(queueName, data);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void pushEntityX(String queueName, String queueNameEx, ProtoEntity entity) {
		try {
			byte[] data = entity.toByteArray();
			client.enqueueX(queueName, queueNameEx, data);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void pushEntityBatch(String queueName, List<ProtoEntity> entities) {
		try {
			List<byte[]> values = new ArrayList<byte[]>();
			// Every entity is serialized before the single enqueueBatch call, so if one of them
			// fails, none of the batch is queued.
			for (ProtoEntity entity : entities) {
				byte[] data = entity.toByteArray();
				values.add(data);
			}
			client.enqueueBatch(queueName, values);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}


	/**
	 * 重命名额外队列为正常队列
	 */
	public static void renameX(final String queueNameX, final String queueName) {
		try {
			// The extra queue name comes first here and the normal name second, which is the
			// reverse of the other X methods.
			client.renameX(queueNameX, queueName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 查询队列长度
	 */
	public static Long len(String queueName) {
		// Starts at 0L so that a failed query returns 0, the same value as an empty queue.
		Long len = 0L;
		try {
			len = client.queueLen(queueName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return len;
	}

	/**
	 * 查询额外队列长度
	 */
	public static Long lenX(String queueName, String queueNameEx) {
		Long len = 0L;
		try {
			len = client.queueLenX(queueName, queueNameEx);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return len;
	}

	/**
	 * 列出额外队列所有值
	 */
	public static List<byte[]> queueAllX(String queueName, String queueNameEx) {
		try {
			// On failure this returns null rather than an empty list, so callers must check for
			// null.
			return client.queueAllX(queueName, queueNameEx);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;

	}

	/**
	 * 列出队列所有值
	 */
	public static List<byte[]> queueAll(String queueName) {
		try {
			return client.queueAll(queueName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 修改key及index中的value
	 */
	public static void queueSet(String queueName, long index, byte[] value) {
		try {
			// index and value are passed unchanged to the client, which decides how an index
			// outside the queue is handled.
			client.queueSet(queueName, index, value);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	/**
	 * 清空队列
	 */
	public static void clearQueue(String queueName) {
		try {
			client.clearQueue(queueName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 清空额外队列
	 */
	public static void clearQueueX(String queueName, String queueNameEx) {
		try {
			client.clearQueueX(queueName, queueNameEx);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 设置队列失效时间
	 */
	public static void expireQueue(String queueName, int seconds) {
		try {
			// seconds is passed straight to the client; the wrapper applies no range check.
			client.expireQueue(queueName, seconds);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 设置额外队列失效时间
	 */
	public static void expireQueueX(String queueName, String queueNameEx, int seconds) {
		try {
			client.expireQueueX(queueName, queueNameEx, seconds);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 额外队列持久化
	 */
	public static void persistQueueX(String queueName, String queueNameEx) {
		try {
			client.persistQueueX(queueName, queueNameEx);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

}
