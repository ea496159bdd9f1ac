package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int32Value;
import app.fields.UInt16Value;

public final class IndexedHeaderFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new IndexedHeaderSerializer();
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
	 * Two UInt16 parts followed by an Int32 count, written in that order.
	 */
	public static final class IndexedHeaderSerializer extends RecordCodec {

		private IndexedHeaderParts parts;
		private Int32Value tail;

		public IndexedHeaderSerializer() {
			parts = new IndexedHeaderParts();
			tail = new Int32Value();
			type = 24;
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

			// No null check; the fixed offsets 2 and 4 must match the lengths serialize writes.
			parts.first.parse(bytes, 0, parts.first.getLength());
			parts.second.parse(bytes, 2, 2);
			tail.parse(bytes, 4, tail.getLength());
		}

		/**
		 * Returns the live parts, so changes alter later output.
		 */
		public IndexedHeaderParts getParts() {
			return this.parts;
		}

		public int getCount() {
			return this.tail.getValue();
		}

		public static class IndexedHeaderParts {
			public UInt16Value first;
			public UInt16Value second;
			
			public IndexedHeaderParts() {
				first = new UInt16Value();
				second = new UInt16Value();
			}
		}
	}
}
