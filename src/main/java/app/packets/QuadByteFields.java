package app.packets;

import app.fields.ByteValue;

/**
 * Four byte values; buildPaint passes them to setARGB in order as alpha, red, green, blue.
 */
public final class QuadByteFields {
	
	public ByteValue first = new ByteValue();
	public ByteValue second = new ByteValue();
	public ByteValue third = new ByteValue();
	public ByteValue fourth = new ByteValue();
	
}
