/*
 * Runs the provider's doCrawlingLoop on a given number of daemon threads in one ThreadGroup. A
 * thread that dies from an uncaught exception is logged and replaced by a new thread with the same
 * name, group and provider. Every thread shares the same provider instance. startThreads must run
 * first, since the handler reads tGroup.
 */
package com.jk39.crawlingengine.core;

public final class MultiThreadInitializer {

	private static final String CRAWLING_THREAD_NAME_FMT = "crawling_thread_%s_%s";
	private static final String CRAWLING_THREAD_GROUP_NAME_FMT = "crawling_thread_group_%s";
	private CrawlingProviderBase p;
	private ThreadGroup tGroup;

	private final class CrawlingWorkerThread extends Thread {

		private CrawlingProviderBase p;
		
		public CrawlingWorkerThread(ThreadGroup threadGroup, String threadName, CrawlingProviderBase provider) {
			super(threadGroup, threadName);
			this.p = provider;
			// Each worker gets its own handler, so replacements are restarted again if they also
			// fail.
			this.setUncaughtExceptionHandler(new CrawlingUncaughtExceptionHandler());
		}

		@Override
		public void run() {
			p.doCrawlingLoop();
		}
		
	}
	
	private final class CrawlingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		
		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			p.logger.error(String.format("Thread : %s UncaughtException Message : %s", thread.getName(), e.getMessage()), e);
			// The replacement keeps the failed thread's name, for example
			// "crawling_thread_news_0".
			Thread t = new CrawlingWorkerThread(tGroup, thread.getName(), p);
			t.setDaemon(true);
			t.start();
			p.logger.error(String.format("Thread : %s restarted.", t.getName()));
		}
		
	}
	
	public MultiThreadInitializer(CrawlingProviderBase provider){
		this.p = provider;
	}
	
	public void startThreads(String serviceName, int crawlingThreads) {
		tGroup = new ThreadGroup(String.format(CRAWLING_THREAD_GROUP_NAME_FMT, serviceName));
		// A count of zero or less starts no threads but still creates the group.
		for(int i=0; i<crawlingThreads; i++){
			Thread t = new CrawlingWorkerThread(tGroup, String.format(CRAWLING_THREAD_NAME_FMT, serviceName, i), p);
			t.setDaemon(true);
			t.start();
		}
	}
	
}
