/*
 * Supplies a header holding one Unicode string and a record holding a byte followed by a Unicode
 * string. There is no block kind, so createBlock returns null. createRecord ties each new record
 * to the header it is given.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.UnicodeStringValue;
import logging.Logger;

public class ChunkCodec extends Codec {
		
	public static final class ChunkRecord extends Record {
		
		private ByteValue head;
		private UnicodeStringValue tail;
		
		public ChunkRecord(Header header) {
			super(header);
			head = new ByteValue();
			tail = new UnicodeStringValue();						
		}
		
		@Override
		protected byte[] encode() {
			// The record's bytes are head then tail, so the buffer is sized as the sum of both
			// field lengths.
			byte[] data = new byte[head.getLength() + tail.getLength()];
			System.arraycopy(head.getBytes(), 0, data, 0, head.getLength());
			System.arraycopy(tail.getBytes(), 0, data, head.getLength(), tail.getLength());
			return data;
		}

		@Override
		protected void decode(byte[] data) {
			if (data != null) {
				head.parse(data, 0, data.length);
				tail.parse(data, head.getLength(), 0);
			}
		}	
	}
	
	public static final class ChunkHeader extends Header {
		
		private UnicodeStringValue body;
		
		public ChunkHeader() {
			setBlockId(62);
			body = new UnicodeStringValue();
		}

		@Override
		protected byte[] encode() {
			return body.getBytes();
		}

		@Override
		protected void decode(byte[] data) {
			if ( data != null ) {
				// A parse failure is logged and not rethrown, so the header's body stays as parse
				// left it.
				try {
					body.parse(data, 0, data.length);
				} catch (Exception e) {
					Logger.log( e);			
				}			
			}
		}	
	}
	
	@Override
	public Block createBlock() {
		return null;
	}

	@Override
	public Header createHeader() {
		return new ChunkHeader();
	}

	@Override
	public Record createRecord(Header header) {
		return new ChunkRecord(header);
	}
	
}
