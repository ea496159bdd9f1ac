/*
 * Registers id 4 as notification-only: createNotification builds a FirstFrameMessageBuilder, while
 * the request and reply factories give null.
 */
package app.packets;

import java.util.Arrays;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.messages.DataElement;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Id 4: the first full frame of a stream. Wire order: width, height, image id, format (1 JPEG,
 * 2 PNG), quality, then the compressed image to the end.
 */
public final class FirstFrameMessage extends Codec {

	@Override
	public Notification createNotification() {
		return new FirstFrameMessageBuilder();
	}

	@Override
	public Request createRequest() {
		return null;
	}

	@Override
	public Reply createReply(Request request) {
		return null;
	}

	public static final class FirstFrameMessageBuilder extends Notification {

		private Int32Value width = new Int32Value();
		private Int32Value height = new Int32Value();
		private ByteValue imageId = new ByteValue();
		private ByteValue format = new ByteValue();
		private ByteValue quality = new ByteValue();
		private byte[] imageData = new byte[0];

		public FirstFrameMessageBuilder() {
			// The inherited id is what IncomingMessage writes as the frame's first byte.
			this.id = (byte) 4;
		}

		private DataElement[] fields() {
			return new DataElement[] {width, height, imageId, format, quality};
		}

		@Override
		protected byte[] encode() {
			// The fixed fields come first and the image fills the rest with no length prefix, so
			// it has to stay the last thing in the body.
			byte[] head = DataElement.concat(fields());
			byte[] frame = Arrays.copyOf(head, head.length + imageData.length);
			System.arraycopy(imageData, 0, frame, head.length, imageData.length);
			return frame;
		}

		@Override
		protected void decode(byte[] data) {
			// parseAll gives the offset after the fixed fields, and every byte from there to the
			// end is taken as the image; a body holding only the fixed fields gives an empty
			// image.
			int offset = DataElement.parseAll(data, fields());
			imageData = Arrays.copyOfRange(data, offset, data.length);
		}

		public void setWidth(int value) { width.setValue(value); }

		public void setHeight(int value) { height.setValue(value); }

		public void setImageId(byte value) { imageId.setValue(value); }

		public void setFormat(byte value) { format.setValue(value); }

		public void setQuality(byte value) { quality.setValue(value); }

		/**
		 * Stores the caller's array itself, so later changes to it show up in the next encoded
		 * frame.
		 */
		public void setImageData(byte[] value) { imageData = value; }
	}
}
