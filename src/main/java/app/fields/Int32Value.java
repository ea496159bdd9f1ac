package app.fields;

import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;

public class Int32Value extends GenericDataType<Integer> {
	
	// Variables
	//
	
	Integer value;
	
	public Int32Value()
	{
		// Default value for an int is 0.
		value = 0;
	}

	@Override
	public byte[] getBytes() {
		byte[] tmp = new byte[getLength()];
		
		final int mask = 255;
		
		// Big-endian byte order
		tmp[0] = (byte) ((value & (mask << 24)) >> 24);
		tmp[1] = (byte) ((value & (mask << 16)) >> 16);
		tmp[2] = (byte) ((value & (mask << 8)) >> 8);
		tmp[3] = (byte) (value & mask);
		
		return tmp;
	}

	@Override
	public int getLength() {
		return 4;
	}

	@Override
	public DataType getType() {
		return DataType.INT_32;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value.
		Objects.requireNonNull(d, "Data is Null");
		
		// Read 32 bit signed integer from the byte array.
		value = ((d[p + 0] << 24) & (255 << 24))
				+ ((d[p + 1] << 16) & (255 << 16))
				+ ((d[p + 2] << 8) & (255 << 8)) + (d[p + 3] & 255);
	}
	
	//
	// Getters and Setters
	//

	@Override
	public Integer getValue() {
		return value;
	}
	
	public void setValue(Integer v) {
		value = v;
	}

}
