/*
 * A Runnable that can also be cancelled; TaskQueue runs and cancels these.
 */
package app.tasks;

public interface CancellableTask extends Runnable {
    public void run();

    public void cancel();
}
