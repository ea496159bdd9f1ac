package app.identity;

/** Thrown when an enrollment's identifiers can't be used. */
public class IdentifierException extends Exception {
    public IdentifierException(String s) {
        super(s);
    }
}
