package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.AsciiStringValue;

public final class StringFieldFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new StringFieldSerializer();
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
	 * The whole body is one ASCII string.
	 */
	public static final class StringFieldSerializer extends RecordCodec {

		private AsciiStringValue text;

		public StringFieldSerializer() {
			text = new AsciiStringValue();
			type = 6;
		}

		@Override
		protected byte[] serialize() {
			return text.getBytes();
		}

		@Override
		protected void deserialize(byte[] bytes) {
			// There is no null check: a null array throws NullPointerException on bytes.length.
			text.parse(bytes, 0, bytes.length);
		}

		public String getText() {
			return text.getValue();
		}
	}

}
