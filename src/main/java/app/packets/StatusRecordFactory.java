package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.UnicodeStringValue;

public final class StatusRecordFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new StatusRecordEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The message argument is ignored; the decoder gets a null message.
		return new StatusRecordDecoder();
	}

	public static final class StatusRecordEncoder extends MessageCodec {

		private UnicodeStringValue name;

		public StatusRecordEncoder() {
			name = new UnicodeStringValue();
			
			this.type = 35;
		}

		@Override
		protected byte[] serialize() {

			// The output is the name bytes alone.
			byte[] ret = new byte[name.getLength()];
			System.arraycopy(this.name.getBytes(), 0, ret, 0, name.getLength());
			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {

			if (bytes != null) {
				name.parse(bytes, 0, bytes.length);

			}
		}

		public String getName() {
			return this.name.getValue();
		}
	}

	public static final class StatusRecordDecoder extends PacketCodec {

		private ByteValue flags;
		private UnicodeStringValue name;

		protected StatusRecordDecoder() {
			super(null);
			
			flags = new ByteValue();
			name = new UnicodeStringValue();
		}

		public StatusRecordDecoder(StatusRecordEncoder message) {
			super(message);
			
			flags = new ByteValue();
			name = new UnicodeStringValue();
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

		/**
		 * The name and flag set here are exactly what encodeBody writes.
		 */
		public void setName(String value) {
			this.name.setValue(value);
		}

		public void writeFlag(byte value) {
			this.flags.setValue(value);
		}

	}

	public enum WriteStatus {
		None, Success, PermissionDenied, Failed;

		/**
		 * Codes: None 0, Success 1, PermissionDenied 2, Failed 3. A null argument throws
		 * NullPointerException at the switch.
		 */
		public static byte toCode(WriteStatus type) {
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
