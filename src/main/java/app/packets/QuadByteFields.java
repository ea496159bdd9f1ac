package app.packets;

import app.fields.ByteValue;

/**
 * A colour's four channels, as buildPaint passes them to setARGB.
 */
public final class QuadByteFields {
	
	public ByteValue alpha = new ByteValue();
	public ByteValue red = new ByteValue();
	public ByteValue green = new ByteValue();
	public ByteValue blue = new ByteValue();
	
}
