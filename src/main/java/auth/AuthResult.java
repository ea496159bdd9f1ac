/*
 * Pairs a result type with the scheme, encoding and payload of a challenge, and only the type
 * comes from the constructor. The two string holders are made with the object and returned as they
 * are, so a caller fills them in place. The payload has no setter, and nothing in the class
 * changes it from the empty array it starts as.
 */
package auth;

import app.fields.UnicodeStringValue;

/** The outcome of a consent or authentication, with the challenge to send when more is needed. */
public class AuthResult {

    public enum AuthResultType {
        Success(0),
        AuthNeeded(1),
        Forbidden(2);

        private final int code;

        AuthResultType(int code) {
            this.code = code;
        }

        /**
         * The code is set for each constant, not taken from its declaration order.
         */
        public int getCode() {
            return code;
        }
    }

    private final AuthResultType resultType;
    private final UnicodeStringValue authenticate = new UnicodeStringValue();
    private final UnicodeStringValue payloadEncoding = new UnicodeStringValue();
    private byte[] payload = new byte[0];

    public AuthResult(AuthResultType resultType) {
        this.resultType = resultType;
    }

    public AuthResultType getResultType() {
        return resultType;
    }

    public UnicodeStringValue getAuthenticate() {
        return authenticate;
    }

    public UnicodeStringValue getPayloadEncoding() {
        return payloadEncoding;
    }

    public byte[] getPayload() {
        return payload;
    }
}
