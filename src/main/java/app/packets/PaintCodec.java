/*
 * Packs a bounding rectangle, an ARGB colour, stroke flag, width and style bytes, and an Int32
 * overlay page into one block, and turns the colour and width into an Android Paint. encode
 * concatenates the fields through DataElement.concat, and decode walks the same sequence,
 * advancing offset by each field's getLength(). RectFields and QuadByteFields group the rectangle
 * edges and the colour channels that both directions share. Only blocks are produced; createHeader
 * and createRecord return null.
 */
package app.packets;

import android.graphics.Paint;

import app.messages.DataElement;
import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.Int32Value;

//-- combine various paint parameters into a single block, along with a bounding box
public final class PaintCodec extends Codec {
	//---nested paint block
		public static final class PaintBlock extends Block {
			
			private RectFields rectFields; 
			private QuadByteFields quadFields;
			private ByteValue strokeFlag; 
			private ByteValue strokeWidth;
			private ByteValue strokeStyle;
			private Int32Value overlayPage;
			
			public PaintBlock() {
				setBlockId(49);
				rectFields = new RectFields();
				quadFields = new QuadByteFields();
				strokeFlag = new ByteValue();	
				strokeWidth = new ByteValue();
				strokeStyle = new ByteValue();			
				overlayPage = new Int32Value();
			}
			
			@Override
			protected byte[] encode() {
				// The fields in the order decode reads them.
				return DataElement.concat(rectFields.left, rectFields.top, rectFields.right, rectFields.bottom,
						quadFields.alpha, quadFields.red, quadFields.green, quadFields.blue,
						strokeFlag, strokeWidth, strokeStyle, overlayPage);
			}

			@Override
			protected void decode(byte[] data) {
				// A null array leaves every field at its previous value. Otherwise data must be
				// long enough for all twelve fields.
				int offset = 0;
				if ( data != null ) {					
					rectFields.left.parse(data, offset, rectFields.left.getLength());
					offset += rectFields.left.getLength();
					rectFields.top.parse(data, offset, rectFields.top.getLength());
					offset += rectFields.top.getLength();
					rectFields.right.parse(data, offset, rectFields.right.getLength());
					offset += rectFields.right.getLength();
					rectFields.bottom.parse(data, offset, rectFields.bottom.getLength());
					offset += rectFields.bottom.getLength();
					
					//process colors for quad byte
					quadFields.alpha.parse(data, offset, quadFields.alpha.getLength());
					// Color bytes follow the rectangle: alpha, red, green, blue.
					offset += quadFields.alpha.getLength();
					quadFields.red.parse(data, offset, quadFields.red.getLength());
					offset += quadFields.red.getLength();
					quadFields.green.parse(data, offset, quadFields.green.getLength());
					offset += quadFields.green.getLength();
					quadFields.blue.parse(data, offset, quadFields.blue.getLength());
					offset += quadFields.blue.getLength();
					
					strokeFlag.parse(data, offset, strokeFlag.getLength());
					offset += strokeFlag.getLength();
					strokeWidth.parse(data, offset, strokeWidth.getLength());
					offset += strokeWidth.getLength();
					strokeStyle.parse(data, offset, strokeStyle.getLength());
					offset += strokeStyle.getLength();
					
					overlayPage.parse(data, offset, overlayPage.getLength());
				}								
			}
			
			/**
			 * Returns a new scaled rectangle: percent 200 halves each edge, so left 40 becomes 20.
			 */
			public RectFields scaleBy(int percent) { return rectFields.scaled(percent); }
			
			public byte getStrokeFlag() { return strokeFlag.getValue(); }
			public byte getStrokeStyle() { return strokeStyle.getValue(); }
			
			public int getOverlayPage() { return overlayPage.getValue(); }
			
			public Paint buildPaint() { 			
				Paint paint = new Paint();			
				// Channel bytes are signed, so masking with 0xff maps them to 0 to 255; a stored
				// -1 becomes 255.
				paint.setARGB(quadFields.alpha.getValue() & 0xff,
						quadFields.red.getValue() & 0xff, 
						quadFields.green.getValue() & 0xff, 
						quadFields.blue.getValue() & 0xff);
				// The width byte is widened to float without masking, so a stored -56 yields a
				// width of -56.0.
				paint.setStrokeWidth(strokeWidth.getValue());
				// Style is fixed to STROKE here. The decoded strokeStyle is only exposed through
				// getStrokeStyle.
				paint.setStyle(Paint.Style.STROKE);			
				return paint;		
			}
		}
		
	@Override
	public Block createBlock() {
		return new PaintBlock();
	}

	@Override
	public Header createHeader() {
		return null;
	}

	@Override
	public Record createRecord(Header header) {
		return null;
	}
	
}
