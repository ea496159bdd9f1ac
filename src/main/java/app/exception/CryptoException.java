package app.exception;

/**
 * Checked exception carrying only a text message, so callers must catch or declare it.
 */
public class CryptoException extends Exception {
    public CryptoException(String s) {
        super(s);
    }
}
