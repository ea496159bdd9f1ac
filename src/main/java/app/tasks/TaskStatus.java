package app.tasks;

/**
 * Task id states in TaskQueue: PENDING on submit, RUNNING when handed to a worker, COMPLETED when
 * the worker finishes.
 */
public enum TaskStatus {
    NO_STATUS, INVALID_TASK, RUNNING, COMPLETED, PENDING
}
