package app.transport;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import config.StoreConfig;

import persistence.Persistence;
import persistence.PersistenceStore;

import storage.EventStore;

import javax.inject.Provider;

/**
 * Each get() resolves all four providers and asks TransportModule for a new Persistence.
 */
public final class TransportFactory implements Factory<Persistence> {

    private final Provider<Context> contextProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<PersistenceStore> storeProvider;
    private final Provider<StoreConfig> configProvider;

    public TransportFactory(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<PersistenceStore> storeProvider, Provider<StoreConfig> configProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.storeProvider = storeProvider;
        this.configProvider = configProvider;
    }

    @Override
    public Persistence get() {
        return provideTransport(contextProvider.get(), eventStoreProvider.get(), storeProvider.get(), configProvider.get());
    }

    public static TransportFactory create(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<PersistenceStore> storeProvider, Provider<StoreConfig> configProvider) {
        return new TransportFactory(contextProvider, eventStoreProvider, storeProvider, configProvider);
    }

    /**
     * A null result from TransportModule throws here, so callers never receive a null Persistence.
     * The arguments are passed on in the same order they are received.
     */
    public static Persistence provideTransport(Context context, EventStore eventStore, PersistenceStore store, StoreConfig config) {
        return Preconditions.checkNotNull(TransportModule.createTransport(context, eventStore, store, config), "Cannot return null from a non-@Nullable @Provides method");
    }
}
