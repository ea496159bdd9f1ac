/*
 * Abstract source of a byte array whose content each subclass supplies.
 */
package app.messages;

public abstract class ByteProvider {
    public abstract byte[] getBytes();
}
