package app.fields;

import java.text.ParseException;

import app.messages.GenericDataType;
import app.messages.DataType;
import logging.Logger;

public class RawBytesValue extends GenericDataType<byte[]> {
	
	// Variables
	
	// Used to store the number of bytes in a RawBytesValue.
	private Int32Value lengthField;
	// Used to store any data that's not length encoded.
	private byte[] extra;
	
	public RawBytesValue()
	{
		// Initialize the lengthField.
		lengthField = new Int32Value();
		// Set the lengthField's value to its length.
		lengthField.setValue(lengthField.getLength());
	}
	
	@Override
	public byte[] getBytes() {
		// Initialize the raw byte array.
		byte[] data = new byte[lengthField.getValue()];
		
		// Copy lengthField bytes to raw byte array.
		System.arraycopy(lengthField.getBytes(), 0, data, 0, lengthField.getLength());
		
		// Check if extra has data
		if (extra != null) {
			// Copy extra bytes to raw byte array.
			System.arraycopy(extra, 0, data, lengthField.getLength(), extra.length);
		}
		
		// Return raw byte array.
		return data;
	}

	@Override
	public int getLength() {
		// Return the length field's value (total length of raw bytes value)
		return lengthField.getValue();
	}

	@Override
	public DataType getType() {
		// Return raw byte array identifier type.
		return DataType.ARRAY_RAWBYTE;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) throws ParseException {
		try {
			// Check if d doesn't have a value.
			if (d == null)
				throw new Exception("Data is Null");
			
			// Check if d's length is insufficient.
			// (verify it at least has the length field of 4 bytes long)
			if (d.length < p + lengthField.getLength())
				throw new Exception("Insufficient Data Length");
			
			// Parse the beginning of d to get the length field's value.
			lengthField.parse(d, p, lengthField.getLength());
			
			// Initialize the current position with the current position plus the byte length of the length header.
			p += lengthField.getLength();
			// Initialize remaining data length by, subtracting length header from total length.
			int e = lengthField.getValue() - lengthField.getLength();
			
			// Check if any data remains
			if (e > 0) {
				// Initialize extra with length 'remaining data length'
				extra = new byte[e];
				// Copy data from current position to remaining data length.
				System.arraycopy(d, p, extra, 0, e);
			} else {
				// Set extra to null. (no data remaining)
				extra = null;
			}
		} catch (Exception e) {
			// Logs exceptions and fails the parse, so no stale bytes pass for the new length.
			Logger.log(e);
			throw new ParseException(String.valueOf(e.getMessage()), p);
		}
	}

	@Override
	public byte[] getValue() {
		return extra;
	}
	
	
	public void setExtra(byte[] value)
	{
		// Set extra to value.
		extra = value;
		// Set the length field to the length of the value plus the length of itself 
		lengthField.setValue(lengthField.getLength() + (value == null ? 0 : value.length));
	}

}
