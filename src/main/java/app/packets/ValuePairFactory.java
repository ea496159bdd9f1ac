package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.UnicodeStringValue;

public class ValuePairFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new ValuePairSerializer();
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
	 * A byte head followed by a string body; both fields are public and can be set directly.
	 */
	public final static class ValuePairSerializer extends RecordCodec {

		public ByteValue head;
		public UnicodeStringValue body;

		public ValuePairSerializer() {
			head = new ByteValue();
			body = new UnicodeStringValue();
			this.type = 64;
		}

		@Override
		protected byte[] serialize() {
			byte[] ret = new byte[head.getLength() + body.getLength()];
			System.arraycopy(head.getBytes(), 0, ret, 0, head.getLength());
			System.arraycopy(body.getBytes(), 0, ret, head.getLength(), body.getLength());

			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {

			if (bytes != null) {
				head.parse(bytes, 0, head.getLength());
				// The body starts right after the head, so the head must be parsed first.
				body.parse(bytes, head.getLength(), body.getLength());
			}
		}

	}
}
