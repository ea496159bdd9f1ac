package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.Int32Value;
import app.fields.UnicodeStringValue;

public final class StatusStringFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new StatusStringEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The message argument is ignored; the decoder gets a null message.
		return new StatusStringDecoder();
	}


	public final static class StatusStringEncoder extends MessageCodec {

		private Int32Value head = new Int32Value();
		private UnicodeStringValue tail = new UnicodeStringValue();

		public StatusStringEncoder() {
		
			this.type = 34;
		}

		@Override
		protected byte[] serialize() {
			// Layout is the head followed directly by the tail string.
			byte[] ret = new byte[head.getLength() + tail.getLength()];
			System.arraycopy(head.getBytes(), 0, ret, 0, head.getLength());
			System.arraycopy(tail.getBytes(), 0, ret, head.getLength(), tail.getLength());
			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			if (bytes != null) {
				head.parse(bytes, 0, bytes.length);
				// The tail begins right after the head's byte length.
				tail.parse(bytes, head.getLength(), 0);

			}
		}

		/**
		 * Returns the decoded head value, not a byte count.
		 */
		public int getLength() {
			return this.head.getValue();
		}

		public String getName() {
			return this.tail.getValue();
		}
	}

	public static final class StatusStringDecoder extends PacketCodec {

		private ByteValue flags = new ByteValue();
		private UnicodeStringValue name = new UnicodeStringValue();

		protected StatusStringDecoder() {
			super(null);
		}

		public StatusStringDecoder(StatusStringEncoder message) {
			super(message);
		}


		@Override
		protected byte[] encodeBody() {

			// Body layout is the flags followed directly by the name.
			byte[] temp = new byte[flags.getLength() + name.getLength()];
			System.arraycopy(flags.getBytes(), 0, temp, 0, flags.getLength());
			System.arraycopy(name.getBytes(), 0, temp, flags.getLength(), name.getLength());

			return temp;
		}

		@Override
		protected void decodeBody(byte[] bytes) {

			if (bytes != null) {
				// Flags must be parsed before the name, whose offset is the flags length.
				flags.parse(bytes, 0, 0);

				name.parse(bytes, flags.getLength(), 0);
			}
		}

		public void setName(String value) {
			this.name.setValue(value);
		}

		public void writeFlag(byte value) {
			this.flags.setValue(value);
		}

	}

	public enum StatusCode {
		None, Success, PermissionDenied, Failed;

		/**
		 * Codes: None 0, Success 1, PermissionDenied 2, Failed 3. A null argument throws
		 * NullPointerException at the switch.
		 */
		public static byte toCode(StatusCode type) {
			byte ret = 0;
			switch (type) {
			case Success:
				ret = 1;
				break;
			case PermissionDenied:
				ret = 2;
				break;
			case Failed:
				ret = 3;
				break;
			default:
				ret = 0;
				break;
			}

			return ret;
		}

	}

}
