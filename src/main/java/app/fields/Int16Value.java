package app.fields;

import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;

public class Int16Value extends GenericDataType<Short> {
	
	//
	// Variables
	//
	private Short value;
	
	public Int16Value()
	{
		// Default value for a short is 0.
		value = 0;
	}
	
	@Override
	public byte[] getBytes() {
		short mask = (short) 255;
		byte[] tmp = new byte[2];
		
		tmp[0] = (byte) ((value & (mask << 8)) >> 8);
		tmp[1] = (byte) (value & mask);
		
		return tmp;
	}

	@Override
	public int getLength() {
		// Return that of an short size (2)
		return 2;
	}

	@Override
	public DataType getType() {
		return DataType.INT_16;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value
		Objects.requireNonNull(d, "Data is Null");
		
		// Read 16 bit signed integer from the byte array.
		short val = 0;
		
		val += 0xFF00 & ((int) d[p + 0] << 8);
		val += 255 & d[p + 1];
		
		value = val;
	}
	
	//
	// Getters and Setters
	//

	@Override
	public Short getValue() {
		return value;
	}

}
