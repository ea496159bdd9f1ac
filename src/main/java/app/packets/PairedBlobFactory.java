package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.ByteValue;
import app.fields.UnicodeStringValue;
import logging.Logger;

public class PairedBlobFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return null;
	}

	@Override
	public MessageCodec createMessage() {
		return new PairedBlobEncoder();
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		// The message must be a PairedBlobEncoder, or the cast throws ClassCastException.
		return new PairedBlobDecoder((PairedBlobEncoder) msg);
	}

	public static final class PairedBlobEncoder extends MessageCodec {

		private UnicodeStringValue first;
		private UnicodeStringValue second;
		private ByteValue third;
		private ByteValue fourth;
		private ByteValue fifth;

		public PairedBlobEncoder() {
			first = new UnicodeStringValue();
			second = new UnicodeStringValue();
			third = new ByteValue();
			fourth = new ByteValue();
			fifth = new ByteValue();
			
			type = 56;
		}

		@Override
		protected byte[] serialize() {
			// Layout is two strings followed by three byte fields, back to back in that order.
			byte[] ret = new byte[first.getLength() + second.getLength() + third.getLength() + fourth.getLength()
					+ fifth.getLength()];
			System.arraycopy(first.getBytes(), 0, ret, 0, first.getLength());
			System.arraycopy(second.getBytes(), 0, ret, first.getLength(), second.getLength());
			System.arraycopy(third.getBytes(), 0, ret, first.getLength() + second.getLength(), third.getLength());
			System.arraycopy(fourth.getBytes(), 0, ret, first.getLength() + second.getLength() + third.getLength(),
					fourth.getLength());
			System.arraycopy(fifth.getBytes(), 0,
					ret, first.getLength() + second.getLength() + third.getLength() + fourth.getLength(),
					fifth.getLength());
			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {
			if (bytes != null) {
				// A parse failure is logged and not rethrown, so the fields after it are not
				// parsed.
				try {
					first.parse(bytes, 0, bytes.length);
					// Each offset adds the lengths of the fields already parsed, so this order
					// must match serialize.
					second.parse(bytes, first.getLength(), 0);
					third.parse(bytes, first.getLength() + second.getLength(), 0);
					fourth.parse(bytes, first.getLength() + second.getLength() + third.getLength(), 0);
					fifth.parse(bytes, first.getLength() + second.getLength() + third.getLength() + fourth.getLength(),
							0);
				} catch (Exception e) {
					Logger.log(e);
				}

			}

		}

	}

	/**
	 * The packet body is a single byte field.
	 */
	public static final class PairedBlobDecoder extends PacketCodec {

		private ByteValue body;


		public PairedBlobDecoder(PairedBlobEncoder encoder) {
			super(encoder);
			
			body = new ByteValue();
		}
		

		@Override
		protected byte[] encodeBody() {

			return body.getBytes();
		}

		@Override
		protected void decodeBody(byte[] bytes) {

			// Null input leaves the body unchanged; parse errors are logged, not thrown.
			if (bytes != null) {
				try {
					body.parse(bytes, 0, bytes.length);
				} catch (Exception e) {
					Logger.log(e);
				}

			}
		}
	}
}
