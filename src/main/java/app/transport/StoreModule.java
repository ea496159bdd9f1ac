/*
 * Builds a store backed by a fresh in-memory map on each call, so recorded attempts last only as
 * long as the process.
 */
package app.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.StoreConfig;
import persistence.PersistenceStore;

/** Provides the event storage: kept in memory. */
public final class StoreModule {

    private StoreModule() {
    }

    public static PersistenceStore createStore(StoreConfig config) {
        Map<Object, Integer> attempts = new ConcurrentHashMap<>();
        // The map is concurrent, so several threads may write to it, and it rejects null keys and
        // null values.
        return () -> attempts;
    }
}
