/*
 * Produces one block made of eight DoubleValue slots followed by a UInt16Value trailer, kept
 * together in a FrameFields holder. encode lays the nine fields end to end in slot order, and
 * decode reads them back in the same order. Each step advances the offset by that field's own
 * getLength(). Headers and records are not produced, so those factory methods return null.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.DoubleValue;
import app.fields.UInt16Value;
import logging.Logger;

public class FrameSpecFactory extends Codec {
	
	public static final class FrameSpec extends Block {
		
		private FrameFields fields = new FrameFields();
		
		public FrameSpec() {
			setBlockId(54);
		}

		@Override
		protected byte[] encode() {
			// The buffer is sized before any copying so each field's bytes fit exactly. With a
			// DoubleValue length of d and a UInt16Value length of u, the total is 8d + u.
			int size = 0;
			
			size += fields.slot1.getLength();
			size += fields.slot2.getLength();
			size += fields.slot3.getLength();
			size += fields.slot4.getLength();
			size += fields.slot5.getLength();
			size += fields.slot6.getLength();
			size += fields.slot7.getLength();
			size += fields.slot8.getLength();
			size += fields.trailer.getLength();			
			
			byte[] data = new byte[size];
			
			// offset is the write position: after slot k it equals k times d, so the trailer
			// starts at 8d.
			int offset = 0;
			System.arraycopy(fields.slot1.getBytes(), 0, data, offset, fields.slot1.getLength());
			offset += fields.slot1.getLength();
			System.arraycopy(fields.slot2.getBytes(), 0, data, offset, fields.slot2.getLength());
			offset += fields.slot2.getLength();
			System.arraycopy(fields.slot3.getBytes(), 0, data, offset, fields.slot3.getLength());
			offset += fields.slot3.getLength();
			
			System.arraycopy(fields.slot4.getBytes(), 0, data, offset, fields.slot4.getLength());
			offset += fields.slot4.getLength();
			System.arraycopy(fields.slot5.getBytes(), 0, data, offset, fields.slot5.getLength());
			offset += fields.slot5.getLength();
			System.arraycopy(fields.slot6.getBytes(), 0, data, offset, fields.slot6.getLength());
			offset += fields.slot6.getLength();
			
			System.arraycopy(fields.slot7.getBytes(), 0, data, offset, fields.slot7.getLength());
			offset += fields.slot7.getLength();
			System.arraycopy(fields.slot8.getBytes(), 0, data, offset, fields.slot8.getLength());
			offset += fields.slot8.getLength();
			System.arraycopy(fields.trailer.getBytes(), 0, data, offset, fields.trailer.getLength());
			offset += fields.trailer.getLength();			
			
			return data;
		}

		@Override
		protected void decode(byte[] data) {		
			// Reading relies on the same per-field lengths that encode used, so both methods must
			// list the slots in the same order.
			int offset = 0;
			try {
					fields.slot1.parse(data, offset, fields.slot1.getLength());
					offset += fields.slot1.getLength();
					fields.slot2.parse(data, offset, fields.slot2.getLength());
					offset += fields.slot2.getLength();
					fields.slot3.parse(data, offset, fields.slot3.getLength());
					offset += fields.slot3.getLength();
					
					fields.slot4.parse(data, offset, fields.slot4.getLength());
					offset += fields.slot4.getLength();
					fields.slot5.parse(data, offset, fields.slot5.getLength());
					offset += fields.slot5.getLength();
					fields.slot6.parse(data, offset, fields.slot6.getLength());
					offset += fields.slot6.getLength();	

					fields.slot7.parse(data, offset, fields.slot7.getLength());
					offset += fields.slot7.getLength();
					fields.slot8.parse(data, offset, fields.slot8.getLength());
					offset += fields.slot8.getLength();
					fields.trailer.parse(data, offset, fields.trailer.getLength());
					offset += fields.trailer.getLength();					
					
			} catch (Exception e) {
				// Any parse exception is logged and swallowed. Slots read before the failure hold
				// new values, and later ones keep their previous values.
				Logger.log(e);
			}
		}		

		//----fields
		
		public static class FrameFields {		
			/**
			 * Every slot is public and created up front, so encode and decode never meet a null
			 * field.
			 */
			public DoubleValue slot1 = new DoubleValue();
			public DoubleValue slot2 = new DoubleValue();
			public DoubleValue slot3 = new DoubleValue();
			public DoubleValue slot4 = new DoubleValue();
			public DoubleValue slot5 = new DoubleValue();
			public DoubleValue slot6 = new DoubleValue();
			public DoubleValue slot7 = new DoubleValue();
			public DoubleValue slot8 = new DoubleValue();
			public UInt16Value trailer = new UInt16Value();
		}
		
	}

	@Override
	public Block createBlock() {
		return new FrameSpec();
	}

	@Override
	public Header createHeader() {
		return null;
	}

	@Override
	public Record createRecord(Header header) {
		return null;
	}
		
}
