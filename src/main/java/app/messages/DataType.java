/*
 * Maps one-byte wire type ids to DataElement subclasses, and creates or parses instances of them
 * by reflection through the no-argument constructor. An unknown id resolves to NONE, which has no
 * class. Creating a value or parameter from NONE logs an error and returns null, and parsing with
 * it throws ParseException.
 */
package app.messages;

import app.fields.AsciiStringValue;
import app.fields.Base64StringValue;
import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.DateTimeValue;
import app.fields.DoubleValue;
import app.fields.Int16Value;
import app.fields.Int32Value;
import app.fields.Int64Value;
import app.fields.RawBytesValue;
import app.fields.StructValue;
import app.fields.UInt16Value;
import app.fields.UInt32Value;
import app.fields.UnicodeStringValue;
import logging.Logger;
import app.signal.SignalParam;

import java.text.ParseException;

public enum DataType {
    NONE((byte) 0, null),
    UINT_8((byte) 1, ByteValue.class),
    INT_16((byte) 2, Int16Value.class),
    UINT_16((byte) 3, UInt16Value.class),
    INT_32((byte) 4, Int32Value.class),
    UINT_32((byte) 5, UInt32Value.class),
    INT_64((byte) 6, Int64Value.class),
    DOUBLE((byte) 7, DoubleValue.class),
    STRING_ASCII((byte) 8, AsciiStringValue.class),
    STRING_UNICODE((byte) 11, UnicodeStringValue.class),
    STRING_BASE64((byte) 9, Base64StringValue.class),
    ARRAY_BYTE((byte) 10, ByteArrayValue.class),
    ARRAY_RAWBYTE((byte) 13, RawBytesValue.class),
    STRUCT((byte) 12, StructValue.class),
    DATE_TIME((byte) 14, DateTimeValue.class);
    
    private byte typeId;
    private Class<? extends DataElement> typeClass;

    private DataType(byte typeId, Class<? extends DataElement> typeClass) {
        this.typeId = typeId;
        this.typeClass = typeClass;
    }

    /**
     * Matches on the stored id, not the ordinal, because declaration order differs from id order:
     * STRING_UNICODE (id 11) comes before STRING_BASE64 (id 9). An unmatched id returns NONE.
     */
    public static DataType fromId(byte id) {
        for (DataType dataType : values()) {
            if (dataType.getId() == id) {
                return dataType;
            }
        }
        return NONE;
    }

    public DataElement createValue() {
        try {
            // Any failure, including the NullPointerException from NONE's null class, is logged
            // and becomes a null return, so callers must check for null.
            return this.typeClass.newInstance();
        } catch (Exception e) {
            Logger.error("Can't create the data type class. type:", name(), "Class: ", this.typeClass);
            return null;
        }
    }

    public <T extends GenericDataType> SignalParam<T> createParameter(String name) {
        try {
            return new SignalParam<T>(name, (T) this.typeClass.newInstance());
        } catch (Exception e) {
            Logger.error("Can't create parameter for the type:", name(), "Class: ", this.typeClass);
            return null;
        }
    }

    public byte getId() {
        return this.typeId;
    }

    public DataElement parse(byte[] data, int offset, Int32Value length) throws ParseException {
        try {
            DataElement dataElement = this.typeClass.newInstance();
            // Errors from the element's own parse, such as an offset past the end, pass through
            // uncaught. A null length object also lands in the NullPointerException branch.
            dataElement.parse(data, offset, length.getValue());
            return dataElement;
        } catch (IllegalAccessException | InstantiationException | NullPointerException e) {
            // NONE, the type of an unknown id, has no class: its data doesn't parse.
            throw new ParseException(String.valueOf(e.getMessage()), 0);
        }
    }
}
