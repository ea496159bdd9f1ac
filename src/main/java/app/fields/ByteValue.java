package app.fields;

import app.messages.GenericDataType;
import app.messages.DataType;

public class ByteValue extends GenericDataType<Byte> {
	
	// Variables
	private Byte value;
	
	public static final ByteValue TRUE = new ByteValue(true);
	public static final ByteValue FALSE = new ByteValue(false);
	
	public ByteValue()
	{
		value = 0;
	}
	
	public ByteValue(byte o)
	{
		value = 0;
		value = o;
	}
	
	public ByteValue(boolean b)
	{
		value = 0;
		
		value = (byte) (b ? 1 : 0);
	}

	@Override
	public byte[] getBytes() {
		return new byte[] { value, };
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public DataType getType() {
		return DataType.UINT_8;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d (data) has a value.
		if (d == null)
			throw new NullPointerException("Data is Null " + l);
		// Set this value to the byte value at index location p.
		value = d[p];
	}
	
	//
	// Getters and Setters
	//
	@Override
	public Byte getValue() {
		return value;
	}
	
	public void setValue(Byte b)
	{
		value = b;
	}

}
