/*
 * Defines a header holding three Unicode labels and an Int32 size, and a record holding one flag
 * byte. The header's encode writes the first, second and third label and then the size, and decode
 * reads them back in that order using each field's reported length. createHeader returns the label
 * header, createRecord returns a flag record, and createBlock returns null.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.Int32Value;
import app.fields.UnicodeStringValue;

/**
 * Carries three labels and a size in its header, and a single flag byte in its record.
 */
public final class LabelCodec extends Codec {
    
	public static final class LabelBlock extends Header {
		
		private UnicodeStringValue labelFirst;
		private UnicodeStringValue labelSecond;
		private UnicodeStringValue labelThird;
		private Int32Value labelSize;
		
		public LabelBlock() {
			setBlockId(32);
			labelFirst = new UnicodeStringValue();
			labelSecond = new UnicodeStringValue();
			labelThird = new UnicodeStringValue();
			labelSize = new Int32Value();
		}
		
		@Override
		protected byte[] encode() {	
			
			// The buffer length is the sum of all four field lengths, so the size field ends
			// exactly at the end of the array.
			int length = labelFirst.getLength() + 
						 labelSecond.getLength() +
						 labelThird.getLength() +
						 labelSize.getLength();
			
			byte[] data = new byte[length];
			
			int offset = 0;
			System.arraycopy(labelFirst.getBytes(), 0, data, offset, labelFirst.getLength());
			offset += labelFirst.getLength();
			System.arraycopy(labelSecond.getBytes(), 0, data, offset, labelSecond.getLength());
			offset += labelSecond.getLength();
			System.arraycopy(labelThird.getBytes(), 0, data, offset, labelThird.getLength());
			offset += labelThird.getLength();
			System.arraycopy(labelSize.getBytes(), 0, data, offset, labelSize.getLength());
			
			return data;
		}
		
		@Override
		protected void decode(byte[] data) {
			if ( data != null ) {
				int offset = 0;
				
				// Each label is read with the length its field currently reports, so decode
				// depends on those lengths matching what the sender encoded.
				labelFirst.parse(data, offset, labelFirst.getLength());
				offset += labelFirst.getLength();
				labelSecond.parse(data, offset, labelSecond.getLength());
				offset += labelSecond.getLength();
				labelThird.parse(data, offset, labelThird.getLength());
				offset += labelThird.getLength();
				
				// only try to parse if more to parse
				if ( offset < data.length ) {
					// When data ends right after the third label, this step is skipped and getSize
					// returns whatever labelSize held before.
					labelSize.parse(data,  offset, labelSize.getLength() );				
				}
			}						
		}

		public String getSecond() {
			return labelSecond.getValue();
		}
		
		public String getThird() {
			return labelThird.getValue();
		}
		
		public int getSize() { return labelSize.getValue(); }

		public String getFirst() {
			return labelFirst.getValue();
		}		
	}
	
	public static final class FlagRecord extends Record {
		
		private ByteValue flag;
		
		/**
		 * The no-argument constructor passes a null header, and it is the one createRecord uses.
		 */
		protected FlagRecord() {
			super(null);
			flag = new ByteValue();
		}
		
		public FlagRecord(LabelBlock header) {
			super(header);
			flag = new ByteValue();
		}
		
		@Override
		protected byte[] encode() {
			
			// The record is exactly the flag's bytes, and decode reads them back from offset 0.
			byte[] data = new byte[flag.getLength()];
			System.arraycopy(flag.getBytes(), 0, data, 0, flag.getLength());
			return data;
		}

		@Override
		protected void decode(byte[] data) {
			if (data != null) {
				int offset = 0;
				
				flag.parse(data, offset, flag.getLength());
				offset += flag.getLength();
			}			
		}

		public void setFlag( byte newFlag ) {
			flag.setValue(newFlag);
		}		
	}

	@Override
	public Block createBlock() {
		return null;
	}

	@Override
	public Header createHeader() {
		return new LabelBlock();
	}

	@Override
	public Record createRecord(Header header) {
		return new FlagRecord();
	}

}
