/*
 * Round-trip tests for SignalMessage. A message carrying one parameter of every DataType is
 * encoded with getBytes, decoded with parseBytes into a fresh instance, and also passed through an
 * Android Parcel. The decoded header fields and each parameter's bytes are then compared to the
 * originals. Reply building and parameter merging are checked by counting parameters before and
 * after a wire round trip, and a corrupted signal byte must make parsing throw before the source
 * field is filled in.
 */
package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import app.messages.DataElement;
import app.messages.DataType;

@RunWith(RobolectricTestRunner.class)
public class SignalMessageTest {

    /** The wire form of one value of each data type. */
    private static Map<DataType, byte[]> sampleValues() {
        // A LinkedHashMap keeps insertion order, so parameters are added in the same order on
        // every run, and the table is rebuilt on each call so every comparison uses untouched
        // arrays.
        Map<DataType, byte[]> values = new LinkedHashMap<>();
        values.put(DataType.UINT_8, new byte[] {7});
        values.put(DataType.INT_16, new byte[] {(byte) 0xfe, 0x34});
        values.put(DataType.UINT_16, new byte[] {(byte) 0xff, (byte) 0xfe});
        values.put(DataType.INT_32, new byte[] {1, 2, 3, 4});
        values.put(DataType.UINT_32, new byte[] {(byte) 0xf0, 0, 0, 1});
        values.put(DataType.INT_64, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Built with a little-endian buffer; the test holds only if the DOUBLE value's getBytes
        // gives back exactly this layout after parsing it.
        values.put(DataType.DOUBLE, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(1.5).array());
        values.put(DataType.STRING_ASCII, "hello".getBytes());
        values.put(DataType.STRING_BASE64, "aGk=".getBytes());
        values.put(DataType.ARRAY_BYTE, new byte[] {9, 8, 7});
        values.put(DataType.STRING_UNICODE, new byte[] {0, 0, 0, 8, 0, 'h', 0, 'i'});
        values.put(DataType.STRUCT, new byte[] {0, 0, 0, 1, 0, 0, 0, 4, 4, 0, 0, 0, 42});
        values.put(DataType.ARRAY_RAWBYTE, new byte[] {0, 0, 0, 7, 1, 2, 3});
        values.put(DataType.DATE_TIME, new byte[] {2, 0, 0, 0, 0, 0x5f, 0, 0, 0});
        return values;
    }

    private static SignalMessage messageWithEveryType() {
        SignalMessage message = new SignalMessage((short) 16384);
        message.destination = -32768;
        message.signal = SignalType.TOOL_SVC_REQ;
        for (Map.Entry<DataType, byte[]> sample : sampleValues().entrySet()) {
            // Each type supplies its own empty value through createValue, and parse reads the
            // whole sample from offset 0, so that value's getBytes is expected to return the same
            // bytes.
            DataElement value = sample.getKey().createValue();
            value.parse(sample.getValue(), 0, sample.getValue().length);
            // The type's enum name doubles as the parameter name, which is how the test later
            // finds each parameter with getParam.
            message.addParam(new SignalParam<>(sample.getKey().name(), value));
        }
        return message;
    }

    @Test
    public void everyDataTypeSurvivesTheWire() {
        SignalMessage sent = messageWithEveryType();

        SignalMessage received = new SignalMessage((short) 0);
        // The receiver is built with 0 rather than the sender's value, so the matching header
        // fields afterwards can only have come from parsing.
        received.parseBytes(sent.getBytes());

        assertEquals(sent.destination, received.destination);
        assertEquals(sent.source, received.source);
        assertEquals(sent.sequence, received.sequence);
        assertEquals(SignalType.TOOL_SVC_REQ, received.signal);
        // paramCount must equal the number of sample types, so a parameter dropped or duplicated
        // on decode fails here.
        assertEquals(sampleValues().size(), received.paramCount);
        for (Map.Entry<DataType, byte[]> sample : sampleValues().entrySet()) {
            SignalParam param = received.getParam(sample.getKey().name());
            assertEquals(sample.getKey(), param.type);
            // The type name is the assertion message, so a failure names the data type whose wire
            // form changed.
            assertArrayEquals(sample.getKey().name(), sample.getValue(), param.value.getBytes());
        }
    }

    @Test
    public void messageSurvivesAParcel() {
        SignalMessage sent = messageWithEveryType();
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would begin at the end
        // of the written data.
        parcel.setDataPosition(0);

        SignalMessage received = SignalMessage.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Comparing the full encodings checks every header field and parameter at once.
        assertArrayEquals(sent.getBytes(), received.getBytes());
    }

    @Test
    public void replyIsAddressedToTheSenderAndMergeCountsEachNameOnce() {
        SignalMessage request = new SignalMessage((short) 5);
        SignalParam<DataElement> from = new SignalParam<>(DataType.UINT_16);
        from.setName("FROM");
        request.addParam(from);

        // The reply's destination is expected to come from the request's constructor value 5, and
        // its refSequence from the request's sequence.
        SignalMessage reply = SignalMessage.createReply(request, (short) -32768);
        reply.addFrom(request);
        // Merging the same request twice must not duplicate FROM: the assertions expect exactly
        // two parameters, TO and FROM, both before and after a wire round trip.
        reply.mergeParams(request);
        reply.mergeParams(request);

        assertEquals(5, reply.getDestination());
        assertEquals(request.sequence, reply.refSequence);
        assertEquals(2, reply.paramCount);
        SignalMessage received = new SignalMessage((short) 0);
        received.parseBytes(reply.getBytes());
        assertEquals(2, received.paramCount);
        assertEquals(true, received.hasParam("TO") && received.hasParam("FROM"));
    }

    @Test
    public void unknownSignalCodeIsRefused() {
        // A message with no parameters is encoded, and the byte at offset 8 is replaced with 99, a
        // value the test expects parseBytes to reject as a signal code.
        byte[] wire = new SignalMessage((short) 3).getBytes();
        wire[8] = 99;
        SignalMessage received = new SignalMessage((short) 0);

        assertThrows(IllegalArgumentException.class, () -> received.parseBytes(wire));
        // A source still at 0 shows the refusal happens before that field is taken from the wire.
        assertEquals(0, received.source);
    }
}
