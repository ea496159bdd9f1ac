package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int32Value;
import app.fields.UInt16Value;

public final class HeaderRecordFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new HeaderRecordSerializer();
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
	 * Two UInt16 values kept together; the fields are public.
	 */
	public final static class HeaderPair {
		public UInt16Value first;
		public UInt16Value second;
		
		public HeaderPair() {
			first = new UInt16Value();
			second = new UInt16Value();
		}
	}

	public static final class HeaderRecordSerializer extends RecordCodec {

		private HeaderPair parts;
		private Int32Value tail;

		public HeaderRecordSerializer() {
			parts = new HeaderPair();
			tail = new Int32Value();
			type = 8;
		}

		@Override
		protected byte[] serialize() {
			byte[] ret = new byte[parts.first.getLength() + parts.second.getLength() + tail.getLength()];

			System.arraycopy(parts.first.getBytes(), 0, ret, 0, parts.first.getLength());
			System.arraycopy(parts.second.getBytes(), 0, ret, parts.first.getLength() + 0, parts.second.getLength());
			System.arraycopy(tail.getBytes(), 0, ret, parts.first.getLength() + parts.second.getLength(),
					tail.getLength());
			return ret;
		}

		@Override
		protected void deserialize(byte[] bytes) {

			if (bytes != null) {
				// The fixed offsets 2 and 4 must agree with the lengths serialize writes.
				parts.first.parse(bytes, 0, 0);
				parts.second.parse(bytes, 2, 2);
				tail.parse(bytes, 4, tail.getLength());
			}

		}

		/**
		 * Returns the live pair, so changes to it alter what serialize writes.
		 */
		public HeaderPair getHeader() {
			return this.parts;
		}

		public int getVersion() {
			// The version is the trailing Int32 value.
			int ret = this.tail.getValue();
			
			return ret;
		}
	}
}
