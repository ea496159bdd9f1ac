package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.Int32Value;
import app.messages.DataElement;

// removes one overlay drawing, or all of them for id -1
public final class DismissCodec extends Codec {

	/**
	 * Block id 45. Wire order: a status byte, then the overlay id.
	 */
	public static final class DismissBlock extends Block {

		private ByteValue status = new ByteValue();
		private Int32Value overlayId = new Int32Value();

		public DismissBlock() {
			setBlockId(45);
		}

		@Override
		protected byte[] encode() {
			return DataElement.concat(status, overlayId);
		}

		@Override
		protected void decode(byte[] data) {
			DataElement.parseAll(data, status, overlayId);
		}

		public ByteValue getStatus() { return status; }

		public int getOverlayId() { return overlayId.getValue(); }
	}

	@Override
	public Block createBlock() {
		return new DismissBlock();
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
