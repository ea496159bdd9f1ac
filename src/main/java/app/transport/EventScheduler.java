package app.transport;

import backends.TransportBackend;
import backends.TransportRegistry;

import callbacks.ResultCallback;

import persistence.Persistence;

import runtime.InputQueue;
import runtime.InputTypePair;
import runtime.SchedulerEvents;

import sequencing.EventSequencer;

import storage.EventStore;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Runs scheduling on the executor and reports through the callback exactly once per event, passing
 * null on success or the error.
 */
public class EventScheduler implements Scheduler {
    private static final Logger LOGGER = Logger.getLogger(SchedulerEvents.class.getName());

    private final Executor executor;
    private final TransportRegistry transports;
    private final Persistence persistence;
    private final EventStore eventStore;

    private final EventSequencer sequencer;

    public EventScheduler(Executor executor, TransportRegistry transports, Persistence persistence, EventStore events, EventSequencer sequencer) {
        this.executor = executor;
        this.transports = transports;
        this.persistence = persistence;
        this.eventStore = events;
        this.sequencer = sequencer;
    }

    @Override
    public void schedule(InputTypePair event, InputQueue inputs, ResultCallback callback) {
        // Returns at once. The backend lookup and preparation both run on the executor thread.
        this.executor.execute(() -> dispatch(event, callback, inputs));
    }

    /**
     * The event is saved before it is persisted. The null return only satisfies the sequencer's
     * work unit.
     */
    private Object storeEvent(InputTypePair event, InputQueue inputTypePair) {
        this.eventStore.save(event, inputTypePair);
        this.persistence.persist(event, 1);
        return null;
    }

    /**
     * Success is reported once the work is handed to the sequencer, not once it is stored. Storage
     * failures never reach this callback. An unknown backend is reported as
     * IllegalArgumentException and not thrown.
     */
    private void dispatch(InputTypePair event, ResultCallback callback, InputQueue inputs) {
        try {
            TransportBackend back = this.transports.get(event.getBackend());
            if (back == null) {
                String message = String.format("Transport backend '%s' is not registered", event.getBackend());
                LOGGER.warning(message);
                callback.onResult(new IllegalArgumentException(message));
                return;
            }
            InputQueue prepared = back.prepare(inputs);
            this.sequencer.submit(() -> {
                return storeEvent(event, prepared);
            });
            callback.onResult(null);
        } catch (Exception e) {
            LOGGER.warning("Error scheduling event " + e.getMessage());
            callback.onResult(e);
        }
    }
}
