package auth;

/** A peer's AUTH: the scheme it authenticates with, the payload's encoding and the payload. */
public class AuthRequest {

    private final String authenticate;
    private final String payloadEncoding;
    private final byte[] payload;

    public AuthRequest(String authenticate, String payloadEncoding, byte[] payload) {
        this.authenticate = authenticate;
        this.payloadEncoding = payloadEncoding;
        this.payload = payload;
    }

    public String getAuthenticate() {
        return authenticate;
    }
}
