/*
 * Base class for plugins that take byte-array tasks from a named queue and pass each one to the
 * subclass's crawl method. config reads the queue name, the thread count and the sleep policy, and
 * start then picks one of two modes from isDispatched. Without dispatch, MultiThreadInitializer is
 * given this provider and the thread count. With dispatch, one loop pops tasks and submits them to
 * a thread pool, and a wheel timer cancels and re-queues any task still running after three
 * minutes. All loops share the running flag and the sleep counter, and stop clears the flag.
 */
package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.resource.QueueHelper;
import com.galroren.diagnostic.perfmon.SmartCounter;
import com.galroren.diagnostic.perfmon.Stopwatch;
import com.galroren.utils.SessionPool;
import com.galroren.utils.StringUtils;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for plugins that pop task data from a queue and crawl it.
 */
public abstract class CrawlingProviderBase extends PluginAbst {
	/**
	 * Built from getClass(), so log lines carry the concrete plugin's class name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final static int CRAWLING_INIT_THREADS_DEFUALT = 1;
	private final static int CRAWLING_SLEEP_INTERVAL_DEFUALT = 0;
	private final static int CRAWLING_SLEEP_CYCLE_FACTOR_DEFUALT = 10;
	
	protected String queueName;
	/**
	 * When true, tasks are taken with popAndPushBytes, and tasks that fail or time out are never
	 * pushed back.
	 */
	protected boolean isLoadBalancer = false;
	
	private int initCrawlingThreads = CRAWLING_INIT_THREADS_DEFUALT;
	private int sleepInterval = CRAWLING_SLEEP_INTERVAL_DEFUALT;
	private int sleepCycleFactor = CRAWLING_SLEEP_CYCLE_FACTOR_DEFUALT;
	
	/**
	 * Shared by every loop thread, so the every-Nth pause in discreteTask counts calls from all
	 * threads together.
	 */
	private AtomicInteger sleepCycleCounter = new AtomicInteger();
	private AtomicBoolean running = new AtomicBoolean(true);
	
	/**
	 * Read only in start, so a subclass must set it before start runs.
	 */
	protected boolean isDispatched = false;
		
	private ExecutorService dispatchThreadPool;
	private HashedWheelTimer dispatchWatchTimer;
	private Future<?> dispatchWatchFuture;
	private Future<?> dispatchLoopFuture;
	/**
	 * Maps the sequence ids given to timer entries back to the dispatched task they watch, holding
	 * up to 1024 at once.
	 */
	private SessionPool<SessObj> dispatchFuturePool;
	private Timeout.TimeoutListener dispatchTimeoutListener;
	
	///////////////////////////////////////////////////////
	// data structures of asynch dispatch/watch
	private class SessObj {
		/**
		 * Keeps each dispatched future together with its task bytes, so a task that times out can
		 * be put back on the queue.
		 */
		private Future<?> future;
		private byte[] taskData;
		
		SessObj(Future<?> future, byte[] taskData) {
			this.future = future;
			this.taskData = taskData;
		}
		
		/**
		 * Acts only on a task that has not finished. cancel(true) interrupts the crawl thread; if
		 * the cancel succeeds, the timeout counter goes up and the bytes are re-queued here,
		 * unless in load-balancer mode.
		 */
		void handleTimeout() {
			if( !(future.isDone() || future.isCancelled() ) ) {
				if (future.cancel(true) ) {
					SmartCounter counter = EnginePerfmon.getCrawlingDispCounter(deployName);
					counter.increase();
					//
					// note: push back task data for retrying
					if( isLoadBalancer == false ) {
						if (future.isCancelled()) {
							QueueHelper.pushBytes(queueName, taskData);
						}
					}
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// public class method used for configurate, initialization and tearing down
	public CrawlingProviderBase() {
		// Placeholder texts that setupPlugin logs when a subclass does not overwrite them.
		name = "please configurate one name for the plugin.";
		description = "detail for the plugin.";
		version = "for example, 20161102";
	}
	
	@Override
	public void config(Properties conf) throws CrawlingException {
		//
		localConfig = conf;
		//
		queueName = Configuration.getPluginQueueName(deployName);
		try {
			// A value that does not parse as a number falls back to one thread instead of failing
			// config.
			initCrawlingThreads = Configuration.getInteger(Configuration.getPluginConf(deployName, "initCrawlingThreads"));
		} catch (NumberFormatException e){
			initCrawlingThreads = CRAWLING_INIT_THREADS_DEFUALT;
		}
		
		//
		String sleepPolicy = Configuration.getPluginConf(deployName, "sleepPolicy");
		// The first element is the pause in milliseconds and the second is how many calls pass
		// between pauses; with no policy set, the interval stays 0 and no pause ever happens.
		if (StringUtils.isNotEmpty(sleepPolicy)) {
			String[] sleepPolicyArray = Configuration.getArrayOne(sleepPolicy);
			sleepInterval = Integer.parseInt(sleepPolicyArray[0]);
			sleepCycleFactor = Integer.parseInt(sleepPolicyArray[1]);
		}
	}

	@Override
	public void start() throws CrawlingException {
		if( isDispatched ){
			dispatchWatchTimer = new HashedWheelTimer(4, 1000L, 9000L);
			dispatchFuturePool = new SessionPool<SessObj>(1024);
			// The timer passes back the sequence id from addWatchFuture. The timeout is handled
			// only if removing that exact session from the pool succeeds, so a slot already freed
			// or reused is left alone.
			dispatchTimeoutListener = new Timeout.TimeoutListener() {
				@Override
				public void onTimeout(int id) {
					int idx = dispatchFuturePool.seq2idx(id);
					SessObj sess = dispatchFuturePool.valueAtIdx(idx);
					if( sess != null ) {
						if( dispatchFuturePool.removeByIdx(idx, sess) ){
							sess.handleTimeout();
						}
					}
				}
			};
			//
			dispatchThreadPool = new ThreadPoolExecutor(
					initCrawlingThreads + 2,
					initCrawlingThreads + 5,
	                30L,
	                TimeUnit.MINUTES,
	                new ArrayBlockingQueue(initCrawlingThreads * 2),
	                new ThreadFactory() {
	                    private final AtomicInteger counter = new AtomicInteger(1);
	                    public Thread newThread(Runnable r) {
	                    	return new Thread(r, String.format("DispatchThreadPool(%s) Thread #%s", deployName, counter.getAndIncrement()));
	                    }
	            	},
	                new RejectedExecutionHandler() {
	                    // block the submitter until the queue has room
	                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
	                        if (!executor.isShutdown()) {
	                            try {
	                                // put waits for queue space; if the wait is interrupted, as
	                                // stop does to the dispatch loop, this runnable is never
	                                // queued.
	                                executor.getQueue().put(runnable);
	                            } catch (final InterruptedException e) {
	                            }
	                        }
	                    }
	                });
			//
			// run timer thread for timeout monitoring and checking
			dispatchWatchFuture = dispatchThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					// Runs the wheel timer on a pool thread; doDispatchLoop cancels this future
					// when it ends.
					dispatchWatchTimer.loop(System.currentTimeMillis());
				}
			});
			//
			// run dispatch loops
			dispatchLoopFuture = dispatchThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					doDispatchLoop();
				}
			});
		} else {
			MultiThreadInitializer initializer = 
					new MultiThreadInitializer(this);
			initializer.startThreads(deployName, initCrawlingThreads);
		}
	}

	@Override
	public void stop() throws CrawlingException {
		// Loops check this flag only between passes, so running tasks finish. Already dispatched
		// tasks are not cancelled. The dispatch loop is interrupted out of its wait for data, then
		// ends the watch timer and shuts the pool down.
		running.set(false);
		if( dispatchLoopFuture != null ) {
			dispatchLoopFuture.cancel(true);
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// sub class to implement a crawling logic.
	public abstract boolean crawl(CrawlingContext ctx) throws CrawlingException;
	
	///////////////////////////////////////////////////////////////////
	// looping 
	/**
	 * start crawling loop. with multiple-threads, each thread
	 * will be call this method
	 */
	public void doCrawlingLoop() {
		// Each pass pops at most one task; when the queue is empty, the pass only goes through the
		// optional pause and tries again.
		while(running.get()) {
			byte[] taskData;
			if( isLoadBalancer ){
				taskData = QueueHelper.popAndPushBytes(queueName);
			} else {
				taskData = QueueHelper.popBytes(queueName);
			}
			
			if( taskData == null ){
				discreteTask();
				
			} else {
				CrawlingContext ctx = CrawlingContext.Buidler.build(taskData, localConfig);
				
				SmartCounter counter = EnginePerfmon.getCrawlingCounter(deployName);
					
				Stopwatch watch = counter.begin();
				try{
					// push back failed task data for retrying
					if( !crawl(ctx) && !isLoadBalancer && !Thread.interrupted() ) {
						QueueHelper.pushBytes(queueName, taskData);
					}
					
					// Runs when crawl returns true or false; only a CrawlingException records a
					// failure, and that task is not re-queued.
					watch.end();	
				} catch (CrawlingException e) {
					watch.fail(e.getInnerEx());
					logger.error(e.getMessage(), e.getInnerEx());
				}
				
				discreteTask();
			}
		}
	}
	
	/**
	 * asynch crawling dispatch loop
	 */
	public void doDispatchLoop() {
		while(running.get()) {
			byte[] taskData;
			if( isLoadBalancer ){
				taskData = QueueHelper.popAndPushBytes(queueName);
			} else {
				taskData = QueueHelper.popBytes(queueName);
			}
			
			if( taskData == null ){
				discreteTask();
				
			} else {
				final CrawlingContext ctx = CrawlingContext.Buidler.build(taskData, localConfig);
				
				// When pool threads and queue are full, this call blocks in the rejection handler
				// until a slot frees.
				Future<?> future = dispatchThreadPool.submit(new Runnable(){
					@Override
					public void run(){
						SmartCounter counter = EnginePerfmon.getCrawlingCounter(deployName);	
						Stopwatch watch = counter.begin();
						try{
							// push back failed task data for retrying
							if( !crawl(ctx) && !isLoadBalancer && !Thread.interrupted() ) {
								QueueHelper.pushBytes(queueName, taskData);
							}
							
							watch.end();	
						} catch (CrawlingException e) {
							watch.fail(e.getInnerEx());
							logger.error(e.getMessage(), e.getInnerEx());
						}
					}
				});
				
				// 3 * 60 * 1000 = 180000 ms, counted from submission, so time spent waiting in the
				// pool queue counts toward the timeout.
				addWatchFuture(new SessObj(future, taskData), 3 * 60 * 1000); //-- 3 minutes timeout

				discreteTask();
			}
		}
		// Reached once running is false. Cancelling stops the timer thread, so pending timeouts no
		// longer fire; shutdown lets tasks already submitted finish but accepts no new ones.
		dispatchWatchFuture.cancel(true);
		dispatchThreadPool.shutdown();
	}
	
	///////////////////////////////////////////////////////
	//
	private void discreteTask() {
		// after a task is finished, 
		// we can pause some millsecond to discrete the overload on CPU
		try{
			// Example: interval 50 and factor 10 give no pause on calls 1 to 9 and a 50 ms sleep
			// on call 10. An interrupted sleep is logged here and not rethrown.
			if( sleepInterval > 0 ) {
				int counter = sleepCycleCounter.incrementAndGet();
				if( counter % sleepCycleFactor == 0 ) {
					Thread.sleep(sleepInterval);
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);	
		}
	}
	
	
	///////////////////////////////////////////////////////
	// watch timer management
	private void addWatchFuture(SessObj session, long timeout) {
		int seq = dispatchFuturePool.add(session);
		if( seq != -1 ) {
			long ts = System.currentTimeMillis();
			Timeout to = new Timeout(seq, ts, dispatchTimeoutListener);
			// A timeout of zero or less falls back to 60000 ms from now.
			to.setDeadline(ts + (timeout > 0L ? timeout : 60000L));
			dispatchWatchTimer.newTimeOut(to);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////
	// test environment setup support
	public void prepareForTest(String deployName, String confFile) throws CrawlingException{
		// Configuration is initialized before the queue, and the deploy name is set before config,
		// because config looks up the queue and settings by deploy name.
		Configuration.intialize(confFile);
		QueueHelper.intialize();
		
		this.setDeployName(deployName);
		this.config(Configuration.getRawConfig());
		
		// Runs the crawl loop on the calling thread and returns only after running becomes false.
		doCrawlingLoop();
	}
}
