/*
 * Runs a plugin's work on a Quartz timer. config builds a CrawlingJob carrying this provider and a
 * trigger that starts now and repeats forever at the configured interval, then registers both.
 * start starts the scheduler, and stop deletes this plugin's job. The calls must come in the order
 * config, start, stop, because start and stop use the scheduler that config assigns.
 */
package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.booter.CrawlingResultCode;

import java.util.Properties;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScheduleProviderBase extends PluginAbst {
	
	public Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Job and trigger names use the deployName, which is also their group; deployName "news" gives
	 * "news Job" in group "news".
	 */
	private static final String JOB_NAME_FMT = "%s Job";
	private static final String TRIGGER_NAME_FMT = "%s Trigger";

	protected int intervalInSeconds;
	
	public ScheduleProviderBase(){
		this.name = "";
		this.description = "";
		this.version = "";
	}

	private Scheduler scheduler;

	@Override
	public void config(Properties conf) throws CrawlingException {
		this.localConfig = conf;
		// A non-numeric interval throws NumberFormatException, which is not converted to
		// CrawlingException.
		intervalInSeconds = Integer.parseInt(Configuration.getPluginIntervalInSeconds(this.deployName));
		JobDetail job = JobBuilder.newJob(CrawlingJob.class).withIdentity(String.format(JOB_NAME_FMT, this.deployName), this.deployName).build();
		// The job reads this provider from its data map under CrawlingJob.JOB_DATA_PROVIDER_KEY.
		job.getJobDataMap().put(CrawlingJob.JOB_DATA_PROVIDER_KEY, this);
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(String.format(TRIGGER_NAME_FMT, this.deployName), this.deployName).startNow().withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(intervalInSeconds).repeatForever()).build();
		SchedulerFactory schedulerFactory = new StdSchedulerFactory();
		try {
			scheduler = schedulerFactory.getScheduler();
			// Quartz rejects a job whose key already exists, so a second config with the same
			// deployName fails with LOCAL_ERROR.
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			throw new CrawlingException(CrawlingResultCode.LOCAL_ERROR.intValue(), e.getMessage(), e);
		}
	}
	
	@Override
	public void start() throws CrawlingException {
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			throw new CrawlingException(CrawlingResultCode.LOCAL_ERROR.intValue(), e.getMessage(), e);
		}
	}

	@Override
	public void stop() throws CrawlingException {
		try {
			// All plugins get the same default scheduler, which may have been shut down already.
			if (scheduler.isShutdown()) {
				return;
			}
			// Only this plugin's job and its trigger are removed; the last plugin's stop shuts the
			// scheduler down.
			scheduler.deleteJob(JobKey.jobKey(String.format(JOB_NAME_FMT, this.deployName), this.deployName));
			// The check spans every job group, not just this plugin's.
			if (scheduler.getJobKeys(GroupMatcher.anyJobGroup()).isEmpty()) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			throw new CrawlingException(CrawlingResultCode.LOCAL_ERROR.intValue(), e.getMessage(), e);
		}
	}

	public abstract void runJob() throws CrawlingException;
	
}
