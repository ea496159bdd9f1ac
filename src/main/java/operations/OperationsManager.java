/*
 * A lazily created process-wide singleton sends an operation name to the listener set by
 * initialize: "kill" and "reset" call the matching method, and any other name is only logged.
 * initialize must run first, because manageOperation calls the listener without a null check.
 */
package operations;

import android.content.Context;
import android.os.Bundle;

import logging.Logger;

/** Runs the operations the listener service is sent: "kill" ends the app, "reset" resets it. */
public final class OperationsManager {

    private static OperationsManager instance;

    private OperationListener listener;

    public static synchronized OperationsManager getInstance() {
        if (instance == null) {
            instance = new OperationsManager();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh manager with no listener, so initialize has to be called
     * again.
     */
    public static synchronized void release() {
        instance = null;
    }

    public void initialize(OperationListener listener, Context context) {
        this.listener = listener;
    }

    public void manageOperation(String operation, Bundle in) {
        if ("kill".equals(operation)) {
            listener.onKillRequest();
        } else if ("reset".equals(operation)) {
            listener.onReset();
        } else {
            Logger.warn("Unknown operation ", operation);
        }
    }
}
