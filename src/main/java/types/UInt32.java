package types;

import java.io.Serializable;

/** An unsigned 32-bit field value, held in a long. */
public class UInt32 implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    public UInt32(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
