/*
 * Produces only a header type that carries no data: it encodes to null and ignores whatever bytes
 * it is given, so all it holds is its block id of 23. Blocks and records come back null.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;

public final class EmptyBlockFactory extends Codec {
	
	public static final class EmptyBlock extends Header {
				
		public EmptyBlock() {
			setBlockId(23);
		}
		
		@Override
		protected byte[] encode() {
			return null;
		}

		@Override
		protected void decode(byte[] data) {			
			return;
		}
	}

	@Override
	public Block createBlock() {
		return null;
	}

	@Override
	public Header createHeader() {
		return new EmptyBlock();
	}

	@Override
	public Record createRecord(Header header) {
		return null;
	}
	
}
