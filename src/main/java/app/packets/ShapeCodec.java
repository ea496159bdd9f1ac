/*
 * Defines a header carrying one Int32Value and a record carrying a byte followed by an Int32Value.
 * There is no block kind, so createBlock returns null. Both sides read and write their fields at
 * offsets taken from each field's getLength().
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.Int32Value;

public final class ShapeCodec extends Codec {
	
	public static final class ShapeRecord extends Record {
		
		private ByteValue shapeHead;
		private Int32Value shapeBody;
		
		/**
		 * createRecord uses this constructor, so the record starts with a null header.
		 */
		protected ShapeRecord() {
			super(null);
			shapeHead = new ByteValue();
			shapeBody  = new Int32Value();
		}
		
		public ShapeRecord( Header header ) {
			super(header);
			shapeHead = new ByteValue();
			shapeBody  = new Int32Value();
		}

		@Override
		protected byte[] encode() {
			
			// shapeHead fills the first bytes, and shapeBody starts right where it ends.
			byte[] data = new byte[shapeHead.getLength() + shapeBody.getLength()];
			System.arraycopy(shapeHead.getBytes(), 0, data, 0, shapeHead.getLength());
			System.arraycopy(shapeBody.getBytes(), 0, data, shapeHead.getLength(), shapeBody.getLength());
			return data;
		}

		@Override
		protected void decode(byte[] data) {
			// Reads head at offset 0 and body at head's length, the same layout encode writes.
			shapeHead.parse( data, 0, shapeHead.getLength() );
			shapeBody.parse( data, shapeHead.getLength(), shapeBody.getLength() );
		}
		
		public void setShapeHead( byte shapeHeadValue ) {
			shapeHead.setValue( shapeHeadValue );			
		}
	}
	
	public static final class ShapeBlock extends Header {
	
		private Int32Value shapeFields;
		
		public ShapeBlock() {
			super();
			setBlockId(2);
			
			shapeFields = new Int32Value();
		}
		
		@Override
		protected byte[] encode() {
			byte[] val = new byte[shapeFields.getLength()];
			System.arraycopy(shapeFields.getBytes(), 0, val, 0, shapeFields.getLength());			
			return val;
		}
		
		@Override
		protected void decode(byte[] data) {
			if ( data != null ) {				
				// Only the first shapeFields.getLength() bytes are read, and null data leaves the
				// value unchanged.
				shapeFields.parse( data, 0, shapeFields.getLength() );
			}			
		}
	}

	@Override
	public Block createBlock() {
		return null;
	}

	@Override
	public Header createHeader() {
		return new ShapeBlock();
	}

	@Override
	public Record createRecord(Header header) {
		return new ShapeRecord();
	}

}
