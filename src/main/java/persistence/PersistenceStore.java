package persistence;

import java.util.Map;

/** The storage a Persistence writes to: event to the number of attempts recorded. */
public interface PersistenceStore {
    Map<Object, Integer> attempts();
}
