/*
 * Checked network failure that carries either a text message or an ErrorType category, which
 * defaults to DEFAULT.
 */
package app.exception;

public class NetworkException extends Exception {
	private ErrorType errorType = ErrorType.DEFAULT;

	public NetworkException(ErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * This constructor leaves errorType at DEFAULT, so callers see DEFAULT for message-only
	 * failures.
	 */
	public NetworkException(String s) {
		super(s);
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public enum ErrorType {
		UNKNOWN_HOST,
		INVALID_API,
		UNVERIFIED_SSL_HOST,
		SSL_HANDSHAKE_ERROR,
		SOCKET_TIMED_OUT,
		INCORRECT_CERTIFICATES,
		DEFAULT,
	}
}
