package app.packets;

import android.graphics.Paint;

import app.base.Block;
import app.base.Codec;
import app.base.Header;
import app.base.Record;
import app.fields.ByteValue;
import app.fields.Int32Value;
import app.messages.DataElement;

// a brush shape on an overlay page: an area (mode 1), a circle (mode 2) or a box (mode 3)
public final class BrushCodec extends Codec {

	/**
	 * Block id 47. Wire order: four rectangle edges, four color bytes, mode, fill flag, stroke
	 * size, width, height, then the overlay page.
	 */
	public static final class BrushBlock extends Block {

		private RectFields rectFields = new RectFields();
		private QuadByteFields quadFields = new QuadByteFields();
		private ByteValue mode = new ByteValue();
		private ByteValue fillFlag = new ByteValue();
		private Int32Value strokeSize = new Int32Value();
		private Int32Value width = new Int32Value();
		private Int32Value height = new Int32Value();
		private Int32Value overlayPage = new Int32Value();

		public BrushBlock() {
			setBlockId(47);
		}

		private DataElement[] fields() {
			return new DataElement[] {rectFields.left, rectFields.top, rectFields.right, rectFields.bottom,
					quadFields.alpha, quadFields.red, quadFields.green, quadFields.blue,
					mode, fillFlag, strokeSize, width, height, overlayPage};
		}

		@Override
		protected byte[] encode() {
			return DataElement.concat(fields());
		}

		@Override
		protected void decode(byte[] data) {
			DataElement.parseAll(data, fields());
		}

		public RectFields scaleBy(int percent) { return rectFields.scaled(percent); }

		public byte getMode() { return mode.getValue(); }

		public int getStrokeSize() { return strokeSize.getValue(); }

		public int getWidth() { return width.getValue(); }

		public int getHeight() { return height.getValue(); }

		public int getOverlayPage() { return overlayPage.getValue(); }

		/** The paint the fill flag asks for: flag 1 fills, any other strokes with the stroke size. */
		public Paint getFillFlag() {
			Paint paint = new Paint();
			paint.setARGB(quadFields.alpha.getValue() & 0xff, quadFields.red.getValue() & 0xff,
					quadFields.green.getValue() & 0xff, quadFields.blue.getValue() & 0xff);
			paint.setStyle(fillFlag.getValue() == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(strokeSize.getValue());
			return paint;
		}
	}

	@Override
	public Block createBlock() {
		return new BrushBlock();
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
