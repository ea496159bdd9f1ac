package persistence;

import runtime.InputTypePair;

/** Keeps scheduled events until they are sent. */
public interface Persistence {
    void persist(InputTypePair event, int attempt);
}
