package transport;

/** The channel a session handle's scheme names: plain TCP or TLS over TCP. */
public enum TransportChannel {
    TCP,
    TLS
}
