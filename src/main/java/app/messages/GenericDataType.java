/*
 * DataElement carrying a typed value; toString prints it, or "null".
 */
package app.messages;

public abstract class GenericDataType<T> extends DataElement {
    public abstract T getValue();

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
