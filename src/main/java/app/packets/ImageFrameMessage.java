/*
 * Registers id 67 as notification-only and defines its builder and the ImageBufferData region it
 * carries. The builder flattens its own fields and the region's coordinates into one fixed-field
 * list, then appends the region's bytes as a tail with no length prefix; decoding reverses this
 * and takes every remaining byte as frame data.
 */
package app.packets;

import java.util.Arrays;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.fields.Int64Value;
import app.messages.DataElement;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Id 67: one encoded video frame. Wire order: camera id, packet type, width, height, key frame,
 * image id, timestamp, then the buffer: x, y, width, height and its data to the end.
 */
public final class ImageFrameMessage extends Codec {

	@Override
	public Notification createNotification() {
		return new ImageFrameMessageBuilder();
	}

	@Override
	public Request createRequest() {
		return null;
	}

	@Override
	public Reply createReply(Request request) {
		return null;
	}

	public static final class ImageFrameMessageBuilder extends Notification {

		private Int32Value cameraId = new Int32Value();
		private ByteValue packetType = new ByteValue();
		private Int32Value width = new Int32Value();
		private Int32Value height = new Int32Value();
		private ByteValue keyFrame = new ByteValue();
		private Int32Value imageId = new Int32Value();
		private Int64Value timestamp = new Int64Value();
		private ImageBufferData buffer = new ImageBufferData();

		public ImageFrameMessageBuilder() {
			// The inherited id is what IncomingMessage writes as the frame's first byte.
			this.id = (byte) 67;
		}

		private DataElement[] fields() {
			// This order is the wire order for both encode and decode; the region's x, y, width
			// and height follow the timestamp and are separate from the frame-level width and
			// height.
			return new DataElement[] {cameraId, packetType, width, height, keyFrame, imageId, timestamp,
					buffer.x, buffer.y, buffer.width, buffer.height};
		}

		@Override
		protected byte[] encode() {
			byte[] head = DataElement.concat(fields());
			// The body is the fixed head plus the region's data; with empty data only the head is
			// sent.
			byte[] frame = Arrays.copyOf(head, head.length + buffer.data.length);
			System.arraycopy(buffer.data, 0, frame, head.length, buffer.data.length);
			return frame;
		}

		@Override
		protected void decode(byte[] data) {
			int offset = DataElement.parseAll(data, fields());
			// Decoding fills the current buffer object in place, so a region passed to setBuffer
			// earlier receives the parsed coordinates and bytes.
			buffer.data = Arrays.copyOfRange(data, offset, data.length);
		}

		public void setCameraId(int value) { cameraId.setValue(value); }

		public void setPacketType(byte value) { packetType.setValue(value); }

		public void setWidth(int value) { width.setValue(value); }

		public void setHeight(int value) { height.setValue(value); }

		public void setKeyFrame(boolean value) { keyFrame.setValue(value ? (byte) 1 : (byte) 0); }

		public void setImageId(int value) { imageId.setValue(value); }

		public void setTimestamp(long value) { timestamp.setValue(value); }

		/**
		 * Keeps the caller's region object, so later setter calls on it change what encode sends.
		 */
		public void setBuffer(ImageBufferData value) { buffer = value; }
	}

	/** The region of the screen a frame covers, with its encoded bytes. */
	public static final class ImageBufferData {

		private Int32Value x = new Int32Value();
		private Int32Value y = new Int32Value();
		private Int32Value width = new Int32Value();
		private Int32Value height = new Int32Value();
		private byte[] data = new byte[0];

		public void setX(int value) { x.setValue(value); }

		public void setY(int value) { y.setValue(value); }

		public void setWidth(int value) { width.setValue(value); }

		public void setHeight(int value) { height.setValue(value); }

		public void setData(byte[] value) { data = value; }
	}
}
