/*
 * Runs a reusable thread that waits for a job from its TaskQueue, runs it, then reports back.
 * assign moves it from idle to busy, stores the entry and wakes the thread. run unwraps the
 * TaskEntry, executes the task with its observer, clears the job, returns to idle and calls
 * onWorkerDone, which may assign the next job right away. cancelJob interrupts the thread and
 * calls the task's cancel. The loop runs while state is not 30.
 */
package app.tasks;

import logging.Logger;

class Worker extends Thread {


    private Object job;
    private TaskQueue manager;
    /**
     * Id of the latest job, kept after the job is cleared so onWorkerDone can mark it complete.
     */
    public int jobId;
    // 10 = idle, 20 = busy, 30 = stopped
    volatile int state;
    /**
     * Set by assign under the monitor, so a job assigned before run reaches its wait skips the
     * wait instead of being lost.
     */
    private volatile boolean signalled;

    public Worker() {
        signalled = false;
        state = 10;
    }

    /**
     * onStart comes before the task, onSuccess after a normal return, and onError for a
     * RuntimeException. Errors are not caught and leave run.
     */
    private void execute(Object callble, ExecutionObserver listener) {

        if (listener != null)
            listener.onStart();

        try {
            // CancellableTask extends Runnable, so this first branch runs those tasks. A
            // non-Runnable job is skipped, yet the observer still gets onSuccess.
            if (callble instanceof Runnable) {
                ((Runnable) callble).run();
            } else if (callble instanceof CancellableTask) {
                ((CancellableTask) callble).run();
            }
            if (listener != null)
                listener.onSuccess();
        } catch (RuntimeException runtimeException) {
            if (listener != null)
                listener.onError(runtimeException);
        }
    }

    public Object getJob() {
        synchronized (this) {
            return job;
        }
    }

    public boolean isIdle() {
        // A thread that has not started, or has ended, does not count as idle.
        return isAlive() && state == 10;
    }

    protected synchronized boolean assign(Object job, int id) {
        if (this.state != 10) {
            return false;
        }

        this.state = 20;
        this.job = job;

        jobId = id;
        // notify must run while holding this monitor, which the synchronized method provides; it
        // wakes the wait in run.
        notify();
        signalled = true;
        return true;
    }

    public void setManager(TaskQueue manager) {
        this.manager = manager;

    }

    protected synchronized void cancelJob() {
        try {
            interrupt();
            signalled = true;
            // job is the TaskEntry; the task inside it is cast to CancellableTask to call cancel.
            if (job != null) {
                ((CancellableTask) ((TaskEntry) job).getTask()).cancel();
            }
        } catch (Exception exception) {
            throw exception;
        }
    }

    @Override
    public void run() {
        while (state != 30) {
            synchronized (this) {
                if (job == null) {
                    try {
                        while (signalled == false) {
                            wait();
                            // Any wakeup ends the loop, since the flag is set true after wait
                            // returns.
                            signalled = true;
                        }
                    } catch (InterruptedException ie) {
                        // A cancel that lands while waiting (its task already done) is dropped,
                        // and the worker goes back to waiting, or to a job assigned meanwhile.
                        Logger
                                .error("Labor interuppted while waiting");
                        continue;
                    }
                }
            }
            // job is read here outside the monitor; assign writes it only while the worker is
            // idle.
            if (job != null) {
                Object delagateTask = job;
                ExecutionObserver listener = null;
                if (delagateTask instanceof TaskEntry) {
                    TaskEntry entry = (TaskEntry) delagateTask;
                    listener = entry.getListener();
                    delagateTask = entry.getTask();
                }
                execute(delagateTask, listener);
            }
            synchronized (this) {
                job = null;
                signalled = false;
            }

            // The worker goes idle before the callback, so the dispatch inside onWorkerDone can
            // assign it again.
            state = 10;
            manager.onWorkerDone(this);
        }
    }
}
