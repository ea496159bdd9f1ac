package tool.service;

import app.signal.SignalMessage;
import session.SessionLayerEvents;

/**
 * Sometimes we might need to have the class that uses the Session have
 * its own callbacks. This provides it.
 */

public interface SessionCallbacks {
    /**
     * ToolSession calls these, and getState decides which incoming signals it acts on.
     */
    void beginSession( SignalMessage msg );
    void activate();
    void disconnect();
    void onLinkStateLost();
    void onBearerMessage( byte[] data );
    SessionLayerEvents getState();
}
