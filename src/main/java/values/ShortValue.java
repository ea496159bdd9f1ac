package values;

import java.io.Serializable;

/**
 * A 16-bit field value (module ids, addresses, u16 fields). Holds the int it was given, so that
 * negative module ids and unsigned readings up to 65535 both pass unchanged.
 */
public class ShortValue extends Number implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int value;

    public ShortValue(int value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public short shortValue() {
        return (short) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
