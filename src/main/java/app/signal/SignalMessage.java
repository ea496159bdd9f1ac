/*
 * Models a signal message in a fixed binary layout. A 10-byte header holds destination, source,
 * sequence and reference sequence as big-endian 16-bit values, then the signal code and a
 * parameter count, and the encoded parameters follow it. getBytes and parseBytes convert between
 * that layout and the fields, while the Parcelable methods carry the same fields between
 * components and serialize the parameter map whole. New messages draw their sequence from a static
 * counter shared by all instances, and createReply ties a reply to its request through
 * refSequence. paramCount is stored apart from the map, and it is the value written out, so
 * addParam and mergeParams raise it only for new names.
 */
package app.signal;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import app.fields.UInt16Value;
import app.messages.ByteProvider;
import app.messages.DataElement;

import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

public class SignalMessage extends ByteProvider implements Parcelable {

	@Getter @Setter
	public short destination = 0;
	@Setter
	public short source = 0;
	public short sequence = 0;
	public short refSequence = 0;
	@Getter @Setter
	public SignalType signal = SignalType.ACK;
	public byte paramCount = 0;
	
	/**
	 * Guards sequenceCounter so that concurrent constructions never take the same number.
	 */
	private static final Object lock = new Object();
	/**
	 * Keyed by parameter name, so each name appears once; getBytes writes parameters in the map's
	 * iteration order, not in the order they were added.
	 */
	private ConcurrentHashMap<String, SignalParam> params = new ConcurrentHashMap<String, SignalParam>();
	
	/**
	 * After 32767 it wraps to -32768; getBytes keeps only the low 16 bits, so on the wire the
	 * sequence simply continues at 0x8000.
	 */
	public static short sequenceCounter = 0;
	
	
	/**
	 * Reads values in the same order writeToParcel wrote them, and reads the map only when
	 * paramCount is positive, as the writer does.
	 */
	private SignalMessage( Parcel m ) {
		destination = (short) m.readInt();
		source = (short) m.readInt();
		sequence = (short) m.readInt();
		refSequence = (short) m.readInt();
		signal = SignalType.fromCode(m.readByte());
		paramCount=m.readByte();
		if( paramCount >0 ){
			
			params= (ConcurrentHashMap<String, SignalParam>) m.readSerializable();
		}
	}
	
	/**
	 * Copies the entries into a new map, so a later addParam on either message leaves the other
	 * unchanged; the SignalParam objects themselves are shared.
	 */
	public SignalMessage(SignalMessage msg) {
		this.source = msg.source;
		this.destination = msg.destination;
		this.paramCount = msg.paramCount;
		params = new ConcurrentHashMap<String, SignalParam>();
		params.putAll(msg.params);
		this.sequence = msg.sequence;
		this.refSequence = msg.refSequence;
		this.signal = msg.signal;
		this.source = msg.source;
	}
	
	public SignalMessage(short source) {
		this.source = source;
		synchronized (lock) {
			sequence = sequenceCounter++;	
		}
	}
	
	/**
	 * The reply gets its own fresh sequence and is addressed back to the request's source, with
	 * refSequence pointing at the request.
	 */
	public static SignalMessage createReply(SignalMessage m, short source) {
		SignalMessage ret = new SignalMessage(source);
		ret.refSequence = m.sequence;
		ret.destination = m.source;
		return ret;
	}
	
	@Override
	public byte[] getBytes() {
		
		List<byte[]> paramBytes = new ArrayList<byte[]>();
		// Starts at 10 for the fixed header, then each encoded parameter's length is added to it.
		int total = 10;
		
		for(SignalParam p : params.values()) {
			byte[] b = p.toBytes();
			paramBytes.add(b);
			total += b.length;
		}
		
		byte[] ret = new byte[total];
		// Splits each short into a high and a low byte; for example, destination 0x1234 gives
		// ret[0]=0x12 and ret[1]=0x34.
		ret[0] = (byte) ((destination & 0xff00) >> 8);
		ret[1] = (byte) (destination & 0xff);
		ret[2] = (byte) ((source & 0xff00) >> 8);
		ret[3] = (byte) (source & 0xff);
		ret[4] = (byte) ((sequence & 0xff00) >> 8);
		ret[5] = (byte) (sequence & 0xff);
		ret[6] = (byte) ((refSequence & 0xff00) >> 8);
		ret[7] = (byte) (refSequence & 0xff);
		ret[8] = signal.getCode();
		// Writes the stored counter, not the map's size.
		ret[9] = paramCount;
		
		int offset = 10;
		
		for(byte[] b : paramBytes) {
			
			System.arraycopy(b, 0, ret, offset, b.length);		
			offset+=b.length;
		}
		
		return ret;
	}
	
	public <T extends DataElement> void addParam(SignalParam<T> param) {
		// The count rises only for a name not yet present; adding "TO" twice leaves the count at 1
		// and keeps the second value.
		if(!this.params.containsKey(param.name))
			paramCount++;
		params.put(param.name, param);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public boolean hasParam(String name) {
		return params.containsKey(name);
	}
	
	public void mergeParams(SignalMessage msg) {
		if(msg.paramCount==0)
			return;
		// Only names not already present add to the count; putAll replaces the others.
		for (String name : msg.params.keySet())
			if (!params.containsKey(name))
				paramCount++;
		params.putAll(msg.params);
	}
	
	/**
	 * Addresses a reply to whoever sent the request: the request's FROM parameter comes back as TO.
	 */
	public void addFrom(SignalMessage request) {
		SignalParam from = request.getParam("FROM");
		if (from != null)
			addParam(new SignalParam<>("TO", from.value));
	}

	public SignalParam getParam(String name) {
		return params.get(name);
	}

	public void parseBytes(byte[] data) {
		// An unknown signal code throws here, before any field changes, so the caller refuses the
		// message instead of taking it for an ACK.
		if (data.length >= 10)
			signal = SignalType.fromCode(data[8]);
		try {
			// Data shorter than a header leaves every field as it was.
			if(data.length<10)
				return;
			destination = (short) UInt16Value.readUint16(data, 0);
			source = (short) UInt16Value.readUint16(data, 2);
			sequence = (short) UInt16Value.readUint16(data, 4);
			refSequence = (short) UInt16Value.readUint16(data, 6);
			// The count comes from the header, but the loop stops at the end of the data or at a
			// parameter that fails to parse, so the map can hold fewer entries than paramCount
			// says.
			paramCount = data[9];
			int offset = 10;
			int count = 0;
			while(count < this.paramCount && offset < data.length) {
				SignalParam p = SignalParam.parse(data, offset, data.length);
				if(p!= null && p.getLength() > 0) {
					params.put(p.name, p);
					// Each parameter's own length field advances the offset; for example, an
					// 8-byte parameter at offset 10 moves the offset to 18.
					offset += p.getLength();
				} else {
					break;
				}
				count++;
			}
		} catch (Exception e) {
			// Errors after the signal check are logged and swallowed, and fields read before the
			// failure keep their new values.
			Logger.logException(e);
		}
		
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		try{
			StringBuilder paramString = new StringBuilder();
			paramString.append("Count:").append(this.paramCount);
			if(this.paramCount>0){
				Iterator<SignalParam> itr = this.params.values().iterator();
				while(itr.hasNext()){
					paramString.append(itr.next().toString());
					if(itr.hasNext())
						paramString.append("; ");
				}
			}
			
			return String.format("Signal: %s Source %x Destination %x Seq: %d RefSeq: %d Params: %s", 
					this.signal.name(), this.source, this.destination, this.sequence, this.refSequence,
					paramString.toString());
		}catch(Exception e){
			// Formatting errors give an empty string instead of an exception.
			return "";
		}
	}
	public static final Parcelable.Creator<SignalMessage> CREATOR = new Parcelable.Creator<SignalMessage>() {
		@Override
		public SignalMessage createFromParcel(Parcel parcel) {
			return new SignalMessage(parcel);
		}

		@Override
		public SignalMessage[] newArray(int arrayLength) {
			return new SignalMessage[arrayLength];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(destination);
		parcel.writeInt(source);
		parcel.writeInt(sequence);
		parcel.writeInt(refSequence);
		parcel.writeByte(signal.getCode());
		parcel.writeByte(paramCount);
		// Uses the same condition that the Parcel constructor checks before reading the map back.
		if(paramCount>0)
			parcel.writeSerializable(params);
	}
}
