/*
 * Runs the remote-control tool against a Relay that plays the technician side over TCP. Before
 * each test, the RemoteControl binder is registered for binding, ApListener is started in
 * technician-init mode with a session handle pointing at the relay, and the test waits until the
 * session is OPEN. Tests then send relay commands, accept or decline the consent screen, and read
 * the app's replies from relay.received through next and bearer. Both helpers consume and drop
 * every message that doesn't match. Tool state is watched through ConfigCache, and await keeps the
 * main looper running meanwhile so work posted to it executes.
 */
package tool.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.lannotia.aplistener.ApListener;
import com.lannotia.remotecontrol.RemoteControl;
import com.lannotia.remotecontrol.dialogs.Acl;
import com.lannotia.remotecontrol.overlay.OverlayService;
import com.lannotia.views.SvcReqUserConsentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import accessibilityservice.ScreenLayoutService;
import acl.AclStore;

import app.fields.ByteArrayValue;
import app.fields.UInt16Value;
import app.session.SessionPreferences;
import app.signal.SignalMessage;
import app.signal.SignalType;
import app.support.ConfigCache;
import com.att.rs.R;
import protocol.SecurityNotification;
import session.SessionLayerEvents;
import start.StartApp;
import stubs.relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlToolTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Relay relay;

    /** Waits, running the main looper as the system would, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds; met holds the last evaluation, so the assert
        // fails if the deadline passes first.
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(met);
    }

    /** The next signal that the relay receives and that the test wants. */
    private SignalMessage next(Predicate<SignalMessage> wanted) throws InterruptedException {
        // A one-element array lets the lambda hand back the match, since it cannot assign a local
        // variable.
        SignalMessage[] found = new SignalMessage[1];
        await(() -> {
            // Drains the queue as it searches: messages that don't match are discarded, so a later
            // call can't see them.
            for (SignalMessage m; (m = relay.received.poll()) != null; ) {
                if (wanted.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private SignalMessage next(SignalType signal) throws InterruptedException {
        return next(m -> m.signal == signal);
    }

    @Before
    public void openSession() throws Exception {
        SessionPreferences.clearInstance();
        relay = new Relay(0, System.out);
        // The system's part of binding: RemoteControl runs and hands back its binder.
        RemoteControl service = Robolectric.buildService(RemoteControl.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteControl.class),
                service.onBind(new Intent()));
        Intent intent = new Intent(app, ApListener.class);
        // The mode travels as its ordinal, and the handle's port is the one the relay listens on.
        intent.putExtra("APLISTENER_MODE", ApListener.ListenerMode.TECHiNICIAN_INIT.ordinal());
        intent.putExtra("SESSION_HANDLE", "tcp://127.0.0.1:" + relay.getPort() + "/tools");
        Robolectric.buildService(ApListener.class, intent).create().startCommand(0, 1);
        // Waits until ApListener has recorded the OPEN session state in SessionPreferences.
        await(() -> SessionPreferences.getInstance(app).getApSessionState() == SessionLayerEvents.OPEN.ordinal());
        // The app sends its ACK to PEER_CONNECT_REQ just before OPEN: it may not have reached the relay yet.
        next(SignalType.ACK);
    }

    @After
    public void closeRelay() throws Exception {
        relay.close();
    }

    private SvcReqUserConsentActivity consentScreen() throws InterruptedException {
        // The consent screen is started from the application context, so the test waits for an
        // activity start there and checks that it is the consent screen before building it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SvcReqUserConsentActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(SvcReqUserConsentActivity.class, shown).setup().get();
    }

    @Test
    public void acceptedRequestOpensTheToolAndDisconnectClosesIt() throws Exception {
        relay.command("toolreq");
        consentScreen().findViewById(R.id.buttonAccept).performClick();

        SignalMessage ack = next(SignalType.ACK);
        // The module id travels as 16 bits; masking with 0xffff turns a sign-extended -32767 back
        // into 0x8001 (32769).
        assertEquals(0x8001, ((UInt16Value) ack.getParam("MODULEID").value).getValue().intValue() & 0xffff);
        // The key ends in -32767, which is 0x8001 read as a signed short; the default IDLE keeps a
        // missing entry from passing as OPEN.
        await(() -> ConfigCache.getEnumOrDefault("ToolState:-32767", SessionLayerEvents.IDLE) == SessionLayerEvents.OPEN);

        relay.command("tooldisconnect");
        // Only the ACK whose source is the tool's own address answers the disconnect.
        next(m -> m.signal == SignalType.ACK && m.source == (short) 0x8001);
        // Here the default is OPEN, so the wait can end only once the state really is IDLE.
        await(() -> ConfigCache.getEnumOrDefault("ToolState:-32767", SessionLayerEvents.OPEN) == SessionLayerEvents.IDLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void technicianDrawingsPaintTheOverlayUntilDismissed() throws Exception {
        OverlayService overlay = Robolectric.buildService(OverlayService.class).create().get();
        // Registering this binder for OverlayService intents lets the test read the same layers
        // the app paints.
        OverlayService.OverlayBinder layers = (OverlayService.OverlayBinder) overlay.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OverlayService.class),
                new ComponentName(app, OverlayService.class), layers);
        relay.command("toolreq");
        consentScreen().findViewById(R.id.buttonAccept).performClick();
        await(() -> ConfigCache.getEnumOrDefault("ToolState:-32767", SessionLayerEvents.IDLE) == SessionLayerEvents.OPEN);

        // The stream's coordinates are half the screen's: the filled square covers 10..60 on the layer.
        relay.command("paint 4 ffff00 filled 5 5 30 30");
        // Pixel (50, 50) lies inside the 10..60 square; 0xffffff00 is the colour ffff00 with full
        // alpha.
        await(() -> layers.getLayer(4).getBitmap().getPixel(50, 50) == 0xffffff00);
        relay.command("dismiss -1");
        // After dismiss -1 the pixel reads 0, which is fully transparent.
        await(() -> layers.getLayer(4).getBitmap().getPixel(50, 50) == 0);
    }

    /** The next frame that the tool sends the relay with this bearer type. */
    private byte[] bearer(int type) throws InterruptedException {
        // A frame's first byte is its bearer type; BoS messages of other types are consumed and
        // lost.
        return frame(next(m -> m.signal == SignalType.BoS && frame(m)[0] == type));
    }

    private static byte[] frame(SignalMessage bos) {
        return ((ByteArrayValue) bos.getParam("BOS").value).getData();
    }

    @Test
    public void managedAclBlocksAsksTheUserAndHidesPasswordFields() throws Exception {
        // Writes enrollment mode 5 and an ACL with Bank black-listed and Mail grey-listed, into
        // the same preferences that StartApp.provision writes.
        app.getSharedPreferences("SESSION_PREF", 0).edit().putInt("device.hub.enrollment.mode", 5).commit();
        app.getSharedPreferences("acl", 0).edit().putString("acl.entries", "[{appName:Bank,packageName:com.example.bank,listType:BLACK_LIST},"
                + "{appName:Mail,packageName:com.example.mail,listType:GREY_LIST}]").commit();
        Field store = AclStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // Clears the AclStore singleton so that the entries above are read afresh; finally clears
        // it again so no later test sees this list.
        store.set(null, null);
        ScreenLayoutService layout = StartApp.connectScreenLayoutService();
        try {
            relay.command("toolreq");
            consentScreen().findViewById(R.id.buttonAccept).performClick();
            await(() -> ConfigCache.getEnumOrDefault("ToolState:-32767", SessionLayerEvents.IDLE) == SessionLayerEvents.OPEN);

            StartApp.front(app, layout, "com.example.bank/.Main");
            // Byte 3 of a type-51 frame carries the notification code, and the frame ends with the
            // blocked app's name.
            byte[] blocked = bearer(51);
            assertEquals(SecurityNotification.NotificationType.BLOCK.getCode(), blocked[3]);
            assertTrue(new String(blocked).endsWith("Bank"));

            StartApp.front(app, layout, "com.example.mail/.Inbox");
            assertEquals(SecurityNotification.NotificationType.ACL.getCode(), bearer(51)[3]);
            // The flag command leads to the Acl dialog; answering Yes makes the tool send the
            // three-byte type-37 frame.
            relay.command("flag");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent asked = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(Acl.class, asked).setup().get().findViewById(R.id.buttonYes).performClick();
            assertArrayEquals(new byte[] {37, 2, 0}, bearer(37));

            StartApp.report(app, layout, AccessibilityEvent.TYPE_VIEW_FOCUSED, "android.widget.EditText", true);
            // Focus on a password field makes the tool send a type-41 frame, and waiting for that
            // frame is the check.
            bearer(41);
            relay.command("tooldisconnect");
            await(() -> ConfigCache.getEnumOrDefault("ToolState:-32767", SessionLayerEvents.OPEN) == SessionLayerEvents.IDLE);
        } finally {
            store.set(null, null);
            // The accessibility service is destroyed even when an assert fails.
            layout.onDestroy();
        }
    }

    @Test
    public void deniedRequestIsNakedAndUnknownModuleToo() throws Exception {
        relay.command("toolreq");
        consentScreen().findViewById(R.id.buttonDecline).performClick();
        assertNotNull(next(SignalType.NAK).getParam("AUTHENTICATE"));

        relay.command("toolreq 0x8009");
        // With module 0x8009 the request is refused with a NAK that carries DESTINATIONUNREACHABLE
        // instead.
        assertNotNull(next(SignalType.NAK).getParam("DESTINATIONUNREACHABLE"));
    }
}
