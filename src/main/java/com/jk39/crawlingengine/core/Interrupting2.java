/*
 * Standalone demo that blocks two IOBlocked2 tasks on reads, one on a socket to localhost:8080 and
 * one on System.in. It then cancels both with interruption and closes each stream, sleeping
 * between steps so the effect of each step can be watched.
 */
package com.jk39.crawlingengine.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Interrupting2 {
	
	static ExecutorService exec = Executors.newCachedThreadPool();

	public static void main(String[] args) throws IOException, InterruptedException {
		ExecutorService exec = Executors.newCachedThreadPool();
		// Throws IOException if nothing accepts the connection, so main ends before any task
		// starts.
		InputStream input = new Socket("localhost", 8080).getInputStream();
		Future<?> f1 = exec.submit(new IOBlocked2(input));
		Future<?> f2 = exec.submit(new IOBlocked2(System.in));
		TimeUnit.SECONDS.sleep(3);
		System.out.println("trying to terminate all threads-----------");
		// cancel(true) interrupts the worker threads before either stream is closed.
		f1.cancel(true);
		f2.cancel(true);
		System.out.println("close socket:::::" + input.getClass().getName());
		input.close();
		TimeUnit.SECONDS.sleep(2);
		System.out.println("close input::::::" + System.in.getClass().getName() );
		System.in.close();
		TimeUnit.SECONDS.sleep(2);
	}
}
