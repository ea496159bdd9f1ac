package app.transport;

import callbacks.ResultCallback;
import runtime.InputQueue;
import runtime.InputTypePair;

/** Schedules an event; the callback gets null when it is stored, else the error. */
public interface Scheduler {
    void schedule(InputTypePair event, InputQueue inputs, ResultCallback callback);
}
