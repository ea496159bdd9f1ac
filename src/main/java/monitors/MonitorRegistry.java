/*
 * stopAll runs each stop action in a concurrent set and then empties the set, so those actions
 * don't run again on a later call.
 */
package monitors;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Monitors running for the session; stopAll ends them. */
public final class MonitorRegistry {

    private static final Set<Runnable> stoppers = ConcurrentHashMap.newKeySet();

    private MonitorRegistry() {
    }

    public static void stopAll() {
        for (Runnable stop : stoppers) {
            stop.run();
        }
        stoppers.clear();
    }
}
