package app.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import backends.TransportRegistry;

import persistence.Persistence;

import storage.EventStore;

import sequencing.EventSequencer;

import java.util.concurrent.Executor;

/**
 * Each get() pulls every provider again, so it builds a new scheduler on every call.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler> {

    private final Provider<Executor> executorProvider;
    private final Provider<TransportRegistry> transportProvider;
    private final Provider<Persistence> persistenceProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<EventSequencer> sequencerProvider;

    public EventSchedulerFactory(Provider<Executor> executorProvider, Provider<TransportRegistry> transportProvider, Provider<Persistence> persistenceProvider, Provider<EventStore> eventStore, Provider<EventSequencer> sequencer) {
        this.executorProvider = executorProvider;
        this.transportProvider = transportProvider;
        this.persistenceProvider = persistenceProvider;
        this.eventStoreProvider = eventStore;
        this.sequencerProvider = sequencer;
    }

    @Override
    public EventScheduler get() {
        // Providers are resolved in constructor order: executor, transports, persistence, event
        // store, sequencer.
        return newInstance(this.executorProvider.get(), this.transportProvider.get(), this.persistenceProvider.get(), this.eventStoreProvider.get(), this.sequencerProvider.get());
    }

    public static EventSchedulerFactory create(Provider<Executor> executorProvider, Provider<TransportRegistry> transportProvider, Provider<Persistence> persistenceProvider, Provider<EventStore> eventStore, Provider<EventSequencer> sequencer) {
        return new EventSchedulerFactory(executorProvider, transportProvider, persistenceProvider, eventStore, sequencer);
    }

    /**
     * Builds a scheduler from ready instances without going through any provider. The argument
     * order must match the EventScheduler constructor.
     */
    public static EventScheduler newInstance(Executor executor, TransportRegistry registry, Persistence persistence, EventStore eventStore, EventSequencer sequencer) {
        return new EventScheduler(executor, registry, persistence, eventStore, sequencer);
    }
}
