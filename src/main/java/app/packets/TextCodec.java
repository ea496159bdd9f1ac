/*
 * Defines a block holding one ASCII string, a header that carries no data, and a record holding
 * one ASCII string. The block and the empty header share block id 17. createHeader gives the empty
 * header and createRecord gives a record built with a null header, while createBlock returns null.
 */
package app.packets;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.AsciiStringValue;

/**
 * A straight up single Text field.
 *
 */
public final class TextCodec extends Codec {
	
	//---inner class TextBlock
	public static final class TextBlock extends Block {
		
		private AsciiStringValue text;
		
		public TextBlock() {
			super();
			setBlockId(17);
			text = new AsciiStringValue();
		}

		@Override
		protected byte[] encode() {
			return text.getBytes();
		}

		@Override
		protected void decode(byte[] data) {
			// The whole array is taken as the text, from offset 0 to its end.
			text.parse(data, 0, data.length);			
		}
		
		public void setText( String value ) {
			text.setValue(value);
		}		
	}
	
	//--inner class empty text block
	public static final class EmptyTextBlock extends Header {		
				
		public EmptyTextBlock() {
			setBlockId(17);
		}
		
		@Override
		protected byte[] encode() {
			// Encodes to null and its decode discards its input, so this header carries only its
			// id.
			return null;
		}

		@Override
		protected void decode(byte[] data) {			
			return;
		}
	}
		
	//--inner class record
	public static final class TextRecord extends Record {
		
		private AsciiStringValue recordValue;
		
		protected TextRecord() {
			super(null);
			recordValue = new AsciiStringValue();
		}
		
		public TextRecord( EmptyTextBlock header ) {
			super(header);
			recordValue = new AsciiStringValue();
		}

		@Override
		protected byte[] encode() {
			return recordValue.getBytes();
		}

		@Override
		protected void decode(byte[] data) {
			// As with the block, every byte of data becomes the record's text.
			recordValue.parse( data, 0, data.length );			
		}
		
		public void setRecord( String recValue ) {
			recordValue.setValue(recValue);			
		}
	}

	@Override
	public Block createBlock() {
		return null;
	}

	@Override
	public Header createHeader() {
		return new EmptyTextBlock();
	}

	@Override
	public Record createRecord( Header header ) {
		return new TextRecord();
	}

}
