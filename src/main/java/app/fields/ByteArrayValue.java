package app.fields;

import java.util.Objects;
import app.messages.DataElement;
import app.messages.DataType;

public class ByteArrayValue extends DataElement {

	// Variables
	public byte[] data; // Used to store the binary data

	public ByteArrayValue() {
		// Initialize the data byte array
		data = new byte[1024];
	}

	@Override
	public byte[] getBytes() {
		// Return the byte array data
		return data;
	}

	@Override
	public int getLength() {
		// Return the length of the byte array
		return data.length;
	}

	@Override
	public DataType getType() {
		// Return the data type as an array of bytes
		return DataType.ARRAY_BYTE;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate the input data
		Objects.requireNonNull(d, "Data is Null");
		// Initialize the data byte array
		data = new byte[l];
		// Copy data into the data byte array
		System.arraycopy(d, p, data, 0, l);
	}

	// Getters and Setters

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] value) {
		// Initialize the data byte array
		data = new byte[value.length];
		// Copy data from value into the data byte array
		System.arraycopy(value, 0, data, 0, value.length);
	}

}
