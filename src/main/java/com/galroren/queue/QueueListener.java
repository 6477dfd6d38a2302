/*
 * Runs worker loops that take messages from one named queue through QueueClient.dequeueBlock and
 * pass each one to a TaskHandler. start launches threads that all run this same Runnable, so they
 * share the client, the handler and the running flag. stop clears the flag, and each loop exits
 * after its current dequeue or sleep. An exception from the handler is logged and the loop moves
 * on to the next message; any other failure is logged after a one-second pause.
 */
package com.galroren.queue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueListener implements Runnable {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(QueueListener.class);

	private QueueClient queueClient;

	private TaskHandler handler;

	private String queueName;

	/**
	 * Shared by every worker thread, so a single stop call reaches all of them. Nothing here sets
	 * it back to true.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);
	
	private int threads = DEFAULT_THREAD_COUNT;
	
	private static final int SLEEP_MILLIS = 1000;
	private static final int DEFAULT_THREAD_COUNT = 1;

	public interface TaskHandler {
		void proccess(byte[] buffer);
	}

	public QueueListener(QueueClient client, String queueName,
			TaskHandler handler) {
		this.queueClient = client;
		this.queueName = queueName;
		this.handler = handler;
	}
	
	public QueueListener(QueueClient client, String queueName, TaskHandler handler, int taskThreads) {
		this.queueClient = client;
		this.queueName = queueName;
		this.handler = handler;
		this.threads = taskThreads;
	}

	public void start(boolean hang) {
		// The calling thread counts as one worker when hang is true. For example, with threads=3
		// and hang=true, two daemon threads start and the caller runs the third loop. With
		// hang=false, three start and the method returns at once.
		int end = (hang) ? threads -1 : threads; 
		for(int i=0; i<end;i++) {
			Thread thread = new Thread(this);
			// Daemon threads do not keep the JVM alive, so with hang=false something else must
			// keep the process running.
			thread.setDaemon(true);
			thread.start();
		}
		if(hang) {
			this.run();
		}
	}

	public void stop() {
		running.set(false);
	}

	@Override
    public void run() {
        while (running.get()) {
            try {
                byte[] buffer = this.queueClient.dequeueBlock(this.queueName);
                if (buffer != null) {
                    try {
                        this.handler.proccess(buffer);
                    } catch (Exception e) {
                        LOGGER.error(e.toString(), e);
                    }
                }else {
                	// Pause when dequeueBlock returned nothing before polling again.
                	Thread.sleep(SLEEP_MILLIS);
                }
            } catch (Exception e) {
            	// The pause keeps a client that fails on every call, such as an exhausted pool,
            	// from spinning the loop at full speed.
            	try{
            		Thread.sleep(SLEEP_MILLIS);
            	}catch(Exception th){
            		LOGGER.error(th.getMessage(), th);
            	}
                LOGGER.error(e.getMessage(), e);
            }
        }
    }
}
