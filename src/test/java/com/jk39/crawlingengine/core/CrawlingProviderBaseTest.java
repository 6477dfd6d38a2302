/*
 * Tests CrawlingProviderBase in three modes (threaded, load balancer and dispatched) by deploying
 * a Plugin under a fresh queue name, pushing tasks through QueueHelper and waiting on the counters
 * the base class publishes, read through ShowCategoryHandler. Plugin records each task and thread,
 * so the asserts can count retries and check which threads ran the crawls. The dispatched test
 * reaches private fields of the base class by reflection to install a short timeout.
 */
package com.jk39.crawlingengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroren.diagnostic.perfmon.monitor.ShowCategoryHandler;
import com.jk39.crawlingengine.booter.EngineTestConf;
import com.jk39.crawlingengine.resource.QueueHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CrawlingProviderBaseTest {

	/**
	 * Logs each task and its thread. A task "retry" fails its first crawl; "hang" first blocks
	 * until interrupted.
	 */
	static class Plugin extends CrawlingProviderBase {
		final List<String> tasks = Collections.synchronizedList(new ArrayList<String>());
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

		Plugin(boolean dispatched, boolean loadBalancer) {
			isDispatched = dispatched;
			isLoadBalancer = loadBalancer;
		}

		public boolean crawl(CrawlingContext ctx) {
			String task = new String(ctx.getRawData());
			// A task counts as first the first time it is seen. "a" always succeeds, and any other
			// task fails once and succeeds after that, so "retry" gives false and then true.
			boolean first = !tasks.contains(task);
			tasks.add(task);
			threads.add(Thread.currentThread().getName());
			if (first && task.equals("hang")) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag lets the code that called crawl see the
					// cancellation.
					Thread.currentThread().interrupt();
				}
			}
			return !first || task.equals("a");
		}

		int count(String task) {
			return Collections.frequency(tasks, task);
		}
	}

	private String queue;

	private Plugin start(Plugin p, String name, String lines) throws Exception {
		// A nanoTime suffix gives each test its own queue.
		queue = "ce_test_" + name + "_" + System.nanoTime();
		EngineTestConf.load("ce.plugin." + name + ".queueName=" + queue + "\n" + lines);
		p.setDeployName(name);
		EngineBootstrap.setupPlugin(p);
		p.start();
		return p;
	}

	private static void waitFor(String category, String regex) throws InterruptedException {
		// The (?s) flag lets .* span line breaks, so the regex can match anywhere in the category
		// text.
		while (!new ShowCategoryHandler().getCategory(category).matches("(?s).*" + regex + ".*")) {
			Thread.sleep(50);
		}
	}

	@Test(timeout = 20000)
	public void threadedCrawlsAndRetriesFailed() throws Exception {
		Plugin p = start(new Plugin(false, false), "thr", "ce.plugin.thr.initCrawlingThreads=2\nce.plugin.thr.sleepPolicy=10|2\n");
		QueueHelper.pushBytes(queue, "a".getBytes());
		QueueHelper.pushBytes(queue, "retry".getBytes());
		// Three processed: "a" once, and "retry" twice, once failing and once succeeding.
		waitFor("crawling-req", "\"name\":\"thr\"[^}]*\"processed\":3,");
		p.stop();
		assertEquals(2, p.count("retry"));
		assertTrue(p.threads.toString(), p.threads.get(0).startsWith("crawling_thread_thr_"));
		assertEquals(0L, (long) QueueHelper.len(queue));
	}

	@Test(timeout = 20000)
	public void loadBalancerLeavesTaskOnQueue() throws Exception {
		Plugin p = start(new Plugin(false, true), "lb", "ce.plugin.lb.sleepPolicy=20|1\n");
		QueueHelper.pushBytes(queue, "retry".getBytes());
		// In load-balancer mode the task is read without being taken off, so "retry" is crawled
		// again and again until it has been seen three times.
		while (p.count("retry") < 3) {
			Thread.sleep(20);
		}
		p.stop();
		// Neither taken off by the successful crawls nor pushed again by the failed one.
		assertEquals(1L, (long) QueueHelper.len(queue));
		QueueHelper.clearQueue(queue);
	}

	@Test(timeout = 20000)
	public void dispatchedRunsOnPoolAndTimesOutHungTask() throws Exception {
		// The default of one crawling thread.
		Plugin p = start(new Plugin(true, false), "disp", "");
		QueueHelper.pushBytes(queue, "hang".getBytes());
		while (p.count("hang") < 1) {
			Thread.sleep(20);
		}
		// The dispatch loop gave the first task sequence 0 and a 3-minute deadline; watch it again
		// with a short one.
		Timeout timeout = new Timeout(0, System.currentTimeMillis(), (Timeout.TimeoutListener) field(p, "dispatchTimeoutListener"));
		timeout.setDeadline(System.currentTimeMillis() + 300);
		((HashedWheelTimer) field(p, "dispatchWatchTimer")).newTimeOut(timeout);
		QueueHelper.pushBytes(queue, "a".getBytes());
		waitFor("crawling-disp", "\"name\":\"disp\",[^}]*\"invocations\":1,");
		// Three processed covers both crawls of "hang" and the one crawl of "a".
		waitFor("crawling-req", "\"name\":\"disp\"[^}]*\"processed\":3,");
		p.stop();
		// Cancelled, pushed back once and crawled again, beside "a".
		assertEquals(2, p.count("hang"));
		assertEquals(1, p.count("a"));
		assertTrue(p.threads.toString(), p.threads.get(0).startsWith("DispatchThreadPool(disp)"));
		// The dispatch loop ends, then the watch timer and the pool's threads.
		assertTrue(((ExecutorService) field(p, "dispatchThreadPool")).awaitTermination(5, TimeUnit.SECONDS));
	}

	private static Object field(CrawlingProviderBase p, String name) throws Exception {
		// getDeclaredField looks only at the class it is called on, so the private fields must be
		// looked up on CrawlingProviderBase and not on Plugin.
		Field f = CrawlingProviderBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(p);
	}
}
