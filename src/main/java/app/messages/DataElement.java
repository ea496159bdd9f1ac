package app.messages;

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
        if (offset <= data.length) {
            parseData(data, offset, length);
            return;
        }
        throw new ParseException("Invalid Start Length Parameter", 0);
    }

    protected abstract void parseData(byte[] data, int offset, int length) throws ParseException;
}
