/*
 * Runs a Runnable after sleeping for a fixed delay on whichever thread calls run, by delegating to
 * an inner task. If the thread is interrupted during the sleep, the exception is logged and the
 * runnable is skipped. The inner cancel does nothing, so stopping a delayed task relies on
 * interrupting its thread.
 */
package app.tasks;

import logging.Logger;

public class DelayedTask implements CancellableTask {
    private CancellableTask delegate;

    public DelayedTask(final long delayMillis, final Runnable runnable) {
        this.delegate = new CancellableTask() {

            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);

                    // Reached only if the sleep finished without an interrupt.
                    runnable.run();
                } catch (InterruptedException e) {
                    Logger.logException(e);
                    cancel();
                }
            }
            @Override
            public void cancel() {
            }
        };
    }

    @Override
    public void run() {
        this.delegate.run();
    }

    @Override
    public void cancel() {
        this.delegate.cancel();
    }
}
