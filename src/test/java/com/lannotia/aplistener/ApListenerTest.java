/*
 * End-to-end Robolectric tests of the ApListener service against a local Relay stub. Each test
 * starts the service with a session handle, drives the session through relay commands, and watches
 * both the session state stored in SessionPreferences and the SignalMessages the relay receives.
 * The cases are the opening exchange, query and chat answers, chat through the in-session screen,
 * reconnect-or-end after a dropped link, the starter's restart in DISASTER mode, and a handle with
 * an unrecognised scheme. Ending a session tears the app down on another thread, so tests that run
 * a session wait for that teardown before returning.
 */
package com.lannotia.aplistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tool.service.RemoteControlToolTest.await;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.fields.RawBytesValue;
import app.reconnect.ReconnectActivity;
import app.session.SessionPreferences;
import app.session2.SessionStarter;
import app.signal.SignalMessage;
import app.signal.SignalType;
import app.support.ConfigCache;
import com.att.rs.R;
import com.lannotia.aplistener.messages.ChatMessages;
import com.lannotia.views.InSessionActivity;
import session.SessionLayerEvents;
import stubs.relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class ApListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new relay is made before each test and closed after it, so received messages never carry
     * over between tests.
     */
    private Relay relay;

    @Before
    public void startRelay() throws Exception {
        // The app's singletons outlive each test's Application; start from this one's.
        SessionPreferences.clearInstance();
        // Created with port 0, and the port actually used is read back with getPort when building
        // handles; its log goes to standard out.
        relay = new Relay(0, System.out);
    }

    @After
    public void stopRelay() throws Exception {
        relay.close();
    }

    private void start(String handle) {
        Intent intent = new Intent(context, ApListener.class);
        // The mode is stored as an int ordinal, the same form awaitTeardown and the starter test
        // read back.
        intent.putExtra("APLISTENER_MODE", ApListener.ListenerMode.TECHiNICIAN_INIT.ordinal());
        intent.putExtra("SESSION_HANDLE", handle);
        // Creates the service and delivers one start command; the session's later progress is
        // observed by polling.
        Robolectric.buildService(ApListener.class, intent).create().startCommand(0, 1);
    }

    private void awaitState(SessionLayerEvents expected, long timeoutMs) throws InterruptedException {
        // Polls the stored session state every 50 ms until it equals the expected ordinal or time
        // runs out, then asserts, so a timeout fails showing the last state seen.
        long end = System.currentTimeMillis() + timeoutMs;
        while (SessionPreferences.getInstance(context).getApSessionState() != expected.ordinal()
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected.ordinal(), SessionPreferences.getInstance(context).getApSessionState());
    }

    /** A session's end tears the app down on a thread of its own; the next test starts after it. */
    private void awaitTeardown() throws InterruptedException {
        await(() -> {
            // Drains recorded service starts until one carries mode NONE, which marks the
            // teardown's start; starts drained before it are discarded.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getIntExtra("APLISTENER_MODE", -1) == ApListener.ListenerMode.NONE.ordinal()) {
                    return true;
                }
            }
            return false;
        });
        // Then waits until no thread's stack contains a method named closeApp, so the teardown has
        // finished before the next test begins.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getMethodName().equals("closeApp"))));
    }

    /**
     * Discards messages of other signal types; each poll waits up to 10 seconds, and the helper
     * fails once a poll comes back empty.
     */
    private SignalMessage next(SignalType signal) throws InterruptedException {
        for (SignalMessage message; (message = relay.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (message.signal == signal) {
                return message;
            }
        }
        throw new AssertionError("no " + signal);
    }

    @Test
    public void sessionOpensAnswersQueriesAndChatThenEndsOnPeerDisconnect() throws Exception {
        start("tcp://127.0.0.1:" + relay.getPort() + "/session-1");

        SignalMessage auth = next(SignalType.AUTH);
        // The AUTH message must carry the full handle as its connection identifier.
        assertEquals("tcp://127.0.0.1:" + relay.getPort() + "/session-1", auth.getParam("CONNECTIONIDENTIFIER").value.toString());
        next(SignalType.ACK);
        awaitState(SessionLayerEvents.OPEN, 5000);

        // The relay acts on text commands; the answer to the query is taken to be the next ACK.
        relay.command("get capabilities");
        SignalMessage answer = next(SignalType.ACK);
        assertTrue(answer.getParam("QUERY_RESULT").value.toString().contains("Assist.Device.Capabilities"));

        relay.command("chat hello");
        SignalMessage reply = next(SignalType.MESSAGE);
        assertEquals("3", reply.getParam("MESSAGE_TYPE").value.toString());
        // The incoming chat must also be published in ConfigCache under CHAT_MESSAGE_NEW, with a
        // sender object under SESSION_CHAT_SENDER.
        assertEquals("hello", ((ChatMessages.Chat) ConfigCache.getObject("CHAT_MESSAGE_NEW")).msgContent);
        assertNotNull(ConfigCache.getObject("SESSION_CHAT_SENDER"));

        relay.command("disconnect");
        next(SignalType.ACK);
        // After the peer disconnects, the listener ACKs and must return to IDLE within 10 seconds.
        awaitState(SessionLayerEvents.IDLE, 10000);
        awaitTeardown();
    }

    @Test
    public void userAndTechnicianChatOnTheInSessionScreen() throws Exception {
        // Cleared first, so the await below only succeeds on participants fetched in this session.
        ConfigCache.remove("session.participants");
        start("tcp://127.0.0.1:" + relay.getPort() + "/session-4");
        awaitState(SessionLayerEvents.OPEN, 10000);
        relay.command("participants");
        // The participants command must lead the listener to send a GET; the screen is built only
        // once the participants have landed in ConfigCache.
        next(SignalType.GET);
        await(() -> ConfigCache.getObject("session.participants") != null);
        InSessionActivity screen = Robolectric.buildActivity(InSessionActivity.class).setup().get();

        // Empty text is the sender's to refuse: the next MESSAGE at the relay is the user's text.
        screen.findViewById(R.id.chat_send).performClick();
        ((TextView) screen.findViewById(R.id.chat_text)).setText("hello there");
        screen.findViewById(R.id.chat_send).performClick();
        SignalMessage sent = next(SignalType.MESSAGE);
        // The user's text goes out FROM "0" TO "1", with the payload encoded as UTF-16LE.
        assertEquals("0", sent.getParam("FROM").value.toString());
        assertEquals("1", sent.getParam("TO").value.toString());
        assertEquals("hello there", new String(((RawBytesValue) sent.getParam("PAYLOAD").value).getValue(), StandardCharsets.UTF_16LE));
        // The sender keeps the chat in the history after sending it; the technician's chat waits for that.
        await(() -> ConfigCache.getObjectOrDefault("CHAT_MESSAGES_SESSION", null) != null);

        relay.command("chat hi");
        TextView chats = screen.findViewById(R.id.chat_messages);
        await(() -> chats.getText().toString().contains("Technician: hi"));
        assertTrue(chats.getText().toString().contains("You: hello there"));
        // Iterates a snapshot array rather than the live list; every chat stored from participant
        // 0 must have recipient -1, though the wire message carried TO "1".
        for (ChatMessages.Chat chat : ((ChatMessages) ConfigCache.getObject("CHAT_MESSAGES_SESSION")).messages.toArray(new ChatMessages.Chat[0])) {
            if (chat.from == 0) {
                assertEquals(-1, chat.to);
            }
        }
        relay.command("disconnect");
        awaitState(SessionLayerEvents.IDLE, 10000);
        awaitTeardown();
    }

    @Test
    public void droppedLinkAsksTheUserWhoReconnectsOrEnds() throws Exception {
        start("tcp://127.0.0.1:" + relay.getPort() + "/session-5");
        awaitState(SessionLayerEvents.OPEN, 10000);
        // Discards the opening's messages, so the AUTH looked for below can only come from the
        // reconnect.
        relay.received.clear();

        relay.command("drop");
        // A drop must start ReconnectActivity, and accepting must lead to a fresh AUTH and a
        // reopened session.
        reconnectScreen().findViewById(R.id.buttonAccept).performClick();
        await(() -> {
            // poll() returns at once; the lambda returns false until an AUTH has been seen among
            // the messages that have arrived.
            for (SignalMessage message; (message = relay.received.poll()) != null; ) {
                if (message.signal == SignalType.AUTH) {
                    return true;
                }
            }
            return false;
        });
        awaitState(SessionLayerEvents.OPEN, 10000);

        relay.command("drop");
        // Declining the second prompt must end the session at IDLE, followed by teardown.
        reconnectScreen().findViewById(R.id.buttonDecline).performClick();
        await(() -> SessionPreferences.getInstance(context).getApSessionState() == SessionLayerEvents.IDLE.ordinal());
        awaitTeardown();
    }

    private ReconnectActivity reconnectScreen() throws InterruptedException {
        // Waits for a started activity, takes it, checks it targets ReconnectActivity, and builds
        // that screen from the same intent so it sees the listener's extras.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReconnectActivity.class.getName(), asked.getComponent().getClassName());
        return Robolectric.buildActivity(ReconnectActivity.class, asked).setup().get();
    }


    @Test
    public void starterStartsTheListenerAndRestoresInDisasterMode() {
        SessionStarter starter = new SessionStarter(context);

        // Robolectric records started services without creating them, so only the intents the
        // starter fires are checked and nothing needs to listen at port 7000.
        assertTrue(starter.startSession("tcp://127.0.0.1:7000/session-3", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApListener.ListenerMode.TECHiNICIAN_INIT.ordinal(), started.getIntExtra("APLISTENER_MODE", -1));

        // startSessionIfNeeded must relaunch the service in DISASTER mode with the same handle
        // given to the earlier startSession.
        assertTrue(starter.startSessionIfNeeded());
        Intent restored = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApListener.ListenerMode.DISASTER.ordinal(), restored.getIntExtra("APLISTENER_MODE", -1));
        assertEquals("tcp://127.0.0.1:7000/session-3", restored.getStringExtra("SESSION_HANDLE"));
    }

    @Test
    public void handleNamingNoChannelEndsIdle() throws Exception {
        // A handle with an unrecognised scheme must leave the state IDLE, reset the stored handle
        // to NO_HANDLE, and still go through teardown.
        start("xyz://127.0.0.1:" + relay.getPort() + "/session-2");

        awaitState(SessionLayerEvents.IDLE, 10000);
        assertEquals(SessionPreferences.NO_HANDLE, SessionPreferences.getInstance(context).getSessionHandle());
        awaitTeardown();
    }
}
