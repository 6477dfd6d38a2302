package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.CrawlingException;

import java.util.Properties;

/**
 * all subclasses shall support Java's multi-thread program, different thread instance;
 * as every subclass object maybe used as Thread instance 
 */
public abstract class PluginAbst {
	
	protected String name = null;
	protected String description = null;
	protected String version = null;
	protected Properties localConfig = null;
	/**
	 * deployName must be set before config, because subclasses look up their settings and job
	 * names by it.
	 */
	protected String deployName;
	
	public String getDeployName(){
		return deployName;
	}
	public PluginAbst setDeployName(String value){
		this.deployName = value;
		return this;
	}
	/**
	 * Lifecycle order is config, then start, then stop. ScheduleProviderBase.start uses the
	 * scheduler that config creates.
	 */
	public abstract void config(Properties conf) throws CrawlingException;
	public abstract void start() throws CrawlingException;
	public abstract void stop() throws CrawlingException;
	
}
