package app.fields;

import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;
import types.UInt32;

public class UInt32Value extends GenericDataType<UInt32> {
	
	// Variables
	private UInt32 value;

	public UInt32Value() {
		// Default value for this class is UInt32(0L).
		value = new UInt32(0L);
	}
	
	public static long readUint32(byte[] d, int p) {
		long s = 0;
		
		// We know that a uint32 is 4 bytes long
		
		// Loop through our array and assign it to our long
		// This uses a Bitwise Shift Left.
		for (int i = 0; i < 4; i++) {
			long t = d[i + p] & 255L;
			
			s += (t << (8 * (3 - i)));
		}
		
		return s;
	}

	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[4];
		
		// Start one byte above the 32 bits; the mask is shifted down before each use
		long bitMask = 0x000000FF00000000L;
		// Goes through all bitmasked blocks from the uint32 to generate the 32 bits
		for (int byteIndex = 0, shiftAmount = 24; byteIndex < bytes.length; byteIndex+=1, shiftAmount-=8)
		{
			bitMask >>= 8; // On the first itteration this will by equal to constant 0x00000000FF000000 And for the final itteration this will be equal to 0x00000000000000FF
			bytes[byteIndex] = (byte) ((value.longValue() & bitMask) >> shiftAmount);
		}
		
		return bytes;
	}

	@Override
	public int getLength() {
		return 4;
	}

	@Override
	public DataType getType() {
		return DataType.UINT_32;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value.
		Objects.requireNonNull(d, "Data is Null");
		
		// Read 32 bit unsigned integer from the byte array.
		value = new UInt32(readUint32(d, p));
	}
	
	//
	// Getters and Setters
	//

	@Override
	public UInt32 getValue() {
		return value;
	}

}
