package app.fields;

import java.nio.charset.Charset;
import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;

public class AsciiStringValue extends GenericDataType<String> {
	
	// Variables
	private String value;
	
	public AsciiStringValue()
	{
		// Set default value to an empty string.
		value = "";
	}

	@Override
	public byte[] getBytes() {
		// Return the byte value using the default charset.
		return value.getBytes(Charset.defaultCharset());
	}

	@Override
	public int getLength() {
		// The length of what getBytes writes.
		return value.getBytes(Charset.defaultCharset()).length;
	}

	@Override
	public DataType getType() {
		return DataType.STRING_ASCII;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d (data) has a value.
		Objects.requireNonNull(d, "Data is Null");
		// Gets the string from byte data (parameters d, p, l), using the default charset.
		value = new String(d, p, l, Charset.defaultCharset());
	}
	
	//
	// Getters and Setters
	//

	@Override
	public String getValue() {
		return value;
	}
	
	public void setValue(String s)
	{
		value = s;
	}

}
