/*
 * Keeps a registry of task queues by name, each running CancellableTasks on at most 40 worker
 * threads. submit wraps a task in a TaskEntry with a fresh random id and PENDING status and
 * appends it to the pending list; spawnWorker then starts a new worker or hands the task to an
 * idle one. dispatch takes the first pending entry whose queue name has no task running on a busy
 * worker, so entries sharing a name run one after another while unnamed ones run side by side.
 * When a worker finishes, onWorkerDone marks its id COMPLETED and dispatches the next entry to
 * that same worker.
 */
package app.tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import logging.Logger;

public class TaskQueue {
    /**
     * These three constants are the keys that submit reads from its params map.
     */
    private final static String                   FEATURE_TASK             =
                                                                               "prop_feature_task_object";
    private final static String                   EXECUTION_OBSERVER       =
                                                                               "prop_execution_observer_object";
    private final static String                   QUEUE_NAME               =
                                                                               "prop_queue_name";

    /**
     * Pending TaskEntry objects in submission order; dispatch takes the earliest eligible one, not
     * simply the first.
     */
    private Vector                                pending                  = new Vector();

    /**
     * Fixed pool size; slots stay null until a worker is first needed.
     */
    private Worker[]                              workers                  =
                                                                               new Worker[40];
    /**
     * Shared by all queues in the process and keyed by queue name.
     */
    protected static final ConcurrentMap<String, TaskQueue> queues                   =
                                                      new ConcurrentHashMap<String, TaskQueue>();

    /**
     * Task id to status, per queue; newTaskId also uses its keys to avoid reusing an id.
     */
    private Map<Integer, TaskStatus>              statuses                 =
                                                      new ConcurrentHashMap<Integer, TaskStatus>();


    protected TaskQueue() {
    }

    // hands the first pending task whose named queue is not busy to the worker
    private void dispatch(Worker worker) {
        Object tobeAssigned = null;
        int index;
        synchronized (pending) {

            if (!pending.isEmpty()) {
                for (index = 0; index < pending.size(); index++) {
                    Object object = pending.elementAt(index);
                    if (object instanceof TaskEntry
                            && !isRunning(((TaskEntry) object).getQueueName())) {
                        tobeAssigned = object;
                        break;
                    }
                }

            } else {
                // With nothing pending, the worker stays idle until addPending dispatches to it
                // again.
                return;
            }
            if (tobeAssigned != null) {

                // assign refuses a worker that is not idle, and the entry then stays pending; only
                // a successful assign removes it and marks it RUNNING.
                if (worker.assign(tobeAssigned, ((TaskEntry) tobeAssigned).getId())) {
                    synchronized (pending) {
                        pending.removeElementAt(index);
                    }
                    statuses.put(((TaskEntry) tobeAssigned).getId(),
                            TaskStatus.RUNNING);
                }

            }
        }
    }

    /**
     * Walks the slots in order. The first null slot gets a new, started worker, and the first idle
     * worker gets a dispatch. Busy workers are skipped.
     */
    private void spawnWorker() {
        synchronized (workers) {
            int i = 0;
            while (i < workers.length) {
                Worker worker = workers[i];
                if (worker == null) {
                    Worker newWorker = new Worker();
                    newWorker.setManager(this);
                    // The thread is started before dispatch; assign sets the signal flag, so the
                    // job is not missed even if run has not reached its wait yet.
                    newWorker.start();
                    workers[i] = newWorker;
                    dispatch(newWorker);
                    return;
                } else if (worker.isIdle()) {
                    dispatch(worker);
                    return;
                }

                i++;
            }

            // When all 40 workers are busy, nothing happens here; the entry stays pending until a
            // worker finishes and onWorkerDone dispatches it.
            return;
        }
    }

    public static void clearAll() {

        // Iterating the concurrent map's key set while destroy removes entries does not throw.
        for (String key: queues.keySet()) {

            destroy(key);

        }

        synchronized (queues) {

            queues.clear();

        }

    }

    /**
     * The priority goes into TaskEntry, which does not keep it, so dispatch order depends only on
     * position in pending and on queue names.
     */
    private int enqueue(CancellableTask task, int priority, int id) {
        TaskEntry entry = new TaskEntry(priority, id);
        entry.setTask(task);
        statuses.put(entry.getId(), TaskStatus.PENDING);
        addPending(entry);

        return entry.getId();
    }

    private int enqueueWithObserver(CancellableTask task, int priority, int id,
            ExecutionObserver listener) {
        TaskEntry entry = new TaskEntry(priority, id);
        entry.setTask(task);
        entry.setListener(listener);
        statuses.put(entry.getId(), TaskStatus.PENDING);
        addPending(entry);

        return entry.getId();
    }


    private int enqueueNamed(CancellableTask task, int priority, int id,
            ExecutionObserver listener, String name) {
        TaskEntry entry = new TaskEntry(priority, id);
        entry.setTask(task);
        if (listener != null)
            entry.setListener(listener);
        entry.setQueueName(name);
        statuses.put(entry.getId(), TaskStatus.PENDING);
        addPending(entry);

        return entry.getId();
    }

    /**
     * Appending before spawnWorker lets a free or idle worker pick the new entry up at once.
     */
    private void addPending(TaskEntry entry) {
        synchronized (pending) {
            pending.addElement(entry);
        }
        spawnWorker();
    }

    public static TaskQueue getInstance(String name) {

        // A null or empty name maps to the "default" queue.
        if ((name == null) || (name.length() == 0)) {
            name = "default";
        }

        // The check and the put run under one lock, so callers racing on a new name share one
        // instance.
        synchronized (queues) {
            if (!queues.containsKey(name)) {
                queues.put(name, new TaskQueue());
            }
        }

        return queues.get(name);
    }

    /**
     * Returns true only if a busy worker's current job carries this same name; a null name returns
     * false, so unnamed entries are never held back.
     */
    private boolean isRunning(String queuename) {

        if (queuename != null) {
            for (int i = 0; i < workers.length; i++) {

                Worker worker = (workers[i]);

                if (worker != null) {
                    if (!worker.isIdle()) {
                        Object taskObject = worker.getJob();
                        if (taskObject instanceof TaskEntry
                                && queuename.equals(((TaskEntry) taskObject).getQueueName())) {
                            return true;
                        }
                    }

                }

            }
        } else {
            return false;
        }
        return false;
    }

    public static void destroy(String namedQueueToDestroy) {

        synchronized (queues) {
            if (queues.containsKey(namedQueueToDestroy)) {
                TaskQueue queueToDelete = queues.get(namedQueueToDestroy);
                // Resets the queue before removing it, so its pending entries and statuses are
                // dropped.
                queueToDelete.reset();
                queues.remove(namedQueueToDestroy);
            }

        }
    }

    /**
     * Drops pending tasks, the workers and all statuses. Running workers are not cancelled here; a
     * task submitted afterwards starts a new worker.
     */
    protected void reset() {

        synchronized (pending) {
            pending.clear();
        }

        // Old worker threads still report to this queue through onWorkerDone, so after finishing
        // they can still take pending entries.
        workers = new Worker[workers.length];

        statuses.clear();
    }

    // random positive id not yet in use; callers treat -1 and below as no task
    public int newTaskId() {
        int taskId = 0;
        SecureRandom generator = new SecureRandom();

        // Draws again until the id is positive and unused, so 0 is never returned.
        while (taskId == 0 || statuses.containsKey(taskId)) {
            // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1.
            taskId = generator.nextInt(Integer.MAX_VALUE);

        }

        // An id is unique only against ids still in statuses; after reset, or once clearAll has
        // destroyed the queue, earlier ids can be drawn again.
        return taskId;
    }

    protected void onWorkerDone(Worker worker) {
        // worker.jobId still holds the last assigned id, because run clears the job but not the
        // id. COMPLETED is recorded even when the task threw a RuntimeException, since execute
        // catches it.
        statuses.put(Integer.valueOf(worker.jobId),
                TaskStatus.COMPLETED);
        // The worker set itself idle before this call, so assign succeeds if an eligible entry
        // exists, including one that was waiting behind a same-named task.
        dispatch(worker);
    }

    public int submit(Map<String, Object> params) {
        ExecutionObserver observer = null;
        String queue = null;
        CancellableTask task =
                (CancellableTask) params.get(FEATURE_TASK);

        if (params.containsKey(EXECUTION_OBSERVER)) {
            observer = (ExecutionObserver) params.get(EXECUTION_OBSERVER);
        }
        if (params.containsKey(QUEUE_NAME)) {
            queue = (String) params.get(QUEUE_NAME);
            Logger.error(" queue Name" + queue);
        }

        // Every path below enqueues with priority 0. With an observer and a queue name the entry
        // gets both; with only an observer it is unnamed; with only a name it has no observer;
        // with neither it is a bare entry.
        int taskId = newTaskId();
        if (observer != null && queue != null) {
            return enqueueNamed(task, 0, taskId, observer, queue);

        } else if (observer != null) {
            return enqueueWithObserver(task, 0, taskId, observer);
        } else if (queue == null) {
            return enqueue(task, 0, taskId);
        } else {
            return enqueueNamed(task, 0, taskId, null, queue);
        }
    }

    /**
     * Submits with no observer and no queue name, so the task can run on any free worker.
     */
    public int submitTask(CancellableTask task) {
        Map<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put(FEATURE_TASK, task);
        return submit(hashMap);
    }

    public void cancel(int taskId) {
        cancelTask(taskId);
    }

    public void cancelTask(int taskId) {

        // Only busy workers (state 20) are checked. An id that is still pending, already finished
        // or unknown matches nothing, and its status is left unchanged.
        synchronized (workers) {
            for (int i = 0; i < workers.length; i++) {
                Worker worker = workers[i];

                if ((worker != null) && (worker.state == 20)) {
                    // A worker that just finished is still busy but holds no job.
                    Object job = worker.getJob();
                    // Jobs are TaskEntry objects, the only kind dispatch assigns.
                    if (job != null && ((TaskEntry) job).getId() == taskId) {
                        try {
                            worker.cancelJob();
                        } catch (Exception e) {
                            // The exception is logged and the scan goes on to the remaining
                            // workers.
                            Logger.logException(e);
                        }
                    }
                }
            }

            return;
        }
    }

}
