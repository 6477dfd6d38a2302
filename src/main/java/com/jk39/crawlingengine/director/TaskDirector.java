/*
 * Runs named work queues as ordered sequences of tasks on a shared queue service. Submitting a
 * task puts its items into a per-task queue named queue_taskId, adds the task to the queue_task
 * list and logs its id with a timestamp in queue_submited. A watcher scheduled per queue moves the
 * head task's items into the main queue once that queue is empty. When those items are used up, it
 * drops the task, logs it in queue_completed and notifies the registered handler. intialize must
 * run before anything else, and submitTask acts only on queues already passed to
 * registerWatchQueue.
 */
package com.jk39.crawlingengine.director;

import com.galroren.initialization.InitialLock;
import com.galroren.queue.QueueClient;
import com.galroren.queue.QueueManager;
import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.utils.DateUtils;
import com.galroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queue and task manage
 *
 */
public class TaskDirector {
    
    private static final String QUEUE_TASK_SPLIT = "_";
    private static final String QUEUE_TASK_LIST_END = "_task";
    private static final String QUEUE_TASK_LIST_SUBMITED_END = "_submited";
    private static final String QUEUE_TASK_LIST_COMPLETED_END = "_completed";

    private static QueueClient client;
    
    private static List<String> watchList = null;
    private static ScheduledExecutorService executor;
    private static ITaskCompleteHandler handler;
    
    private static InitialLock lock = new InitialLock();
    
    public static void intialize(final String hosts) {
        lock.doInit(new Runnable() {
            @Override
            public void run() {
                client = QueueManager.getClient(hosts, "");
                executor = Executors.newScheduledThreadPool(20);
                watchList = new ArrayList<String>(30);
            }
        });
    }
    
    /**
     * Adding a name that is already watched does nothing, so a queue never gets two watchers; the
     * first check runs 10 seconds after registration, then every 60.
     */
    public static void registerWatchQueue(final String queueName) {
        try {
            if(watchList.contains(queueName)) {
                return;
            }
            watchList.add(queueName);
            executor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        // Exceptions stop here because a scheduleAtFixedRate task that throws is
                        // never run again, which would leave the queue stuck.
                        doWatchQueue(queueName);
                    } catch (Exception e) {

                    }
                }
            }, 10, 60, TimeUnit.SECONDS);
        } catch (Exception e) {

        }
    }
    
    public static void registerHandler(ITaskCompleteHandler h) {
        handler = h;
    }
    
    /**
     * Pushes the items straight into the main queue with no task-list entry, so the watcher never
     * completes or reports this task; a task without an id or items is ignored.
     */
    public static void submitTaskDirect(String queueName, CrawlingTask task) {
        if(task != null && StringUtils.isNotEmpty(task.getTaskId())
                && task.getProtos() != null && task.getProtos().size() > 0) {
            for(ProtoEntity p : task.getProtos()) {
                byte[] data = p.toByteArray();
                client.enqueue(queueName, data);
            }
        }
    }
    
    /**
     * Returns early unless registerWatchQueue was called for queueName, since without a watcher
     * the per-task queue would never move into the main queue.
     */
    public static void submitTask(String queueName, CrawlingTask task) {
        boolean hasWatched = false;
        for(String queue : watchList) {
            if(queue.equals(queueName)) {
                hasWatched = true;
                break;
            }
        }
        if(!hasWatched)
            return;
        
        if(task != null && StringUtils.isNotEmpty(task.getTaskId())
                && task.getProtos() != null && task.getProtos().size() > 0) {
            for(ProtoEntity p : task.getProtos()) {
                byte[] data = p.toByteArray();
                client.enqueueX(queueName, getTaskQueueName(queueName, task.getTaskId()), data);
            }
            client.enqueueX(queueName, getTaskListName(queueName), task.toByteArray());
            client.enqueueX(queueName, getTaskListSubmitedName(queueName), formatBytes(task.getTaskId()));
        }
    }
    
    /**
     * A task whose id is null or not in the list leaves everything unchanged and fires no
     * callback.
     */
    public static void cancelTask(String queueName, CrawlingTask task) {
        List<CrawlingTask> tasksOrdered = taskList(queueName, false);
        for(int i=0;i<tasksOrdered.size();i++) {
            if(task.getTaskId() == null || !task.getTaskId().equals(tasksOrdered.get(i).getTaskId())) {
                continue;
            }
            // The code treats the last task in list order as the running one, so cancelling it
            // also empties the main queue that holds its moved items.
            if(i == (tasksOrdered.size() - 1)) {
                client.clearQueue(queueName);
            }
            client.clearQueueX(queueName, getTaskQueueName(queueName, task.getTaskId()));
            tasksOrdered.remove(i);
            saveTaskList(queueName, tasksOrdered);
            if(handler != null) {
                handler.onTaskCancelled(queueName, task);
            }
            break;
        }
    }
    
    /**
     * Moves the task one place toward the running end and returns the re-read list; for [A, B, C],
     * upgrading A gives [B, A, C], while upgrading C or an unknown id changes nothing.
     */
    public static List<CrawlingTask> upgradeTask(String queueName, CrawlingTask task) {
        List<CrawlingTask> tasksOrdered = taskList(queueName, false);
        // The loop stops one short because the task swaps places with the one at i+1, which runs
        // before it.
        for(int i=0;i<tasksOrdered.size() - 1;i++) {
            if(tasksOrdered.get(i).getTaskId().equals(task.getTaskId())) {
                tasksOrdered.add(i + 1, tasksOrdered.remove(i));
                saveTaskList(queueName, tasksOrdered);
                break;
            }
        }
        return taskList(queueName, false);
    }
    
    /**
     * Entries that fail to parse are logged and skipped; with needTaskLen each task also gets its
     * pending item count, at one or two length queries per task.
     */
    public static List<CrawlingTask> taskList(String queueName, boolean needTaskLen) {
        List<byte[]> taskList = client.queueAllX(queueName, getTaskListName(queueName));
        List<CrawlingTask> tasksOrdered = new ArrayList<CrawlingTask>();
        if(taskList != null) {
            for(byte[] bytes : taskList) {
                CrawlingTask task = new CrawlingTask();
                try {
                    ProtoEntity.parseFrom(task, bytes);
                    if(needTaskLen) {
                        task.setTaskLen(taskLen(queueName, task.getTaskId()));
                    }
                    tasksOrdered.add(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return tasksOrdered;
        }
        return tasksOrdered;
    }
    
    /**
     * Counts all pending items: the main queue plus each listed task's own queue, so 5 in the main
     * queue and tasks holding 20 and 30 give 55.
     */
    public static Long queueLen(String queueName) {
        Long len = client.queueLen(queueName);
        List<byte[]> queue = client.queueAllX(queueName, getTaskListName(queueName));
        if(queue != null) {
            for(byte[] bytes : queue) {
                CrawlingTask task = new CrawlingTask();
                try {
                    ProtoEntity.parseFrom(task, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                len += client.queueLenX(queueName, getTaskQueueName(queueName, task.getTaskId()));
            }
            return len;
        } else {
            return len;
        }
    }
    
    /**
     * Removes each listed per-task queue, then the task list and the main queue; the submitted and
     * completed logs are kept, and no handler callback fires.
     */
    public static void killQueue(String queueName) {
        List<byte[]> queue = client.queueAllX(queueName, getTaskListName(queueName));
        if(queue != null) {
            for(byte[] bytes : queue) {
                CrawlingTask task = new CrawlingTask();
                try {
                    ProtoEntity.parseFrom(task, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                client.clearQueueX(queueName, getTaskQueueName(queueName, task.getTaskId()));
            }
        }
        client.clearQueueX(queueName, getTaskListName(queueName));
        client.clearQueue(queueName);
    }
    
    /**
     * One watcher step, which does nothing while the main queue still has items. When it is empty,
     * a head task with items left has its queue renamed onto the main queue. At the next empty
     * check that task's queue has length 0, so the task is removed from the list, logged as
     * completed and reported to the handler.
     */
    private static void doWatchQueue(String queueName) {
        Long len = client.queueLen(queueName);
        if(len == 0) {
            byte[] b = client.queueHeadX(queueName, getTaskListName(queueName));
            if(b != null) {
                CrawlingTask task = new CrawlingTask();
                try {
                    ProtoEntity.parseFrom(task, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Long lenX = client.queueLenX(queueName, getTaskQueueName(queueName, task.getTaskId()));
                if(lenX == 0) {
                    client.dequeueNoBlockX(queueName, getTaskListName(queueName));
                    client.enqueueX(queueName, getTaskListCompletedName(queueName), formatBytes(task.getTaskId()));
                    if(handler != null) {
                        handler.onTaskCompleted(queueName, task);
                    }
                } else {
                    client.renameX(getTaskQueueName(queueName, task.getTaskId()), queueName);
                }
            }
        }
    }
    
    /**
     * Rewrites the task list in the given order, index 0 at the head and the last task at the tail
     * (the next to run).
     */
    private static void saveTaskList(String queueName, List<CrawlingTask> tasks) {
        client.clearQueueX(queueName, getTaskListName(queueName));
        for(int i = tasks.size() - 1; i >= 0; i--) {
            client.enqueueX(queueName, getTaskListName(queueName), tasks.get(i).toByteArray());
        }
    }
    
    /**
     * Once a task's items have been renamed into the main queue its own queue is empty, so the
     * main queue length is reported instead; a listed task with no items left also gets that
     * length.
     */
    private static Long taskLen(String queueName, String taskId) {
        Long len = client.queueLenX(queueName, getTaskQueueName(queueName, taskId));
        if(len == 0) {
            len = client.queueLen(queueName);
        }
        return len;
    }
    
    /**
     * Builds the log entry: the task id followed by the current local time in parentheses, encoded
     * with the platform charset.
     */
    private static byte[] formatBytes(String taskId) {
        return String.format("%s(%s)", taskId, 
                DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")).getBytes();
    }
    
    private static String getTaskListName(String queueName) {
        return queueName + QUEUE_TASK_LIST_END;
    }
    
    private static String getTaskListSubmitedName(String queueName) {
        return queueName + QUEUE_TASK_LIST_SUBMITED_END;
    }
    
    private static String getTaskListCompletedName(String queueName) {
        return queueName + QUEUE_TASK_LIST_COMPLETED_END;
    }
    
    /**
     * Per-task queue name made of the queue, an underscore and the id, so queue jobs and id t1
     * give jobs_t1.
     */
    private static String getTaskQueueName(String queueName, String taskId) {
        return queueName + QUEUE_TASK_SPLIT + taskId;
    }
}
