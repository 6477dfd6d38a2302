/*
 * Checks that ScheduleProviderBase runs a plugin's runJob on the shared default Quartz scheduler
 * at its configured interval, and that stopping one plugin leaves the other's job in place. It
 * also checks that every run is counted per deploy name under the schedule-job perfmon category.
 */
package com.jk39.crawlingengine.core;

import static org.junit.Assert.assertTrue;

import com.galroren.diagnostic.perfmon.monitor.ShowCategoryHandler;
import com.jk39.crawlingengine.booter.EngineTestConf;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleProviderBaseTest {

	static class Job extends ScheduleProviderBase {
		/**
		 * Two counts means the run at start plus one run after the 1 s interval.
		 */
		final CountDownLatch runs = new CountDownLatch(2);

		public void runJob() {
			runs.countDown();
		}
	}

	private static Job start(String name) throws Exception {
		Job p = new Job();
		p.setDeployName(name);
		EngineBootstrap.setupPlugin(p);
		p.start();
		return p;
	}

	@Test(timeout = 10000)
	public void runsJobsEveryIntervalAndStops() throws Exception {
		EngineTestConf.load("ce.plugin.sched.intervalInSeconds=1\nce.plugin.sched2.intervalInSeconds=60\n");
		Job p = start("sched");
		Job other = start("sched2");
		// Once at start, again a second later.
		p.runs.await();
		p.stop();
		// The other plugin's job stays on the shared scheduler.
		assertTrue(StdSchedulerFactory.getDefaultScheduler().checkExists(JobKey.jobKey("sched2 Job", "sched2")));
		other.stop();
		String shown = new ShowCategoryHandler().getCategory("schedule-job");
		// sched ran exactly twice, while sched2 with its 60 s interval ran only its first time,
		// and neither was running when the category was read.
		assertTrue(shown, shown.contains("\"name\":\"sched\",\"concurrent\":0,\"invocations\":2,"));
		assertTrue(shown, shown.contains("\"name\":\"sched2\",\"concurrent\":0,\"invocations\":1,"));
	}
}
