package app.asl;

import session.SessionLayerEvents;

/**
 * Possible states for an Application Session Layer (ASL) Instance
 *
 */
public enum SessionState {
    Open, Closed;
    public interface StateListener {
        /**
         * Listeners receive the session layer's own state object, not this enum.
         */
        void onSessionOpened(final SessionLayerEvents state);
        void onSessionClosed(final SessionLayerEvents state);
    }
}
