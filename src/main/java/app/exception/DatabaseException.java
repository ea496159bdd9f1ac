package app.exception;

/**
 * Checked exception carrying only a text message, so callers must catch or declare it.
 */
public class DatabaseException extends Exception {
    public DatabaseException(String s) {
        super(s);
    }
}
