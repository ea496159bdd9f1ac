package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.RawBytesValue;
import app.fields.UnicodeStringValue;

public class FlaggedBlobFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new FlaggedBlobEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The message must be a FlaggedBlobEncoder, or the cast throws ClassCastException.
		return new FlaggedBlobDecoder((FlaggedBlobEncoder) msg);
	}

	public static final class FlaggedBlobEncoder extends MessageCodec {

		private UnicodeStringValue alt;
		private ByteValue flag;
		private RawBytesValue main;

		public FlaggedBlobEncoder() {
			alt = new UnicodeStringValue();
			flag = new ByteValue();
			main = new RawBytesValue();
			type = 66;
		}

		@Override
		protected byte[] serialize() {

			byte[] ret;
			// a non-zero flag selects the raw payload, zero the string payload
			if (flag.getValue() != (byte) 0) {
				// Only the payload the flag selects is written; the other is left out entirely.
				ret = new byte[flag.getLength() + main.getLength()];
				System.arraycopy(flag.getBytes(), 0, ret, 0, flag.getLength());
				System.arraycopy(main.getBytes(), 0, ret, flag.getLength(), main.getLength());

			} else {
				ret = new byte[flag.getLength() + alt.getLength()];
				System.arraycopy(flag.getBytes(), 0, ret, 0, flag.getLength());
				System.arraycopy(alt.getBytes(), 0, ret, flag.getLength(), alt.getLength());

			}

			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			if (bytes != null) {
				// The flag must be parsed first, because its value picks which payload follows it.
				flag.parse(bytes, 0, 0);

				if (flag.getValue() != (byte) 0) {
					main.parse(bytes, flag.getLength(), 0);
				} else {
					alt.parse(bytes, flag.getLength(), 0);
				}
			}
		}
	}

	/**
	 * The packet body is a single byte field.
	 */
	public static class FlaggedBlobDecoder extends PacketCodec {

		private ByteValue body;


		public FlaggedBlobDecoder(FlaggedBlobEncoder encoder) {
			super(encoder);
			
			body = new ByteValue();
		}
		
		@Override
		protected byte[] encodeBody() {

			return body.getBytes();
		}

		@Override
		protected void decodeBody(byte[] bytes) {

			// There is no null check: a null array throws NullPointerException.
			body.parse(bytes, 0, bytes.length);
		}
	}
}
