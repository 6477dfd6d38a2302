/*
 * Holds an id, a time value, a deadline set later, and the listener to be told the id. Nothing
 * here schedules it or fires the callback.
 */
package com.jk39.crawlingengine.core;

public class Timeout {
	final int id;
	final long time;
	/**
	 * Stays 0 until setDeadline is called.
	 */
	private long deadline;
    private TimeoutListener listener;
    public Timeout(int id, long time, TimeoutListener callback) {
        this.id = id;
        this.time = time;
        this.listener = callback;
    }

    public int getId() {
    	return id;
    }

    public long getTime() {
        return time;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public TimeoutListener getCallback() {
        return listener;
    }

    public static interface TimeoutListener {
        /**
         * The listener receives only the id, not the Timeout.
         */
        void onTimeout(int id);
    }
    
}
