package config;

/** How the event store is set up. */
public interface StoreConfig {
}
