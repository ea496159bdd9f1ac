/*
 * Converts a signed 64-bit long to and from 8 big-endian bytes. getBytes masks each byte of the
 * value in turn and shifts it down. parseData widens each byte to long and shifts it back into
 * place; the bytes never overlap, so adding them gives the same result as OR-ing them.
 */
package app.fields;

import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;

public class Int64Value extends GenericDataType<Long> {
	
	// Variables
	//
	
	private Long value;
	
	public Int64Value() {
		value = 0l;
	}

	@Override
	public byte[] getBytes() {
		final long mask = 255;
		byte[] tmp = new byte[8];
		
		// Only the low 8 bits survive the byte cast, so the arithmetic shift of a negative value
		// does no harm; for example, -1 becomes eight 0xFF bytes.
		tmp[0] = (byte) ((value & (mask << 56)) >> 56);
		tmp[1] = (byte) ((value & (mask << 48)) >> 48);
		tmp[2] = (byte) ((value & (mask << 40)) >> 40);
		tmp[3] = (byte) ((value & (mask << 32)) >> 32);
		tmp[4] = (byte) ((value & (mask << 24)) >> 24);
		tmp[5] = (byte) ((value & (mask << 16)) >> 16);
		tmp[6] = (byte) ((value & (mask << 8)) >> 8);
		tmp[7] = (byte) (value & mask);
		
		return tmp;
	}

	@Override
	public int getLength() {
		return 8;
	}

	@Override
	public DataType getType() {
		return DataType.INT_64;
	}

	
	/**
	 * Each byte is masked with 0xFF before widening; otherwise a negative byte would sign-extend
	 * into the higher bytes. For example, 0x01 0x02 in the last two bytes gives 258.
	 */
	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value.
		Objects.requireNonNull(d, "Data is Null");
		
		// Read 64 bit signed integer from the byte array.
		value = (
				((long) (d[p + 0] & 0xFF) << 56) +
				((long) (d[p + 1] & 0xFF) << 48) +
				((long) (d[p + 2] & 0xFF) << 40) +
				((long) (d[p + 3] & 0xFF) << 32) + 
				((long) (d[p + 4] & 0xFF) << 24) +
				((long) (d[p + 5] & 0xFF) << 16) + 
				((long) (d[p + 6] & 0xFF) << 8) + 
				((long) (  0xFF) & d[p + 7]) );
		
	}
	
	//
	// Getters and Setters
	//

	@Override
	public Long getValue() {
		return value;
	}
	
	public void setValue(Long v) {
		value = v;
	}

}
