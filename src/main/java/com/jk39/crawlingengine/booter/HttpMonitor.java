/*
 * Starts the monitoring HTTP server on ServiceVar.httpPort, with the start work passed to
 * InitialLock.doInit. A startup failure is logged and not rethrown, so boot continues without
 * monitoring.
 */
package com.jk39.crawlingengine.booter;

import com.galroren.diagnostic.perfmon.monitor.MonitorHttpServer;
import com.galroren.initialization.InitialLock;
import com.galroren.initialization.Initializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * function:监控类 启动监控服务主要是监控爬虫引擎的内存、io、数量多不多等。
 * 
 */
public class HttpMonitor {
	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(HttpMonitor.class);

	/** The lock. */
	private static InitialLock lock = new InitialLock();

	/** The monitor server. */
	private static MonitorHttpServer server;

	/**
	 * Start.
	 */
        @Initializer
	public static void start() {
		lock.doInit(new Runnable() {

			public void run() {
				try {
					// ServiceVar must already be initialised, since httpPort is read here; Genesis
					// initialises it before this class.
					server = new MonitorHttpServer(ServiceVar.httpPort);
					server.startup();
				} catch (Exception e) {
					LOGGER.error("MonitorHttpServer startup failed.", e);
				}
			}
		});
	}
}
