/*
 * Encodes a date as a one-byte header, set to 2 by the constructor, followed by an Int64Value
 * count of whole seconds, giving 9 bytes in all. Parsing reads the header at p and the seconds
 * right after it, and logs failures instead of throwing.
 */
package app.fields;

import java.util.Date;
import app.messages.GenericDataType;
import app.messages.DataType;
import logging.Logger;

public class DateTimeValue extends GenericDataType<Date> {
	
	// Variables
	private Int64Value seconds;
	private ByteValue header;
	
	public DateTimeValue()
	{
		seconds = new Int64Value();
		header = new ByteValue();
		
		header.setValue((byte) 2);
	}

	@Override
	public byte[] getBytes() {
		byte[] tmp = new byte[getLength()];
		
		System.arraycopy(header.getBytes(), 0, tmp, 0, header.getLength());
		System.arraycopy(seconds.getBytes(), 0, tmp, header.getLength(), seconds.getLength());
		
		return tmp;
	}

	@Override
	public int getLength() {
		return header.getLength() + seconds.getLength();
	}

	@Override
	public DataType getType() {
		return DataType.DATE_TIME;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) {
		// Each field is parsed in its own try, so a failed header still lets the seconds be read,
		// and a failure keeps that field's previous value.
		try {
			header.parse(d, p, 0);
		} catch (Exception e) {
			Logger.log(e);
		}
		
		try {
			seconds.parse(d, p + header.getLength(), seconds.getLength());
		} catch (Exception e) {
			Logger.log(e);
		}
		
		
	}

	@Override
	public Date getValue() {
		return new Date(seconds.getValue().longValue() * 1000);
	}
	
	
	public void setDate(Date value)
	{
		// Integer division drops the milliseconds, so 1500 ms is stored as 1 and read back as 1000
		// ms.
		seconds.setValue(value.getTime() / 1000);
	}

}
