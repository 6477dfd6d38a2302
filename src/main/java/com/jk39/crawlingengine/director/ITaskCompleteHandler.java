/*
 * Callbacks TaskDirector fires when a watched queue's head task drains or a task is cancelled.
 */
package com.jk39.crawlingengine.director;

/**
 * TaskDirector completed callback
 *
 */
public interface ITaskCompleteHandler {
    
    void onTaskCompleted(String queueName, CrawlingTask task);
    
    void onTaskCancelled(String queueName, CrawlingTask task);
    
}
