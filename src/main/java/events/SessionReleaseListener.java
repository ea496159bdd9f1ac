package events;

/** Told when the session layer loses its link while OPEN. */
public interface SessionReleaseListener {
    void sessionSuspended();
}
