package session;

import app.signal.SignalMessage;

/**
 * The session layer's states. The order matches ToolConnection.ToolState, and ordinals are stored
 * in preferences, so it must not change.
 */
public enum SessionLayerEvents {
    IDLE,
    SETUP,
    OPEN,
    SUSPEND,
    CLEANUP;

    public static SessionLayerEvents fromValue(int value) {
        return values()[value];
    }

    /** Told when the session layer reaches OPEN. */
    public interface SessionOpenListener {
        void sessionCreated();
    }

    /** Told when the session layer falls back to IDLE. */
    public interface SessionCloseListener {
        void sessionReleased();
    }

    /** Given each signal message addressed beyond the session layer; true when it was handled. */
    public interface SessionMessageListener {
        boolean signalMessageReceived(SignalMessage message);
    }
}
