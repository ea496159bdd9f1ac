package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteArrayValue;
import app.fields.ByteValue;

public final class DigestPairFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new DigestPairEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The message argument is ignored; the decoder gets a null message.
		return new DigestPairDecoder();
	}

	/**
	 * Two 20-byte hashes carried in a fixed 40-byte message.
	 */
	public static final class DigestPairEncoder extends MessageCodec {

		private ByteArrayValue firstHash;
		private ByteArrayValue secondHash;

		public DigestPairEncoder() {
			firstHash = new ByteArrayValue();
			secondHash = new ByteArrayValue();
			
			type = 13;
		}

		@Override
		protected byte[] serialize() {
			// The first hash goes at 0 and the second at 20; shorter hashes leave zero bytes after
			// them.
			byte[] ret = new byte[40];
			byte[] buffer1 = firstHash.getBytes();
			byte[] buffer2 = secondHash.getBytes();

			System.arraycopy(buffer1, 0, ret, 0, buffer1.length);
			System.arraycopy(buffer2, 0, ret, 20, buffer2.length);

			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			
			firstHash.parse(bytes, 0, 20);
			secondHash.parse(bytes, 20, 20);
		}
	}

	public static final class DigestPairDecoder extends PacketCodec {

		private final ByteArrayValue firstHash = new ByteArrayValue();
		private final ByteArrayValue secondHash = new ByteArrayValue();
		private final ByteValue flag = new ByteValue();

		protected DigestPairDecoder() {
			super(null);

		}

		@Override
		protected byte[] encodeBody() {

			// 41 bytes: hashes at offsets 0 and 20, then one flag byte at 40.
			byte[] temp = new byte[41];
			final byte[] hash1 = this.firstHash.getBytes();
			final byte[] hash2 = this.secondHash.getBytes();
			final byte[] hashMode = this.flag.getBytes();

			System.arraycopy(hash1, 0, temp, 0, hash1.length);
			System.arraycopy(hash2, 0, temp, 20, hash2.length);
			System.arraycopy(hashMode, 0, temp, 40, hashMode.length);

			return temp;
		}

		@Override
		protected void decodeBody(byte[] bytes) {

			// Offsets are fixed and must match encodeBody: 0, 20 and 40.
			this.firstHash.parse(bytes, 0, 20);
			this.secondHash.parse(bytes, 20, 20);
			this.flag.parse(bytes, 40, 1);

		}
	}
}
