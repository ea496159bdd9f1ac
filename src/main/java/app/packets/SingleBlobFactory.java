package app.packets;

import app.codec.MessageCodec;
import app.codec.PacketCodec;
import app.codec.RecordCodec;
import app.codec.RecordFactory;
import app.fields.UnicodeStringValue;

public final class SingleBlobFactory extends RecordFactory {

	@Override
	public RecordCodec createRecord() {
		return new SingleBlobSerializer();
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
	 * A record whose whole body is one string.
	 */
	public static final class SingleBlobSerializer extends RecordCodec {
		
		private UnicodeStringValue payload;
		
		public SingleBlobSerializer() {
			payload = new UnicodeStringValue();
			this.type = 33;
		}

		@Override
		protected byte[] serialize() {
			return payload.getBytes();
		}

		@Override
		protected void deserialize(byte[] bytes) {

			if (bytes != null) {
				
				// Parse failures are logged and not rethrown.
				try {
					payload.parse(bytes, 0, 0);					
				}catch(Exception e) {
					logging.Logger.log(e);
				}
				
			}

		}
		
	}
}
