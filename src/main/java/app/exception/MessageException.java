/*
 * Checked exception that carries only a text message to Exception.
 */
package app.exception;

public class MessageException extends Exception {

    public MessageException(String s) {
        super(s);
    }
}
