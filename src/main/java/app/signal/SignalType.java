/*
 * Maps each signal kind to the one-byte code carried in the message header; codes 13, 16 to 19 and
 * 22 to 31 have no constant. fromCode searches the constants in order and throws on any other
 * code.
 */
package app.signal;

public enum SignalType {
	
	ACK((byte) 0),
	NAK((byte) 1),
	ERROR((byte)2),
	GET((byte) 3),
	SET((byte) 4),
	BoS((byte) 5),
	PEER_CONNECT_REQ((byte)	6),
	TOOL_SVC_REQ((byte)	7),
	PEER_DISCONNECT((byte)	8),
	TOOL_SVC_DISCONNECT((byte)	9),
	AUTH((byte)	10),
	ALERT((byte)	11),
	RECONNECT((byte) 12),
	MESSAGE((byte)	14),
	AUDIT((byte)	15),
	TOOL_JOIN_REQ((byte) 20),
	TOOL_TRANSFER_REQ((byte) 21),
	NEG_REQ((byte) 32),
	TOOL_SVC_DISCONNECT_USER_REJECTION((byte) 33);
	
	private byte code;
	
	private SignalType(byte code) {
		this.code =code;
	}
	
	public byte getCode() {
		return this.code;
	}
	
	public static SignalType fromCode(byte code) {
		for(SignalType s : SignalType.values()) {
			if(s.code == code)
				return s;
		}
		// Throws instead of falling back to a default; SignalMessage.parseBytes lets this escape
		// before it changes any field.
		throw new IllegalArgumentException("Invalid signal code");
	}
}
