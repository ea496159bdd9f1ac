/*
 * Wraps a single Int32Value in a block so that one int can be set, encoded, decoded and read back.
 * Headers and records are not produced.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.Int32Value;

// transport a single int value across
public final class IntCodec extends Codec {
	
	public static final class IntBlock extends Block {
		
		private Int32Value number = new Int32Value();
		
		public IntBlock() {
			setBlockId(38);
		}
		
		@Override
		protected byte[] encode() {
			// If getBytes throws, encode returns null instead of passing the exception on.
			try {
				return number.getBytes();
			} catch (Exception e) {
				return null;
			}		
		}

		@Override
		protected void decode(byte[] data) {
			// Every exception is absorbed. Null data fails at data.length before parse runs, so
			// the stored value stays unchanged.
			try {
				number.parse(data, 0, data.length);
			} catch (Exception e) {
			
			}
		}
		
		public int getValue() {
			return number.getValue();
		}
		
		public void setValue( int newValue ) {
			number.setValue(newValue);
		}
	}

	@Override
	public Block createBlock() {
		return new IntBlock();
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
