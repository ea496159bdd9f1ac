package state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Session state kept in memory only, dropped when the session ends. */
public final class StateStore {

    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    private StateStore() {
    }

    public static void reset() {
        values.clear();
    }
}
