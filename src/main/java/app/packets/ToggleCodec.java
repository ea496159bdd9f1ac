/*
 * Wraps a single ByteValue in a block so that one byte can be set, encoded and decoded. Headers
 * and records are not produced.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;

// generic byte codec
public final class ToggleCodec extends Codec {
	
	public static final class ToggleBlock extends Block {
		
		private ByteValue toggleBytes;
		
		public ToggleBlock() {
			setBlockId(41);
			toggleBytes = new ByteValue();
		}
		
		@Override
		protected byte[] encode() {
			try {
				// An exception from getBytes makes encode return null.
				return toggleBytes.getBytes();
			} catch (Exception e) {
				return null;
			}		
		}

		@Override
		protected void decode(byte[] data) {
			try {
				// All exceptions are swallowed, including the NullPointerException that null data
				// raises at data.length, and that case leaves the byte unchanged.
				toggleBytes.parse(data, 0, data.length);
			} catch (Exception e) {
			
			}
		}
		
		public void setToggle(byte value) {
			toggleBytes.setValue(value);
		}
	}	

	@Override
	public Block createBlock() {
		return new ToggleBlock();
	}

	@Override
	public Header createHeader() {
		return null;
	}

	@Override
	public Record createRecord(Header header) {
		return null;
	}
	
	public static enum ToggleState {
		SELECTED,
		UNSELECTED
	}
}
