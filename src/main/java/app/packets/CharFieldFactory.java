package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.Int32Value;
import app.fields.UnicodeStringValue;
import java.nio.Buffer;
import java.nio.CharBuffer;

public final class CharFieldFactory extends RecordFactory {

	public static byte toByte(char ch) {
		byte ret = (byte) (ch & 0x00ff);

		return ret;
	}

	private static boolean isDelimiter(byte val) {
		return (val == '9' || val == ':');
	}

	private static boolean hasHighByte(char ch) {
		// True when any bit of the upper byte is set.
		return ((ch & 0xFF00) >> 8) > 0;
	}

	/**
	 * Only chars below 0x100 can match, and the delimiters are '9' and ':'.
	 */
	public static boolean isDelimiterChar(char ch) {

		if (hasHighByte(ch)) {
			return false;
		}

		byte val = (byte) (ch & 0x00FF);
		return isDelimiter(val);

	}

	@Override
	public RecordCodec createRecord() {
		return new CharFieldSerializer();
	}

	@Override
	public MessageCodec createMessage() {
		return null;
	}

	@Override
	public PacketCodec createPacket(MessageCodec msg) {
		return null;
	}

	public final static class CharFieldSerializer extends RecordCodec {

		private Int32Value tail;
		private UnicodeStringValue text;
		private CharBuffer charBuffer;
		
		
		public CharFieldSerializer() {
			tail = new Int32Value();
			type = 21;
			text = new UnicodeStringValue();
		}

		@Override
		protected byte[] serialize() {
			
			// The text is rebuilt from charBuffer through toString, so deserialize must have run
			// first or charBuffer is null.
			text.setValue(this.toString());
			
			return text.getBytes();
		}

		@Override
		protected void deserialize(byte[] bytes) {
			if (bytes != null) {
				try {
					text.parse(bytes, 0, text.getLength());
					// the trailing value is optional
					if ((0 + text.getLength()) < bytes.length) {
						tail.parse(bytes, text.getLength(), tail.getLength());
					}

				} catch (Exception ex) {
					throw ex;
				}

			}

			// charBuffer mirrors the decoded text and backs toString and getChars.
			charBuffer = CharBuffer.allocate(text.getValue().length());
			charBuffer.put(text.getValue());
		}

		
		@Override
		public String toString() {
			((Buffer) charBuffer).rewind();
			return charBuffer.toString();
		}
		
		public int getTailLength() {
			return this.tail.getValue();
		}

		public String getText() {
			return this.text.getValue();
		}
		
		/**
		 * Returns the backing array itself, so callers can change the stored chars.
		 */
		public char[] getChars() {
			return this.charBuffer.array();
		}
	}
}
