/*
 * Robolectric tests for screen sharing and remote control. The streaming engines send through a
 * recording MessageBus, and each test counts or inspects what reached it; other tests check a
 * helper directly: band comparison, key mapping, encoder profile fitting, overlay drawing and
 * accessibility reporting. Tests that need the remote stub install it first and idle the main
 * looper before going on.
 */
package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import accessibilityservice.ScreenLayoutService;
import acl.AclManager;
import app.packets.AlertCodec;
import protocol.SecurityNotification;
import app.bearer.IncomingMessage;
import app.input.KeyMapper;
import app.messages.EventListener;
import app.overlay.MessageRegistry;
import app.overlay.OverlayController;
import bearer.BearerMessageProcessor;
import capture.RemoteCaptureHelper;
import com.lannotia.core.ApNative;
import com.lannotia.remotecontrol.RemoteControl;
import com.lannotia.remotecontrol.overlay.OverlayService;
import remotestub.RemoteControlConnection;
import remotestub.StubDiscovery;
import start.StartApp;
import stubs.remote.RemoteStubService;
import tool.service.MessageBus;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs the remote stub stand-in as the host's stub package, bound as the system would. */
    private void installRemoteStub() {
        StartApp.installRemoteStub(app);
        RemoteCaptureHelper.capture(app, 8, 8);
        // Idling runs the work that the install and capture posted to the main thread, so the stub
        // is usable before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records every sent message in order and ignores registrations, so tests can count what was
     * sent by type.
     */
    private static class Bus implements MessageBus {
        final List<IncomingMessage> sent = new ArrayList<>();

        @Override
        public void send(IncomingMessage message) {
            sent.add(message);
        }

        @Override
        public void register(byte type, EventListener listener) {
        }

        /**
         * Counts the recorded messages whose type equals the argument; for example, two type-18
         * messages and one type-4 message give count(18) == 2.
         */
        int count(int type) {
            int n = 0;
            for (IncomingMessage message : sent) {
                n += message.getType() == type ? 1 : 0;
            }
            return n;
        }
    }

    /** One poll as ScreenStreamer's loop runs it: changes first, then the changed bands. */
    private static void poll(BitmapCompareStreamAlgorithm engine) {
        // Bands are fetched only when getStatus reports 0, and they are fetched for the engine's
        // current rotation.
        if (engine.getStatus(false) == 0) {
            engine.getParamValue(engine.getRotation());
        }
    }

    @Test
    public void bitmapEngineSendsOrientationFirstFrameThenOnlyChangedBands() {
        installRemoteStub();
        Bus bus = new Bus();
        BitmapCompareStreamAlgorithm engine = new BitmapCompareStreamAlgorithm(app, bus);
        // A resize of 50 must halve the frame width, which the check below expects: a
        // 1080-pixel-wide display gives 540.
        engine.changeParam(ImageStreamAlgorithm.ImageParameter.IMAGE_RESIZE, 50, 0);

        poll(engine);
        // The first poll sends one type-38 and one type-4 message plus at least one type-18 band.
        // The second message sent is read as the first frame, with its width as a big-endian int
        // at byte offset 2.
        assertEquals(1, bus.count(38));
        assertEquals(1, bus.count(4));
        IncomingMessage first = bus.sent.get(1);
        int width = ByteBuffer.wrap(first.getBytes(), 2, 4).getInt();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, width);
        assertTrue(bus.count(18) > 0);

        // After the log is cleared, a poll of the unchanged screen must send no type-18 band.
        bus.sent.clear();
        poll(engine);
        assertEquals(0, bus.count(18));

        Bitmap changed = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        changed.eraseColor(Color.RED);
        // A solid red screen differs from the last capture, so bands are sent again. The screen is
        // set back to null after the check.
        RemoteStubService.setScreen(changed);
        poll(engine);
        assertTrue(bus.count(18) > 0);
        RemoteStubService.setScreen(null);
    }

    @Test
    public void bandsComeInTheRequestedImageFormat() {
        installRemoteStub();
        Bus bus = new Bus();
        BitmapCompareStreamAlgorithm engine = new BitmapCompareStreamAlgorithm(app, bus);
        // PNG is requested by its format code.
        engine.changeParam(ImageStreamAlgorithm.ImageParameter.IMAGE_FORMAT, ScreenStreamControl.ImageFormat.PNG.getCode(), 0);

        poll(engine);
        assertTrue(bus.count(18) > 0);
        for (IncomingMessage message : bus.sent) {
            if (message.getType() == 18) {
                // ISO-8859-1 maps each byte to one char, so the PNG signature bytes 0x89 'P' 'N'
                // 'G' survive unchanged and contains can find them.
                String band = new String(message.getBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(band.contains("\u0089PNG"));
            }
        }
    }

    @Test
    public void blackListedAppGetsASecurityNotificationInsteadOfFrames() {
        Bus bus = new Bus();
        ScreenStreamer streamer = new ScreenStreamer(1, app, bus, ScreenStreamControl.ImageFormat.JPEG);
        AclManager.AclEntry entry = new AclManager.AclEntry();
        entry.appName = "Bank";
        entry.packageName = "com.example.bank";
        entry.listType = AclManager.AclListType.BLACK_LIST;

        // Reporting a black-listed entry with true must produce exactly one type-51 message, and
        // it must carry the BLOCK code.
        streamer.onAccessControlChanged(entry, true);

        assertEquals(1, bus.count(51));
        for (IncomingMessage message : bus.sent) {
            if (message.getType() == 51) {
                // Each type-51 message must be an AlertCodec.PostMessage; a failed cast fails the
                // test.
                assertEquals(SecurityNotification.NotificationType.BLOCK.getCode(),
                        ((AlertCodec.PostMessage) message).getAlertCode());
            }
        }
    }

    @Test
    public void installedRemoteStubIsFoundAndInjectsInput() {
        installRemoteStub();
        // Once the stub is installed, findConnectedStub must report status 200.
        assertEquals(200, StubDiscovery.findConnectedStub(app).status);

        KeyEvent home = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        assertTrue(RemoteControlConnection.getInstance(app).injectInput(home));
        // The HOME key must appear among the events the stub service recorded, which shows it went
        // through the connection.
        assertTrue(RemoteStubService.getInjected().contains(home));
    }

    @Test
    public void profileIsAdjustedToWhatTheEncoderSupports() {
        // The encoder is VP8, limited to 1280x720, with surface input only.
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1280, 720))
                .setIsEncoder(true)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build();
        EncodingProfile profile = new EncodingProfile(VideoProfileAdjuster.FULL_HD_PROFILE);

        // adjustProfile must fit the size within 1280x720 and keep the ratio within 0.05 of 16:9;
        // 1280x720 itself gives 1.778, exactly 16/9.
        VideoProfileAdjuster.adjustProfile(capabilities.getVideoCapabilities(), profile);

        assertTrue(profile.getSize().getWidth() <= 1280 && profile.getSize().getHeight() <= 720);
        assertEquals(16 / 9f, profile.getSize().getWidth() / (float) profile.getSize().getHeight(), 0.05f);
    }

    @Test
    public void bandComparisonListsAndCopiesOnlyChangedBands() {
        byte[] previous = new byte[12];
        byte[] current = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2};
        int[] changed = new int[3];

        // With a band length of 4, the 12 bytes form three bands. Band 1 differs at byte 4 and
        // band 2 at byte 11, so compare returns 2 and writes 1 and 2 first in changed. It also
        // copies current into previous, so a second compare finds no change.
        assertEquals(2, ApNative.compare(previous, current, 4, changed));
        assertArrayEquals(new int[] {1, 2, 0}, changed);
        assertArrayEquals(current, previous);
        assertEquals(0, ApNative.compare(previous, current, 4, changed));
    }

    @Test
    public void keysMapToAndroidCodesWithoutStoredMappings() {
        assertEquals(29, KeyMapper.mapKeyCode('a', false));
        assertEquals(19, KeyMapper.mapKeyCode(2, false));
        assertEquals(22, KeyMapper.mapKeyCode(5, false));
        assertEquals(3, KeyMapper.mapKeyCode(7, false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brushBlockDrawsOnAnOverlayLayer() throws Exception {
        OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
        OverlayService.OverlayBinder binder = (OverlayService.OverlayBinder) service.onBind(new Intent());
        // Registering the binder with the shadow makes any bindService for OverlayService receive
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverlayService.class), binder);
        OverlayController controller = new OverlayController(Robolectric.buildService(RemoteControl.class).create().get());
        AtomicReference<Object> bound = new AtomicReference<>();
        // getOverlay runs on its own thread while this thread idles the main looper every 10 ms,
        // so work posted to the main thread can run before getOverlay returns.
        Thread binding = new Thread(() -> bound.set(controller.getOverlay()));
        binding.start();
        while (binding.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ByteBuffer body = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        // Four little-endian doubles take 32 bytes. order() affects only later writes, so the six
        // single bytes and four big-endian ints that follow bring the body to 54 bytes.
        body.putDouble(10).putDouble(20).putDouble(0).putDouble(0).order(ByteOrder.BIG_ENDIAN);
        body.put((byte) 0xff).put((byte) 0xff).put((byte) 0).put((byte) 0).put((byte) 2).put((byte) 1)
                .putInt(5).putInt(0).putInt(0).putInt(7);
        // The frame is type byte 47, a zero byte and the 54 written body bytes, 56 in all;
        // body.position() limits the copy to the bytes actually written.
        byte[] frame = new byte[2 + body.position()];
        frame[0] = 47;
        System.arraycopy(body.array(), 0, frame, 2, body.position());
        controller.dispatchCommand(new BearerMessageProcessor(MessageRegistry.getInstance()).decode(frame));

        assertEquals(binder, bound.get());
        // Pixel (20, 40) of layer 7 must no longer be 0, the value of an untouched pixel in a new
        // bitmap.
        assertNotEquals(0, binder.getLayer(7).getBitmap().getPixel(20, 40));
    }

    @Test
    public void accessibilityServiceReportsTheForegroundActivity() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        ScreenLayoutService service = Robolectric.buildService(ScreenLayoutService.class).create().get();
        // The system's part: it connects the enabled accessibility service.
        java.lang.reflect.Method connected = ScreenLayoutService.class.getDeclaredMethod("onServiceConnected");
        // setAccessible lets the test call onServiceConnected, which the AccessibilityService
        // declares protected.
        connected.setAccessible(true);
        connected.invoke(service);
        AtomicReference<String> reported = new AtomicReference<>();
        service.addListener((event, activity) -> reported.set(activity));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.mail");
        event.setClassName("com.example.mail.Inbox");

        service.onAccessibilityEvent(event);

        // The activity is reported as the package, a slash, and the class name cut to begin with a
        // dot, because the class lies inside that package.
        assertEquals("com.example.mail/.Inbox", reported.get());
    }
}
