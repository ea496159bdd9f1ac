/*
 * Dagger factory that builds the persistence store from the configuration provider's value. It
 * does no caching, so each get asks StoreModule again, and StoreModule makes a new in-memory store
 * every time.
 */
package app.transport;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import config.StoreConfig;

import persistence.PersistenceStore;

import javax.inject.Provider;

public final class StoreFactory implements Factory<PersistenceStore> {

    private final Provider<StoreConfig> configProvider;

    public StoreFactory(Provider<StoreConfig> configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public PersistenceStore get() {
        // The config is fetched from the provider anew on every get.
        return provideStore(configProvider.get());
    }

    public static StoreFactory create(Provider<StoreConfig> configProvider) {
        return new StoreFactory(configProvider);
    }

    /**
     * A null store from StoreModule fails here, when the store is provided, not later when it is
     * used.
     */
    public static PersistenceStore provideStore(StoreConfig config) {
        return Preconditions.checkNotNull(StoreModule.createStore(config), "Cannot return null from a non-@Nullable @Provides method");
    }
}
