/*
 * Drives TaskDirector against a local Redis, with a unique queue name per test. Tasks made of
 * SimpleVO items are submitted to a watched queue, reordered and cancelled, and the private
 * doWatchQueue, called by reflection, feeds one task's items into the queue at a time. A
 * registered handler records completion and cancellation events in order. runsTasksOneAtATime ends
 * with killQueue and clears the _submited and _completed queues.
 */
package com.jk39.crawlingengine.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroren.queue.QueueClient;
import com.galroren.queue.QueueManager;
import com.galroren.serialization.protobuf.ProtoEntity;
import com.jk39.crawlingengine.core.SimpleVO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

public class TaskDirectorTest {

	private static final String HOSTS = "127.0.0.1:6379";
	private final String q = "ce_test_director_" + System.nanoTime();
	/**
	 * Handler callbacks in the order they fired.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Each item becomes one SimpleVO carrying it as extra data, so a task's length is its item
	 * count.
	 */
	private static CrawlingTask task(String id, String... items) throws Exception {
		List<ProtoEntity> protos = new ArrayList<ProtoEntity>();
		for (String item : items) {
			protos.add(new SimpleVO().setExtraData(item));
		}
		return new CrawlingTask().setTaskId(id).setProtos(protos);
	}

	/**
	 * Gives "id=length" pairs in the director's list order.
	 */
	private String tasks() {
		String s = "";
		for (CrawlingTask t : TaskDirector.taskList(q, true)) {
			s += t.getTaskId() + "=" + t.getTaskLen() + " ";
		}
		return s.trim();
	}

	/** One run of the watcher, which the director schedules every 60 s. */
	private void watch() throws Exception {
		// doWatchQueue is private and static, hence setAccessible and a null target.
		Method m = TaskDirector.class.getDeclaredMethod("doWatchQueue", String.class);
		m.setAccessible(true);
		m.invoke(null, q);
	}

	@Test(timeout = 10000)
	public void runsTasksOneAtATime() throws Exception {
		TaskDirector.intialize(HOSTS);
		TaskDirector.registerWatchQueue(q);
		TaskDirector.registerHandler(new ITaskCompleteHandler() {
			public void onTaskCompleted(String queueName, CrawlingTask task) {
				events.add("done " + task.getTaskId());
			}

			public void onTaskCancelled(String queueName, CrawlingTask task) {
				events.add("cancel " + task.getTaskId());
			}
		});
		QueueClient client = QueueManager.getClient(HOSTS, "");
		// t0 goes to a queue that is not watched and must not show up in q's counts.
		TaskDirector.submitTask(q + "x", task("t0", "z"));
		TaskDirector.submitTask(q, task("t1", "a", "b"));
		TaskDirector.submitTask(q, task("t2", "c"));
		TaskDirector.submitTask(q, task("t3", "d"));
		TaskDirector.submitTask(q, task("t4", "e"));
		// Newest first; the last one runs next.
		assertEquals("t4=1 t3=1 t2=1 t1=2", tasks());
		// Five is the sum of pending items on q: 2 from t1 and 1 each from t2, t3 and t4.
		assertEquals(5L, (long) TaskDirector.queueLen(q));
		assertEquals(0L, (long) TaskDirector.queueLen(q + "x"));

		// Upgrading moves t2 to the end of the list, the place that runs next.
		TaskDirector.upgradeTask(q, task("t2"));
		assertEquals("t4=1 t3=1 t1=2 t2=1", tasks());
		TaskDirector.cancelTask(q, task("t3"));
		assertEquals("t4=1 t1=2 t2=1", tasks());

		// The first watch puts t2's single item, "c", into q.
		watch();
		assertEquals(1L, (long) client.queueLen(q));
		SimpleVO item = new SimpleVO();
		ProtoEntity.parseFrom(item, client.dequeueNoBlock(q));
		assertEquals("c", item.getExtraData());
		// With q drained, this watch completes t2, drops it from the list and records it in the
		// _completed queue.
		watch();
		assertEquals("t4=1 t1=2", tasks());
		assertTrue(new String(client.dequeueNoBlockX(q, q + "_completed")).startsWith("t2("));
		// The next watch starts t1, whose two items both go into q.
		watch();
		assertEquals(2L, (long) client.queueLen(q));
		// t1 has started but has not finished, so there is no done event for it yet.
		assertEquals(Arrays.asList("cancel t3", "done t2"), events);

		TaskDirector.killQueue(q);
		assertEquals("", tasks());
		assertEquals(0L, (long) TaskDirector.queueLen(q));
		client.clearQueue(q + "_submited");
		client.clearQueue(q + "_completed");
	}

	@Test(timeout = 10000)
	public void submitReportsQueueErrors() throws Exception {
		TaskDirector.intialize(HOSTS);
		TaskDirector.registerWatchQueue(q);
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		// A plain string already holds the key used for task t9, so the submit's write fails and
		// JedisDataException reaches the caller.
		jedis.set(q + "_t9", "s");
		try {
			TaskDirector.submitTask(q, task("t9", "a"));
			fail();
		} catch (JedisDataException e) {
		}
		jedis.del(q + "_t9");
		jedis.close();
	}
}
