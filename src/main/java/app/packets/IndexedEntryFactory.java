package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int32Value;
import app.fields.RawBytesValue;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IndexedEntryFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new IndexedEntryListSerializer();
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
	 * Like EntryListSerializer, but with two Int32 headers before the 8-byte entries.
	 */
	public static final class IndexedEntryListSerializer extends RecordCodec {

		private Int32Value first;
		private Int32Value second;
		private RawBytesValue tail;
		private List<EntryListFactory.IndexedEntry> entries;

		public IndexedEntryListSerializer() {
			first = new Int32Value();
			second = new Int32Value();
			tail = new RawBytesValue();
			entries = new ArrayList<>();
			
			type = 85;
		}

		@Override
		protected byte[] serialize() {
			// Capacity assumes each toBytes result is 8 bytes; a longer one makes put throw
			// BufferOverflowException.
			ByteBuffer temp = ByteBuffer.allocate(entries.size() * 8);
			for (EntryListFactory.IndexedEntry item : entries) {
				temp.put(item.toBytes());
			}

			tail.setExtra(temp.array());

			// Both headers come first, then the entries with their length, as deserialize reads them.
			return ByteBuffer.allocate(first.getLength() + second.getLength() + tail.getLength())
					.put(first.getBytes()).put(second.getBytes()).put(tail.getBytes()).array();
		}

		@Override
		protected void deserialize(byte[] bytes) {
			// Null input leaves every field and the entry list untouched.
			if (bytes != null) {
				first.parse(bytes, 0, first.getLength());
				second.parse(bytes, first.getLength() + 0, second.getLength());
				tail.parse(bytes, first.getLength() + second.getLength(),
						bytes.length - (first.getLength() + second.getLength()));

				// each entry occupies 8 bytes
				byte[] buffer = tail.getValue();
				// Bytes that don't fill a whole entry are dropped: 20 tail bytes yield 2 entries.
				int count = buffer.length / 8;
				for (int i = 0; i < count; ++i) {
					try {
						// Entries append to the existing list, and a failing one is logged and
						// skipped.
						entries.add(new EntryListFactory.IndexedEntry(buffer, i * 8));
					} catch (Exception ex) {
						logging.Logger.log(ex);
					}
				}
			}

		}

		public int getSecondValue() {
			return this.second.getValue();
		}

		public int getFirstValue() {
			return this.first.getValue();
		}

		public List<EntryListFactory.IndexedEntry> getEntries() {
			return this.entries;
		}
	}
}
