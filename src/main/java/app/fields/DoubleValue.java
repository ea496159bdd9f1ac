package app.fields;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import app.messages.GenericDataType;
import app.messages.DataType;
import logging.Logger;

public class DoubleValue extends GenericDataType<Double> {
	
	// Variables
	private Double value;
	
	public DoubleValue()
	{
		value = 0d;
	}

	@Override
	public byte[] getBytes() {
		// Initialize the byte array to 8 bytes in length.
		byte[] bytes = new byte[8];
		
		// Initialize our output streams
		ByteArrayOutputStream bos = null; // Byte Array Output Stream
		DataOutputStream dos = null; // Data Output Stream
		
		try {
			// Initialize our byte array output stream
			bos = new ByteArrayOutputStream();
			// Initialize our data output stream, using our byte array output stream
			dos = new DataOutputStream(bos);
			// Write our double to the data output stream
			dos.writeDouble(value);
			// Flush the data output stream
			dos.flush();
			// Get the byte array output stream data
			bytes = bos.toByteArray();
		} catch (Exception e) {
			// Log our exceptions
			Logger.log(e);
			
		} finally {
			// Make sure to use try catch here, because these methods throw
			// exceptions.
			if (bos != null) {
				try {
					// Close our byte array output stream
					bos.close();
				} catch (IOException e) {
					// Print our stack trace.
					// Could not close stream.
					e.printStackTrace();
				}
			}
			if (dos != null) {
				try {
					// Close our data output stream
					dos.close();
				} catch (IOException e) {
					// Print our stack trace.
					// Could not close stream.
					e.printStackTrace();
				}
			}
		}
		
		// We reverse the bytes due to endianess
		for (int x = 0; x < bytes.length / 2; x++)
		{
			byte t = bytes[x];
			bytes[x] = bytes[bytes.length - 1 - x];
			bytes[bytes.length - 1 - x] = t;
		}
		
		return bytes;
	}

	@Override
	public int getLength() {
		return 8;
	}

	@Override
	public DataType getType() {
		return DataType.DOUBLE;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Validate if d has a value.
		Objects.requireNonNull(d, "Data is Null");
		// Initialize the tmp array, with length l
		byte[] tmp = new byte[l];
		
		// Copy data to the tmp byte array
		for (int x = 0; x < l; x++)
		{
			tmp[x] = d[p + x];
		}
		
		// We reverse the bytes due to endianess
		for (int x = 0; x < l / 2; x++)
		{
			byte t = tmp[x];
			tmp[x] = tmp[l - 1 - x];
			tmp[l - 1 - x] = t;
		}

		// We create our data input stream
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmp));) {
			// Read our double from our stream.
			value = dis.readDouble();
		} catch (IOException e) {
			// Log our exception.
			Logger.log(e);
		}
	}
	
	//
	// Getters/Setters
	//

	@Override
	public Double getValue() {
		return value;
	}
	
	public void setValue(Double value)
	{
		this.value = value;
	}

}
