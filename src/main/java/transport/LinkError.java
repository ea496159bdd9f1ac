package transport;

/** Why a link could not come up. */
public enum LinkError {
    ConnectionFailed,
    SecurityException
}
