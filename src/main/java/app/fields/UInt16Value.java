package app.fields;

import java.nio.ByteBuffer;
import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;
import values.ShortValue;

public class UInt16Value extends GenericDataType<ShortValue> {
	
	// Variables
	ShortValue value;
	
	public UInt16Value()
	{
		// Default value for a ShortValue is 0.
		value = new ShortValue(0);
	}
	
	public static int readUint16(byte[] d, int p) {
		int s = 0;
		
		//We know that a short is 2 bytes long
		
		for (int i = 0; i < 2; i++)
		{
			int t = d[i + p] & 255;
			
			s += (t << (8 * (1 - i)));
		}
		
		return s;
	}

	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[2];
		
		// Start one byte above the 16 bits; the mask is shifted down before each use
		int bitMask = 0x00FF0000;
		// Goes through all bitmasked blocks from the uint16 to generate the 16 bits
		for (int byteIndex = 0, shiftAmount = 8; byteIndex < bytes.length; byteIndex+=1, shiftAmount-=8)
		{
			bitMask >>= 8;
			bytes[byteIndex] = (byte) ((value.intValue() & bitMask) >> shiftAmount);
		}
		
		return bytes;
	}

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public DataType getType() {
		return DataType.UINT_16;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value.
		Objects.requireNonNull(d, "Data is Null");
		
		// Read 16 bit unsigned integer from the byte array.
		ByteBuffer wrapped = ByteBuffer.wrap(d, p, 2);
		int num = wrapped.getShort() & 0xffff;
		
		value = new ShortValue(num);
	}
	
	//
	// Getters and Setters
	//

	@Override
	public ShortValue getValue() {
		return value;
	}
	
	public void setIntValue(int i)
	{
		value = new ShortValue(i);
	}
	
	public void setValue(ShortValue i)
	{
		value = i;
	}

}
