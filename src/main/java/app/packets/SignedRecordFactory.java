package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.Int32Value;

/**
 * Supplies only the message and packet codecs; createRecord returns null, so callers must not
 * expect a record codec here.
 */
public final class SignedRecordFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new SignedRecordEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The passed message is not used; the decoder is always built with a null message.
		return new SignedRecordDecoder();
	}

	public static final class SignedRecordEncoder extends MessageCodec {

		private Int32Value prefix;

		public SignedRecordEncoder() {
			prefix = new Int32Value();

			type = 1;
		}

		@Override
		protected byte[] serialize() {
			byte[] ret = new byte[prefix.getLength()];
			System.arraycopy(prefix.getBytes(), 0, ret, 0, prefix.getLength());
			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			if (bytes != null) {
				prefix.parse(bytes, 0, prefix.getLength());
			}
		}
	}

	public static final class SignedRecordDecoder extends PacketCodec {

		private ByteValue counter;
		private Int32Value payload;

		protected SignedRecordDecoder() {
			super(null);
			counter = new ByteValue();
			payload = new Int32Value();
		}
		
		public SignedRecordDecoder(MessageCodec msg) {
			super(msg);
			
			counter = new ByteValue();
			payload = new Int32Value();
		}
		
		@Override
		protected byte[] encodeBody() {
			
			// Body layout is the counter bytes followed directly by the payload, with no padding.
			byte[] ret = new byte[counter.getLength() + payload.getLength()];
			System.arraycopy(counter.getBytes(), 0, ret, 0, counter.getLength());
			System.arraycopy(payload.getBytes(), 0, ret, counter.getLength() + 0, payload.getLength());
			
			return ret;
		}

		@Override
		protected void decodeBody(byte[] bytes) {
			
			counter.parse(bytes, 0, counter.getLength());
			payload.parse(bytes, counter.getLength(), payload.getLength());	
		}
		
		/**
		 * Only the counter is set; the payload keeps its constructed or decoded value.
		 */
		public void writeByte(byte val) {
			counter.setValue(val);
		}
	}
}
