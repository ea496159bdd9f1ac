package storage;

import runtime.InputQueue;
import runtime.InputTypePair;

/** Stores an event with the inputs prepared for it. */
public interface EventStore {
    void save(InputTypePair event, InputQueue inputs);
}
