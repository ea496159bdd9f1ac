package app.fields;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import app.messages.DataElement;
import app.messages.DataType;
import logging.Logger;

public class StructValue extends DataElement {
	
	// Variables
	private List<DataElement> children;
	private Int32Value header;
	
	public StructValue()
	{
		// Initialize our lists and fields
		children = new ArrayList<>();
		header = new Int32Value();
	}

	@Override
	public byte[] getBytes() {
		
		int p = 0;
		int s = header.getLength();
		
		for (DataElement e : children)
		{
			//4 = size of a int32 (size of length header prefix)
			//1= size of a byte (size of data type prefix)
			
			s += 4 + e.getLength();
			
			//Plus data type
			s += 1;
		}
		
		
		byte[] d = new byte[s];
		
		//Copy header data
		System.arraycopy(header.getBytes(), 0, d, 0, header.getLength());
		
		//Move, ready for children
		p += header.getLength();
		
		for (DataElement e : children)
		{
			//Get our length header
			Int32Value l = new Int32Value();
			l.setValue(e.getLength());
			
			
			//Copy length header data
			System.arraycopy(l.getBytes(), 0, d, p, l.getLength());
			p += l.getLength();
			
			
			//Copy code of child
			d[p] = e.getType().getId();
			p += 1;
			
			
			//Copy data of child
			System.arraycopy(e.getBytes(), 0, d, p, e.getLength());
			p += e.getLength();
		}
		
		return d;
	}

	@Override
	public int getLength() {
		int s = header.getLength();
		
		for (DataElement e : children)
		{
			//4 = size of a int32 (size of length header prefix)
			//1= size of a byte (size of data type prefix)
			
			s += 4 + e.getLength();
			
			//Plus data type
			s += 1;
		}
		
		return s;
	}

	@Override
	public DataType getType() {
		return DataType.STRUCT;
	}

	@Override
	protected void parseData(byte[] d, int p, int l) throws ParseException {
		
		try {
			// Parse our header
			header.parse(d, p, header.getLength());
			//Move
			p += header.getLength();
			
			DataType code;
			
			//Data children of packet
			for (int i = 0; i < header.getValue(); i++)
			{
				// Create the size and parse it
				Int32Value sh = new Int32Value();
				sh.parse(d, p, sh.getLength());
				
				// Move past the size header data
				p += sh.getLength();
				
				//Get our dataType code here. (UINT_32, Etc...)
				code = DataType.fromId(d[p]);
				
				// Move past the code
				p += 1;
				
				// Parse the child element
				DataElement e = code.parse(d, p, sh);
				children.add(e);
				
				// Move past data
				p += e.getLength();
			}
		} catch (RuntimeException e) {
			Logger.log(e);
			// A child that doesn't parse fails the struct, rather than leaving it short.
			throw new ParseException(String.valueOf(e.getMessage()), p);
		}
	}

}
