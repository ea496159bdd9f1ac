package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int64Value;
import app.fields.RawBytesValue;

/**
 * Supplies only a record codec; the message and packet factories return null.
 */
public class PagedRecordFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new PagedRecordSerializer();
	}

	@Override
	public MessageCodec createMessage() {
		return null;
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		return null;
	}
	
	/**
	 * Five fields packed back to back in declaration order: key, nonce, tag, iv, mac.
	 */
	public static final class PagedRecordSerializer extends RecordCodec {

		private Int64Value keyPart;
		private Int64Value noncePart;
		private RawBytesValue tagPart;
		private RawBytesValue ivPart;
		private RawBytesValue macPart;

		public PagedRecordSerializer() {
			
			keyPart = new Int64Value();
			noncePart = new Int64Value();
			tagPart = new RawBytesValue();
			ivPart = new RawBytesValue();
			macPart = new RawBytesValue();
			
			type = 40;
		}

		@Override
		protected byte[] serialize() {

			// The size is the sum of all five lengths, so changing any length shifts every later
			// offset.
			byte[] ret = new byte[keyPart.getLength() + noncePart.getLength() + tagPart.getLength()
					+ ivPart.getLength() + macPart.getLength()];
			System.arraycopy(keyPart.getBytes(), 0, ret, 0, keyPart.getLength());
			System.arraycopy(noncePart.getBytes(), 0, ret, keyPart.getLength() + 0, noncePart.getLength());
			System.arraycopy(tagPart.getBytes(), 0, ret, keyPart.getLength() + noncePart.getLength(),
					tagPart.getLength());
			System.arraycopy(ivPart.getBytes(), 0, ret,
					keyPart.getLength() + noncePart.getLength() + tagPart.getLength(), ivPart.getLength());
			System.arraycopy(macPart.getBytes(), 0, ret,
					keyPart.getLength() + noncePart.getLength() + tagPart.getLength() + ivPart.getLength(),
					macPart.getLength());

			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			
			// Parse order must match write order, because each offset adds the lengths of the
			// fields before it.
			keyPart.parse(bytes, 0, keyPart.getLength());
			noncePart.parse(bytes, keyPart.getLength() + 0, noncePart.getLength());
			tagPart.parse(bytes, keyPart.getLength() + noncePart.getLength(), 0);
			ivPart.parse(bytes, keyPart.getLength() + noncePart.getLength() + tagPart.getLength(), 0);
			macPart.parse(bytes, keyPart.getLength() + noncePart.getLength() + tagPart.getLength() + ivPart.getLength(), 0);
		}
	}
}
