/*
 * Encodes and decodes one block: a single attach-state code byte followed by a StructValue
 * payload. AttachState converts between its constants and codes 0 to 3. Only blocks are produced,
 * so createHeader and createRecord return null.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.StructValue;

// carries an attach state code followed by a detailed record
public final class AttachStateCodec extends Codec {
	
	public static final class AttachStateBlock extends Block {

		private StructValue payload;
		AttachState state;
		
		public AttachStateBlock() {
			setBlockId(75);
			payload = new StructValue();
			state = AttachState.UNKNOWN;
		}

		@Override
		protected byte[] encode() {
			// REMOVED with a 3-byte payload encodes to 4 bytes, and the first of them is 2.
			byte[] data = new byte[payload.getLength() + 1];
			data[0] = state.toCode();
			System.arraycopy(payload.getBytes(), 0, data, 1, payload.getLength());
			return data;
		}

		@Override
		protected void decode(byte[] data) {		
			if (data != null) {
				// Non-null data needs at least one byte, because data[0] is always read.
				state = AttachState.fromCode(data[0]);
				payload.parse(data, 1, data.length - 1);
			}			
		}
		
		public StructValue getPayload() {
			return payload;
		}
		
		public void setState(AttachState newState) {
			state = newState;
		}
	}
	
	//---attach state enumeration
	public static enum AttachState {		
		UNKNOWN,
		ATTACHED,
		REMOVED,
		RESET;
		
		/**
		 * Unlisted codes fall to UNKNOWN, so code 9 decodes as UNKNOWN and re-encodes as 0.
		 */
		public static AttachState fromCode(byte theCode) {
			switch ( theCode ) {
				case 1:
					return ATTACHED;
				case 2:
					return REMOVED;
				case 3:
					return RESET;
				default:
					return UNKNOWN;
			}
		}
		
		public byte toCode() {
			switch ( this ) {
			case ATTACHED:
				return 1;
			case REMOVED:
				return 2;
			case RESET:
				return 3;
			default:
				return 0;
			}
		}
	}

	@Override
	public Block createBlock() {
		return new AttachStateBlock();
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
