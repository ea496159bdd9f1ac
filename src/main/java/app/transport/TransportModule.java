package app.transport;

import android.content.Context;

import config.StoreConfig;
import persistence.Persistence;
import persistence.PersistenceStore;
import storage.EventStore;

/** Provides the Persistence that records each event's attempt in the store. */
public final class TransportModule {

    private TransportModule() {
    }

    public static Persistence createTransport(Context context, EventStore eventStore, PersistenceStore store, StoreConfig config) {
        return (event, attempt) -> store.attempts().put(event, attempt);
    }
}
