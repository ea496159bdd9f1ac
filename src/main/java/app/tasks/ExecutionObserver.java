/*
 * Callbacks the worker invokes around one task: at start, after success, or on a RuntimeException.
 */
package app.tasks;

public interface ExecutionObserver {
    public void onStart();
    public void onSuccess();
    public void onError(Exception exception);
}
