/*
 * Talks to the tool service directly through its binder interface, with no network involved. The
 * test registers a client Messenger, sends SignalMessages to the Messenger the tool returns, and
 * checks each reply. Replies arrive on a separate HandlerThread and are queued, so the test thread
 * can block on them with a timeout. The tests check that the tool's answer depends on its session
 * state, that a malformed AUTH doesn't stop it, and that registration is refused to other uids.
 */
package tool.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.lannotia.remotecontrol.RemoteControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.fields.AsciiStringValue;
import app.fields.RawBytesValue;
import app.fields.UnicodeStringValue;
import app.messages.MessageFactory;
import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;

@RunWith(RobolectricTestRunner.class)
public class ToolSessionRulesTest {

    private final BlockingQueue<SignalMessage> replies = new LinkedBlockingQueue<>();
    private ToolService tool;
    private Messenger client;

    @Before
    public void bindTool() {
        RemoteControl service = Robolectric.buildService(RemoteControl.class).create().get();
        // Wraps the binder that RemoteControl returns as a ToolService proxy, as a bound client
        // would see it.
        tool = ToolService.ToolServiceStub.asInterface(service.onBind(new Intent()));
        HandlerThread thread = new HandlerThread("client");
        thread.start();
        // The handler runs on its own thread, so replies arrive while the test thread waits in
        // exchange.
        client = new Messenger(new Handler(thread.getLooper(), message -> {
            replies.add(message.getData().getParcelable("tool.msg.arg.signal_message"));
            return true;
        }));
    }

    private SignalMessage request(SignalType signal) {
        // Source -32768 is 0x8000 read as a signed short; the destination is the tool 0x8001.
        SignalMessage message = new SignalMessage((short) -32768);
        message.destination = (short) 0x8001;
        message.signal = signal;
        SignalParam<AsciiStringValue> uri = new SignalParam<>("URI", new AsciiStringValue());
        uri.value.setValue("console://technician");
        message.addParam(uri);
        return message;
    }

    private SignalMessage exchange(Messenger session, SignalMessage message) throws Exception {
        session.send(MessageFactory.createSignalMessage(message));
        // Waits at most 5 seconds; the reply must reference the sequence of the message it
        // answers.
        SignalMessage reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals(message.sequence, reply.refSequence);
        return reply;
    }

    @Test
    public void toolAnswersByItsSessionState() throws Exception {
        Messenger session = tool.registerMessenger(1, client);

        // Disconnect before any request is refused, a request is accepted once, a second request
        // while open is refused, and disconnect then succeeds; NEG_REQ gets ERROR.
        assertEquals(SignalType.NAK, exchange(session, request(SignalType.TOOL_SVC_DISCONNECT)).signal);
        assertEquals(SignalType.ACK, exchange(session, request(SignalType.TOOL_SVC_REQ)).signal);
        assertEquals(SignalType.NAK, exchange(session, request(SignalType.TOOL_SVC_REQ)).signal);
        assertEquals(SignalType.ACK, exchange(session, request(SignalType.TOOL_SVC_DISCONNECT)).signal);
        assertEquals(SignalType.ERROR, exchange(session, request(SignalType.NEG_REQ)).signal);
    }

    @Test
    public void authLackingAParamIsAnsweredAndTheToolGoesOn() throws Exception {
        Messenger session = tool.registerMessenger(3, client);
        SignalMessage auth = request(SignalType.AUTH);
        UnicodeStringValue scheme = new UnicodeStringValue();
        scheme.setValue("console");
        auth.addParam(new SignalParam<>("AUTHENTICATE", scheme));
        RawBytesValue payload = new RawBytesValue();
        payload.setExtra(new byte[] {1, 2});
        auth.addParam(new SignalParam<>("PAYLOAD", payload));

        // An AUTH with AUTHENTICATE and PAYLOAD but missing a required param gets a NAK with
        // INSUFFICIENTPARAMS, and the tool still accepts a request afterwards.
        SignalMessage reply = exchange(session, auth);
        assertEquals(SignalType.NAK, reply.signal);
        assertTrue(reply.hasParam("INSUFFICIENTPARAMS"));
        assertEquals(SignalType.ACK, exchange(session, request(SignalType.TOOL_SVC_REQ)).signal);
    }

    @Test
    public void onlyThisProcessMayRegister() throws Exception {
        // A caller whose uid differs from this process's gets null; the uid is restored before
        // registering again.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertNull(tool.registerMessenger(2, client));
        ShadowBinder.setCallingUid(Process.myUid());
        assertNotNull(tool.registerMessenger(2, client));
    }
}
