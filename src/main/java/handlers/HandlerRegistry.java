package handlers;

import android.os.Handler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Handlers with work pending for the session; clearing drops that work. */
public final class HandlerRegistry {

    private static final Set<Handler> handlers = ConcurrentHashMap.newKeySet();

    private HandlerRegistry() {
    }

    public static void clear() {
        for (Handler handler : handlers) {
            handler.removeCallbacksAndMessages(null);
        }
        handlers.clear();
    }
}
