/*
 * Entry point of the crawling engine. It sets the service name, initialises ServiceVar, logging
 * and the monitor server, and then, given a config path, loads configuration and initialises the
 * database, queue and engine helpers before starting the engine. The main thread sleeps three
 * hours, keeps sleeping hourly on Windows, and otherwise calls stop. stop arms a timer that calls
 * System.exit after a random 5 to 7 minute delay and then stops the engine. A TERM signal runs the
 * same stop.
 */
package com.jk39.crawlingengine.booter;

import com.jk39.crawlingengine.core.EngineBootstrap;
import com.jk39.crawlingengine.resource.DatabaseHelper;
import com.jk39.crawlingengine.resource.QueueHelper;
import com.galroren.initialization.InitialUtil;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * 爬虫引擎启动入口。
 */
public class Genesis implements SignalHandler {
	/**
	 * serviceName is set before LoggerUtil runs because the log file name includes it, and
	 * ServiceVar is initialised before HttpMonitor, which reads ServiceVar.httpPort.
	 */
	public static void main(String[] args) throws Exception 
	{
		// 将爬虫引擎的服务器标识变量设置为"ce"，
		ServiceVar.serviceName = "ce";
		
		// 初始化ServiceVar
		InitialUtil.init(ServiceVar.class);
		
		// 1.初始化爬虫引擎的日志。
		InitialUtil.init(LoggerUtil.class);
		
		// 2.启动爬虫引擎的监控http服务。
		InitialUtil.init(HttpMonitor.class);

		// 获取日志工具类。
		Logger logger = LoggerFactory.getLogger(Genesis.class);
		
		// 如果没有给出配置文件路径参数，那么记录错误，并退出程序。
		if(args.length<1)
		{
			logger.error("missing <config path> argument.");
			return;
		}
		
		// 1.初始化配置参数。2.初始化数据库帮助类。3.初始化队列帮助类。4.初始化引擎。
		Configuration.intialize(args[0]);
		InitialUtil.init(DatabaseHelper.class);
		InitialUtil.init(QueueHelper.class);
		InitialUtil.init(EngineBootstrap.class);
		
		try 
		{
			// 启动crawlerengine引擎。
			EngineBootstrap.start();
			
			logger.error(String.format("ce started.@%s", Thread.currentThread().getId()));
			
			// 将当前进程注册在操作系统中的信号量。
			installSignals();

			// 令线程休息3个小时
			Thread.sleep(10800000L);

			// On Windows this loop never ends, so main never reaches stop; elsewhere the engine is
			// stopped three hours after start.
			while (System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			{
				// windows 下一直挂住，每小时检查一次
				Thread.sleep(3600000L);
			}
			
			logger.error("ce exited by normal.");
			
			// stop returns once the engine stops; the timer thread then keeps the JVM alive until
			// it calls System.exit.
			stop();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			throw e;
		}
	}

	// 功能: 停止引擎，并在延迟后退出进程。
	public static void stop() throws Exception {
		// 使用timer定时器来进行退出。
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// 退出
				System.exit(0);
			}
		}, 300000 + new Random(System.currentTimeMillis()).nextInt(120000));

		// The exit timer is armed before EngineBootstrap.stop, so the process still exits if
		// stopping hangs or throws. The delay is 300000 ms plus 0 to 119999 ms.
		EngineBootstrap.stop();
	}

	// 功能: 是为了退出信号量的注册
	public static void installSignals() {
		// A fresh Genesis instance serves only as the signal handler and holds no state.
		SignalHandler handler = new Genesis();

		// Only TERM is handled, through the JDK-internal sun.misc.Signal API.
		Signal.handle(new Signal("TERM"), handler);
	}

	// 函数功能： 在收到好退出信号后，处理进程退出。
	@Override
	public void handle(Signal signal) {
		// 获取日志工具类。
		Logger logger = LoggerFactory.getLogger(Genesis.class);

		// Errors from stop are logged by message only and are not rethrown, so the signal handler
		// always returns normally.
		try {
			logger.error(String.format("ce exited by killed.@%s", Thread
					.currentThread().getId()));

			stop();

			logger.error("ce exited by killed.");
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
