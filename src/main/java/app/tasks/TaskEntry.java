/*
 * Holds one queued task with its id, an optional observer and an optional queue name. The queue
 * fills these through setters after construction, and a worker reads them back when it runs the
 * task.
 */
package app.tasks;

class TaskEntry {

    private int id;
    private ExecutionObserver listener;
    /**
     * Typed as Object; the worker runs it only if it is a Runnable.
     */
    private Object task;
    /**
     * Null for unnamed tasks, which are never held back by other running tasks.
     */
    private String queueName;

    // the priority is accepted but not stored
    public TaskEntry(int priority, int id) {
        this.id = id;
    }

    public ExecutionObserver getListener() {
        return listener;
    }

    public Object getTask() {
        return task;
    }

    public int getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setListener(ExecutionObserver listener) {
        this.listener = listener;
    }

    public void setTask(Object task) {
        this.task = task;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

}
