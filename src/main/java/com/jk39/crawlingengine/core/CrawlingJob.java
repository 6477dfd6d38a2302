/*
 * A Quartz job that hands each scheduled firing to the schedule provider stored under key "p" in
 * the job's data map. For each firing it adds one to that provider's per-deployment job counter,
 * logs the run and calls runJob. A CrawlingException is logged with its inner cause and not passed
 * back to Quartz.
 */
package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.CrawlingException;
import com.galroren.diagnostic.perfmon.SmartCounter;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * job for quartz to invoke.
 */
public class CrawlingJob implements Job {
    public final static String JOB_DATA_PROVIDER_KEY = "p";
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // The cast needs whoever scheduled this job to have stored a ScheduleProviderBase under
        // JOB_DATA_PROVIDER_KEY.
        ScheduleProviderBase provider = (ScheduleProviderBase)data.get(JOB_DATA_PROVIDER_KEY);
        
        try {
            SmartCounter counter = EnginePerfmon.getJobCounter(provider.deployName);
            counter.increase();
           
            provider.logger.error(String.format("%s is running job.", provider.deployName));
            provider.runJob();
        }catch(CrawlingException e) {
            provider.logger.error(e.getMessage(), e.getInnerEx());
        }
        
    }
}
