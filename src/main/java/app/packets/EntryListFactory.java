package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int32Value;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EntryListFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new EntryListSerializer();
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
	 * A header followed by a run of fixed 8-byte entries.
	 */
	public static final class EntryListSerializer extends RecordCodec {

		private Int32Value header;
		private RawBytesValue tail;
		private List<IndexedEntry> entries;

		public EntryListSerializer() {
			header = new Int32Value();
			tail = new RawBytesValue();
			entries = new ArrayList<>();
			
			type = 69;
		}

		@Override
		protected byte[] serialize() {
			// Capacity assumes 8 bytes per entry; a longer toBytes result makes put throw
			// BufferOverflowException.
			ByteBuffer temp = ByteBuffer.allocate(entries.size() * 8);
			for (IndexedEntry item : entries) {
				temp.put(item.toBytes());
			}

			tail.setExtra(temp.array());

			// The header comes first, then the entries with their length, as deserialize reads them.
			return ByteBuffer.allocate(header.getLength() + tail.getLength()).put(header.getBytes()).put(tail.getBytes()).array();
		}

		@Override
		protected void deserialize(byte[] bytes) {
			// Entries are appended to the existing list, so decoding twice keeps the earlier ones.
			header.parse(bytes, 0, header.getLength());
			tail.parse(bytes, header.getLength(), bytes.length - header.getLength());

			// each entry occupies 8 bytes
			byte[] buffer = tail.getValue();
			// A remainder smaller than one entry is ignored, e.g. 19 tail bytes give 2 entries.
			int count = buffer.length / 8;
			for (int i = 0; i < count; ++i) {
				// A failing entry is logged and skipped, so the list can be shorter than count.
				try {
					entries.add(new IndexedEntry(buffer, i * 8));
				} catch (Exception ex) {
					logging.Logger.log(ex);
				}
			}
		}

		public int getHeaderValue() {
			return this.header.getValue();
		}

		public List<IndexedEntry> getEntries() {
			return this.entries;
		}
	}

	/**
	 * Entry layout is id, then extra, then one kind byte; toBytes adds one more trailing byte,
	 * always zero.
	 */
	public static class IndexedEntry {

		private Int32Value id;
		private UInt16Value extra;
		private byte kind;

		public IndexedEntry(byte[] buffer, int offset) {
			
			id = new Int32Value();
			extra = new UInt16Value();
			
			id.parse(buffer, offset, id.getLength());
			extra.parse(buffer, offset + id.getLength(), extra.getLength());
			kind = buffer[offset + id.getLength() + extra.getLength()];
		}

		public byte[] toBytes() {
			byte[] ret = new byte[id.getLength() + extra.getLength() + 1 + 1];
			System.arraycopy(id.getBytes(), 0, ret, 0, id.getLength());
			System.arraycopy(extra.getBytes(), 0, ret, id.getLength() + 0, extra.getLength());
			ret[id.getLength() + extra.getLength() + 0] = kind;
			return ret;
		}

		public int getOffset() {
			return id.getValue();
		}

		public int getKind() {
			// A kind of 1 maps to 0; every other kind maps to 1.
			return kind == 1 ? 0 : 1;
		}

		public int getValue() {
			return extra.getValue().intValue();
		}
	}
}
