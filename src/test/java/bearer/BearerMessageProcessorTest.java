/*
 * Checks that BearerMessageProcessor.decode turns a frame into the matching IncomingMessage
 * subclass, whose getBytes reproduces the frame exactly. Messages are either built with their
 * builders and encoded, or assembled by hand as a type byte, a form byte and a body. Either way,
 * decoding and re-encoding must give back the same bytes. Unknown types or forms, truncated frames
 * and length fields that overrun the frame must make decode return null.
 */
package bearer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.bearer.IncomingMessage;
import app.overlay.MessageRegistry;
import app.packets.ExtendedCodec;
import app.packets.FirstFrameMessage;
import app.packets.FlagCodec;
import app.packets.ImageFrameMessage;
import app.packets.IntCodec;
import app.packets.ToggleCodec;

@RunWith(RobolectricTestRunner.class)
public class BearerMessageProcessorTest {

    /**
     * Built on the registry singleton, so every test sees the same set of registered message
     * types.
     */
    private final BearerMessageProcessor processor = new BearerMessageProcessor(MessageRegistry.getInstance());

    /**
     * Checks class, type and byte-for-byte equality of the re-encoded frame; equal bytes are how
     * every field is compared, since no getter is checked.
     */
    private void assertRoundTrip(IncomingMessage sent) {
        byte[] frame = sent.getBytes();
        IncomingMessage received = processor.decode(frame);
        assertEquals(sent.getClass(), received.getClass());
        assertEquals(sent.getType(), received.getType());
        assertArrayEquals(frame, received.getBytes());
    }

    @Test
    public void messagesTheScreenSendsDecodeToEqualFields() {
        IntCodec.IntBlock rotation = new IntCodec.IntBlock();
        rotation.setValue(270);
        assertRoundTrip(rotation);

        FirstFrameMessage.FirstFrameMessageBuilder first = new FirstFrameMessage.FirstFrameMessageBuilder();
        first.setWidth(720);
        first.setHeight(1280);
        first.setImageId((byte) 3);
        first.setFormat((byte) 1);
        first.setQuality((byte) 80);
        first.setImageData(new byte[] {1, 2, 3, 4, 5});
        assertRoundTrip(first);

        ImageFrameMessage.ImageFrameMessageBuilder frame = new ImageFrameMessage.ImageFrameMessageBuilder();
        frame.setCameraId(2);
        frame.setPacketType((byte) 5);
        frame.setWidth(640);
        frame.setHeight(480);
        frame.setKeyFrame(true);
        frame.setImageId(9);
        frame.setTimestamp(123456789L);
        ImageFrameMessage.ImageBufferData buffer = new ImageFrameMessage.ImageBufferData();
        buffer.setWidth(640);
        buffer.setHeight(480);
        buffer.setData(new byte[] {7, 7, 7});
        frame.setBuffer(buffer);
        assertRoundTrip(frame);

        ExtendedCodec.ExtendedRequest rows = new ExtendedCodec.ExtendedRequest();
        rows.setImageId((byte) 4);
        rows.setImageFormat((byte) 1);
        rows.setRowCount(3);
        rows.setWidth(720);
        rows.setHeight(64);
        rows.setRowAlignment(16);
        rows.setChangedRows(new byte[] {0, 1, 0});
        rows.setImageData(new byte[] {9, 9});
        assertRoundTrip(rows);

        ToggleCodec.ToggleBlock toggle = new ToggleCodec.ToggleBlock();
        toggle.setToggle((byte) 1);
        assertRoundTrip(toggle);

        assertRoundTrip(new FlagCodec.FlagRequest());
        // A reply is constructed from a request, and setEnabled(false) must survive the round
        // trip.
        FlagCodec.FlagReply reply = new FlagCodec.FlagReply(new FlagCodec.FlagRequest());
        reply.setEnabled(false);
        assertRoundTrip(reply);
    }

    /**
     * Shorthand for a frame in the NOTIFICATION form.
     */
    private static byte[] frame(int type, ByteBuffer body) {
        return frame(type, IncomingMessage.NOTIFICATION, body);
    }

    private static byte[] frame(int type, int form, ByteBuffer body) {
        // Only body.position() bytes are used, so the unused tail of an oversized buffer is left
        // out; the frame is the type byte, the form byte, then the body.
        byte[] bytes = new byte[2 + body.position()];
        bytes[0] = (byte) type;
        bytes[1] = (byte) form;
        System.arraycopy(body.array(), 0, bytes, 2, body.position());
        return bytes;
    }

    /** Four little-endian doubles and four colour bytes, as every overlay shape starts. */
    private static ByteBuffer shape() {
        ByteBuffer body = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        body.putDouble(10.5).putDouble(20).putDouble(30.25).putDouble(40);
        body.put((byte) 0xff).put((byte) 0x10).put((byte) 0x20).put((byte) 0x30);
        // Switches to big-endian after the prefix, so the fields each caller appends are written
        // big-endian while the doubles above stay little-endian.
        return body.order(ByteOrder.BIG_ENDIAN);
    }

    @Test
    public void overlayCommandsDecodeAndEncodeAlike() {
        // Each entry pairs a type code with a hand-built body; the test only requires decode to
        // accept it and encode it back identically.
        byte[][] frames = {
                frame(45, ByteBuffer.allocate(5).put((byte) 0).putInt(-1)),
                frame(47, shape().put((byte) 2).put((byte) 1).putInt(3).putInt(100).putInt(50).putInt(7)),
                frame(48, shape().put((byte) 2).put((byte) 4).put((byte) 1).putInt(7)),
                frame(49, shape().put((byte) 1).put((byte) 4).put((byte) 3).putInt(7)),
                frame(50, shape().put((byte) 1).put((byte) 1).putInt(7)),
                frame(78, ByteBuffer.allocate(8).putLong(0x0102030405060708L)),
        };
        for (byte[] sent : frames) {
            IncomingMessage received = processor.decode(sent);
            // The decoded type must equal the frame's first byte, and the type code labels any
            // byte mismatch.
            assertEquals(sent[0], received.getType());
            assertArrayEquals("type " + sent[0], sent, received.getBytes());
        }
    }

    @Test
    public void codecsWriteTheLayoutTheyRead() {
        // Byte groups reused by several frames below, copied into each body with put.
        byte[] text = {0, 0, 0, 6, 0, 'a'};
        byte[] entries = {0, 0, 0, 12, 0, 0, 0, 5, 0, 9, 1, 0};
        byte[][] frames = {
                frame(32, IncomingMessage.REQUEST, ByteBuffer.allocate(64).put(text).put(text).put(text).putInt(3)),
                frame(69, ByteBuffer.allocate(64).putInt(2).put(entries)),
                frame(85, ByteBuffer.allocate(64).putInt(1).putInt(2).put(entries)),
                frame(87, IncomingMessage.REQUEST, ByteBuffer.allocate(64).putInt(4).put((byte) 2).put(text)),
        };
        for (byte[] sent : frames) {
            IncomingMessage received = processor.decode(sent);
            assertArrayEquals("type " + sent[0], sent, received.getBytes());
        }
    }

    @Test
    public void unknownTypesFormsAndTruncatedFramesAreRefused() {
        // Short or unrecognised frames, including a lone type byte, must yield null rather than a
        // message.
        assertNull(processor.decode(new byte[] {5, 0, 1}));
        assertNull(processor.decode(new byte[] {14, 0}));
        assertNull(processor.decode(new byte[] {38, 7, 0, 0, 0, 1}));
        assertNull(processor.decode(new byte[] {38}));
        byte[] paint = frame(49, shape().put((byte) 1).put((byte) 4).put((byte) 3).putInt(7));
        // The valid type-49 frame from the previous test, cut to its first 20 bytes, must be
        // refused, so decode has to check lengths before reading fields.
        assertNull(processor.decode(Arrays.copyOf(paint, 20)));
        // Differs from text only in its leading value, 40 instead of 6, while the array is still 6
        // bytes long; a frame built from it must be refused.
        byte[] overlong = {0, 0, 0, 40, 0, 'a'};
        assertNull(processor.decode(frame(32, IncomingMessage.REQUEST, ByteBuffer.allocate(64).put(overlong).put(overlong).put(overlong).putInt(3))));
        // A type-75 body whose final byte is 99 must also be refused.
        assertNull(processor.decode(frame(75, ByteBuffer.allocate(16).put((byte) 1).putInt(1).putInt(5).put((byte) 99))));
    }
}
