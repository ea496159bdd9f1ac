package app.fields;

import java.nio.charset.Charset;
import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;

public class Base64StringValue extends GenericDataType<String> {
	
	// Variables
	private String value;
	
	public Base64StringValue()
	{
		// Default value is an empty string.
		value = "";
	}

	@Override
	public byte[] getBytes() {
		return value.getBytes(Charset.defaultCharset());
	}

	@Override
	public int getLength() {
		return value.length();
	}

	@Override
	public DataType getType() {
		return DataType.STRING_BASE64;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d (data) has a value.
		Objects.requireNonNull(d, "Data is Null");
		// Set this instances value to a string encoded with the default encoding 
		value = (new String(d, p, l, Charset.defaultCharset()));
	}

	@Override
	public String getValue() {
		return value;
	}

}
