/*
 * Holds one named, typed parameter and its wire form: a big-endian 16-bit total length, a
 * name-length byte, the name bytes, a type id byte, and then the value's bytes. parse checks the
 * bounds, creates an empty value for the type id found after the name, and readFrom fills in
 * length, name, type and value. toBytes writes the same layout back out.
 */
package app.signal;

import app.messages.DataElement;
import app.messages.DataType;

import java.io.Serializable;
import java.nio.charset.Charset;

import lombok.Setter;

public class SignalParam<T extends DataElement> implements Serializable {

	@Setter
	public String name = "";
	public DataType type;
	public T value;
	
	private short length = 0;
	
	
	public SignalParam(DataType type) {
		this.value = (T) type.createValue();
		this.type = type;
	}
	
	public SignalParam(String name, T value) {
		super();
		this.name = name;
		this.value = value;
		this.type = value.getType();
	}
	
	public static SignalParam parse(byte[] data, int offset, int length) {
		SignalParam ret;
		// At least the two length bytes and the name-length byte must lie before the limit.
		if (offset < 0 || length > data.length || offset + 3 > length)
			return null;
		int nameLen = data[offset + 2];
		// The type byte at offset+nameLen+3 must also lie before the limit.
		if (nameLen < 0 || offset + nameLen + 3 >= length)
			return null;
		DataType t = DataType.fromId(data[offset + nameLen + 3]);
		ret = new SignalParam(t);				
		try {
			ret.readFrom(data, offset);
		}catch(Exception e ) {
			ret = null;
		}		
		return ret;
	}
	
	public byte[] toBytes() {
		// The total counts 3 header bytes, the name, 1 type byte and the value; for example, name
		// "TO" with a 2-byte value gives 2+3+1+2 = 8.
		int len = this.name.length() +3 + 1 +  value.getLength();		
		byte[] ret = new byte[len];
		short totalLength = (short) ret.length;
		ret[0] = (byte) ((totalLength & 0xff00) >> 8);
		ret[1] = (byte) (totalLength & 0xff);
		ret[2] = (byte) name.length();		
		byte[] nameBytes = name.getBytes(Charset.defaultCharset());
		for(int i=0; i< name.length(); i++)
			ret[3+i] = nameBytes[i];		
		ret[3+name.length()] = this.value.getType().getId();
		byte[] valBytes = value.getBytes();
		for(int i=0; i< valBytes.length; i++)
			ret[3 + name.length() + 1 + i] = valBytes[i];
		return ret;
	}
	
	public short getLength() {
		return this.length;
	}
	
	public T getValue() {
		return value;
	}
	
	protected void readFrom(byte[] data, int offset) {
		
		// Joins the high byte with the unsigned low byte; the bytes 0x00 0x08 give a length of 8.
		short length = (short) (data[offset] << 8);
		this.length = (short) (length | (short) (data[offset+1] & 0xff));
		byte nameLen = data[offset + 2];
		// The length must cover the name plus the 4 fixed bytes and must fit inside data.
		if (nameLen < 0 || this.length < nameLen + 4 || offset + this.length > data.length)
			throw new IllegalArgumentException("Invalid parameter length");
		this.name = new String(data, offset + 3, nameLen, Charset.defaultCharset());
		this.type = DataType.fromId(data[offset+ nameLen +3]);
		// What is left after the fixed bytes and the name is the value; for example, 8 - 2 - 4 = 2
		// bytes.
		short valueLength = (short) (this.length - nameLen -4);
		this.value.parse(data, offset + 3 + nameLen + 1, valueLength);
	}

	@Override
	public String toString(){
		return String.format("Name: %s, Type: %s, Value: %s", name, type.name(), value.toString());
	}
}
