package app.fields;

import java.text.ParseException;

import app.messages.GenericDataType;
import app.messages.DataType;

public class UnicodeStringValue extends GenericDataType<String> {
	
	// Variables
	
	// This is the content length of the string (length header plus the working string length).
	private Int32Value lengthField;
	// This is to hold the actual string value.
	private String value;
	
	public UnicodeStringValue()
	{
		// Initialize the values
		lengthField = new Int32Value();
		value = "";
		
		// Set the lengthField value to the length of itself
		lengthField.setValue(lengthField.getLength());
	}
	
	private byte[] encodeUtf16()
	{
		// Get the characters of the string
		char[] chars = value.toCharArray();
		// Initialize the output data array
		byte[] bytes = new byte[chars.length * 2]; //2 bytes per char
		
		// Variables
		short tmp; // Used to store our char
		// p is our position in data array, x is the char index
		for (int p = 0, x = 0; x < chars.length; x++, p += 2)
		{
			// Static Cast our char
			tmp = (short)chars[x];
			
			// This will fill the current position and the next with the high and low byte of the char
			bytes[p] = (byte) ((tmp & (255 << 8)) >> 8);
			bytes[p + 1] = (byte) (tmp & 255);
		}
		
		
		return bytes;
		
	}
	
	private String decodeUtf16(byte[] d)
	{
		// Initialize our char array, two bytes per char
		char[] chars = new char[d.length / 2];
		short val = 0;
		
		
		for (int p = 0, x = 0; x < chars.length; x++, p += 2)
		{
			val = 0;
			//Combining our bytes
			
			val += 0xFF00 & ((int) d[p + 0] << 8);
			val += 255 & d[p + 1];
			
			//Storing our char
			chars[x] = (char)val;
		}
		
		return new String(chars);
	}
	

	@Override
	public byte[] getBytes() {
		
		// Get the byte array of the unicodeData.
		byte[] unicodeData = encodeUtf16();
		// Init the data array with the length of the length value
		byte[] completeArray = new byte[lengthField.getValue()];
		// The position of the data (header plus content)
		int p = 0;
		
		// Get the byte array from the lengthField.
		byte[] b = lengthField.getBytes();
		
		// We store our lengthField in our data array
		for (int x = 0; x < b.length; x++)
		{
			completeArray[p] = b[x];
			p += 1;
		}
		
		p = 4;
		
		// Copy size for copying content into data array.
		int copySize = unicodeData.length;
		
		//Copy our content to our data array
		for (int x = 0; x < copySize; x++)
		{
			completeArray[p] = unicodeData[x];
			p += 1;
		}
		
		// Return our complete byte array
		return completeArray;
	}

	@Override
	public int getLength() {
		//This is the content length of the string (length header plus the working string length).
		// Return the length field value. (Length of the header plus the working string)
		return lengthField.getValue();
	}

	@Override
	public DataType getType() {
		return DataType.STRING_UNICODE;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) throws ParseException {
		try {
			// If the data is null throw an exception
			if (d == null)
				throw new Exception("Data is Null");
			// If the data has fewer than 4 bytes after p (would be insufficient) we throw an exception
			if (d.length < p + 4)
				throw new Exception("Insufficient Data Length");
			
			// We should read our length header
			lengthField.parse(d, p, 4);
			
			// -4 here to negate length header
			byte[] tmp = new byte[lengthField.getValue() - 4];
			
			// Loop to copy our actual data from beyond our length header
			for (int i = 0, pos = 4 + p; i < tmp.length; i++, pos++)
				tmp[i] = d[pos];
			
			this.value = decodeUtf16(tmp);
		} catch (Exception e) {
			// Data that doesn't parse is a parse failure, not a stale string.
			throw new ParseException(String.valueOf(e.getMessage()), p);
		}
	}

	@Override
	public String getValue() {
		return value;
	}
	
	public void setValue(String s) {
		// Set the output string value to the input string
		value = s;
		// Set the length field value plus the header length
		// Each char takes 2 bytes (16 bits)
		lengthField.setValue(s.length() * 2 + lengthField.getLength());
	}

}
