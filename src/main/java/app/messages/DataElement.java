/*
 * Base for wire fields that serialize to byte arrays and parse back from them. Static helpers
 * write several fields back to back, and read them in the same order using each field's own
 * length.
 */
package app.messages;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Objects;

import lombok.SneakyThrows;

public abstract class DataElement implements Serializable {
    public abstract byte[] getBytes();

    public abstract int getLength();

    public abstract DataType getType();

    @SneakyThrows
    public void parse(byte[] data, int offset, int length) {
        Objects.requireNonNull(data, "Data cannot be Null");
        // An offset equal to data.length is accepted, so parsing may start at the very end; only a
        // larger offset throws. SneakyThrows lets that checked ParseException escape without being
        // declared.
        if (offset <= data.length) {
            parseData(data, offset, length);
            return;
        }
        throw new ParseException("Invalid Start Length Parameter", 0);
    }

    protected abstract void parseData(byte[] data, int offset, int length) throws ParseException;

    /** The fields' wire forms, back to back. */
    public static byte[] concat(DataElement... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DataElement field : fields) {
            out.write(field.getBytes(), 0, field.getLength());
        }
        return out.toByteArray();
    }

    /** Parses the fields back to back from the start of data; returns the offset after the last. */
    public static int parseAll(byte[] data, DataElement... fields) {
        int offset = 0;
        for (DataElement field : fields) {
            field.parse(data, offset, field.getLength());
            // For fields of lengths 2 and 4, they read at offsets 0 and 2, and 6 is returned.
            offset += field.getLength();
        }
        return offset;
    }
}
