/*
 * Loads every plugin named in the deployment configuration, configures each one and keeps it in
 * one static list, which start and stop walk in load order. intialize runs its loading body
 * through InitialLock and creates plugins by class name. setupPlugin adds only plugins whose
 * config succeeded. In start and stop, the first CrawlingException is logged and rethrown, and the
 * remaining plugins are skipped.
 */
package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.galroren.initialization.InitialLock;
import com.galroren.initialization.Initializer;
import com.galroren.utils.StringUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineBootstrap {
	private static final Logger LOGGER = LoggerFactory.getLogger(EngineBootstrap.class);
	
	private static ArrayList<PluginAbst> plugins = new ArrayList<PluginAbst>();
	private static InitialLock lock = new InitialLock();
	@Initializer
	public static void intialize(){
		lock.doInit(new Runnable(){
			@Override
			public void run(){
				EnginePerfmon.initialize();
				try{
					// startup the plugins
					String deployPlugins = Configuration.getDeployPlugins(); 
					String[] runPlugins = Configuration.getArrayOne(deployPlugins);
					for(int i = 0; i < runPlugins.length; i ++) {
						// Empty names in the deploy list are skipped.
						if( StringUtils.isNotEmpty(runPlugins[i]) ) {
							String classNameRaw = Configuration.getPluginClassName(runPlugins[i]);
							// Needs a public no-argument constructor; any exception here reaches
							// the outer catch, which logs it and loads no later plugins.
							PluginAbst provider = (PluginAbst)Class.forName(classNameRaw).newInstance();
							provider.setDeployName(runPlugins[i]);
							setupPlugin(provider);
						}
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		});
	}
	
	public static void start() throws CrawlingException {
		try{
			for(PluginAbst p : plugins){
				// A plugin that throws leaves every plugin after it unstarted.
				p.start();
			}
		} catch( CrawlingException e ) {
			LOGGER.error(e.toString(), e.getInnerEx());
			throw e;
		}
	}
	
	public static void stop() throws CrawlingException {
		try{
			// try to close all the plugins
			for(PluginAbst p : plugins){
				p.stop();
			}
		} catch( CrawlingException e ) {
			LOGGER.error(e.toString(), e.getInnerEx());
			throw e;
		}
	}
	
	//-------------------------------------------------------------------
	// helper methods for plugin loading and setup.
	public static void setupPlugin(PluginAbst p) {
		// The plugin is added only after its config succeeds, so start() never runs one whose config
		// threw.
		try {
			p.config(Configuration.getRawConfig());
			plugins.add(p);
			// The plugin banner is logged at error level.
			LOGGER.error("-----------------------------------------");
			LOGGER.error(String.format("#Loading plugin <%s>...", p.deployName));
			LOGGER.error(String.format("Name:%s", p.name));
			LOGGER.error(String.format("Version:%s", p.version));
			LOGGER.error(String.format("Description:%s", p.description));
			LOGGER.error("-----------------------------------------");
		} catch (CrawlingException e) {
			LOGGER.error(e.toString(), e.getInnerEx());
		}
	}
	
	///////////////////////////////////////////////////////
	// getter
	public static ArrayList<PluginAbst> getPlugins() {
		// Returns the live list itself, so changes by callers affect what start and stop walk.
		return plugins;
	}
}
