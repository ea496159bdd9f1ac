/*
 * Encodes video with a MediaCodec encoder on a dedicated looper thread and hands each encoded
 * buffer to a listener, prefixed by a 12-byte size-and-timestamp header. start spawns the thread,
 * waits for its handler, then queues create and start messages and blocks until the codec is
 * running or has failed. updateConfiguration likewise queues a stop-reconfigure-restart and blocks
 * on updatePending. Frames written to the surface from getInputSurface are latched on the encoder
 * thread and drawn, or replaced by a solid colour, into an EGL window surface wrapping the codec's
 * input. Rendering is throttled by a redraw delay and by the count of encoded frames the consumer
 * has not yet acknowledged.
 */
package app.screen;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import logging.Logger;
import b3.EglCore;
import b3.TextureDrawer;
import b3.TextureSource;
import b3.WindowSurface;
import streaming.ImageFrame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SurfaceVideoEncoder is a surface encoder that leverages Android's built-in
 * MediaCodec for encoding frames.
 */
public class SurfaceVideoEncoder extends MediaCodec.Callback
        implements Runnable, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Writes the low four bytes of value, least significant first; for example 0x01020304 at index
     * 0 gives 04 03 02 01. The caller must keep index + 4 within the buffer.
     */
    private static void writeIntLittleEndian(byte[] buffer, int index, int value) {
        for (int i = 0; i < 4; i += 1) {
            buffer[i + index] = (byte) (value >> (i * 8));
        }
    }

    /**
     * Same layout over eight bytes, used for the presentation time in microseconds; shifting a
     * long keeps the upper 32 bits.
     */
    private static void writeLongLittleEndian(byte[] buffer, int index, long value) {
        for (int i = 0; i < 8; i += 1) {
            buffer[i + index] = (byte) (value >> (i * 8));
        }
    }

    /**
     * Logs every codec name the list reports, as a diagnostic when no encoder matched the
     * requested format.
     */
    private static void logSupportedCodecs(MediaCodecList mediaCodecList) {
        if (mediaCodecList == null) return;
        Logger.info("Device Supported Codecs");
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            Logger.info(codecInfo.getName());
        }
    }

    /**
     * Receives each encoded buffer as a new array holding the 12-byte header followed by the codec
     * output, with the output size, whether the codec flagged a key frame, and the presentation
     * time in milliseconds.
     */
    public interface OutputListener {
        void onEncodedFrame(Size frameSize, boolean keyFrame, long timestampMS, byte[] frame);
    }

    /**
     * Called with the first output presentation time, in microseconds, that is later than the
     * armed solid-colour timestamp; firstTimestampUs is reset to 0 before the call.
     */
    public interface TimestampListener {
        void onTimestamp(long timestampUs);
    }

    /**
     * Read on the codec callback thread for every output buffer; while null, encoded buffers are
     * discarded and pendingFrames is not incremented.
     */
    private OutputListener outputListener;

    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;

    /**
     * windowSurface wraps inputSurface so GL draws become codec input, and textureDrawer with
     * textureId draws the latched SurfaceTexture frame. All of these are created in setupEgl and
     * cleared in releaseEgl on the encoder thread.
     */
    private WindowSurface windowSurface;
    private TextureDrawer textureDrawer;
    private EGLContext eglContext;

    private EglCore eglCore;

    /**
     * inputSurface comes from the codec and is fed only through EGL; previewSurface wraps
     * surfaceTexture and is what getInputSurface hands to callers.
     */
    private Surface inputSurface = null;
    private Surface previewSurface = null;
    private SurfaceTexture surfaceTexture = null;

    /**
     * threadReady and threadStarted track the looper thread's lifecycle for start; running is true
     * only between a successful startMediaCodec and the next stopMediaCodec or thread exit.
     */
    private volatile boolean threadReady;
    private volatile boolean running = false;
    private volatile boolean threadStarted = false;

    private int textureId;
    private int defaultBitRate = 4_000_000;
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat reads in seconds; further key frames come
     * from forceKeyFrame, for instance on resume from pause.
     */
    private int iFrameInterval = 120;
    /**
     * Refreshed from the active profile's frame interval by applyProfile and configureCodec; used
     * for the repeat-frame setting and as the steady-state redraw delay.
     */
    private long frameDurationUs = 0;
    /**
     * Wall-clock milliseconds used only by the render throttle in handleFrameAvailable and
     * getRedrawDelayMs.
     */
    private long lastRenderTimeMs = 0;
    private long startTimeMs = 0;

    /**
     * requestedProfile holds what callers asked for and is the object sent in messages;
     * activeProfile is what the codec was configured with, and configureCodec may replace it with
     * the adjuster's result.
     */
    private EncodingProfile requestedProfile;
    private EncodingProfile activeProfile;
    /**
     * Frames are drawn only in the Running state; the Paused to Running transition in setState
     * requests a key frame.
     */
    private ImageFrame state = ImageFrame.None;

    private Size frameSize;
    /** Set when the codec fails to start, so start() stops waiting. */
    private boolean startFailed;
    /**
     * Created by run on the encoder thread; codec setup, teardown and GL work are all posted
     * through it so they execute on that one thread.
     */
    private EncoderHandler handler;

    private final Object lock = new Object();
    /**
     * Set by updateConfiguration and cleared by handleUpdateEncoder; while true, getActiveProfile
     * and updateConfiguration wait on lock.
     */
    private volatile boolean updatePending;

    /**
     * Filled by getTransformMatrix after each latch and reused by handleRedraw, so a redraw
     * repeats the last frame's orientation.
     */
    private float[] transformMatrix = new float[16];

    /**
     * When set, rendering becomes a scissored clear with solidColor, which holds red, green, blue
     * and alpha scaled to 0 to 1.
     */
    private volatile boolean solidColorMode = false;
    private float[] solidColor = new float[4];
    /**
     * Counts encoded frames handed to the output listener and not yet acknowledged; above 3, new
     * frames are latched but not rendered.
     */
    private AtomicInteger pendingFrames = new AtomicInteger();

    private TimestampListener frameCallback = null;
    /**
     * Zero means unarmed; otherwise the surface timestamp, in microseconds, of the first
     * solid-colour frame rendered while a frame callback was set.
     */
    private AtomicLong firstTimestampUs = new AtomicLong();

    /**
     * requestedProfile and activeProfile are two separate EncodingProfile objects built from the
     * argument; size becomes the SurfaceTexture buffer size when setupEgl runs.
     */
    public SurfaceVideoEncoder(EncodingProfile profile, Size size) {
        this.requestedProfile = new EncodingProfile(profile);
        this.activeProfile = new EncodingProfile(profile);
        this.frameSize = size;
    }

    /**
     * windowSurface and textureDrawer are released before eglCore, which they are built on. Each
     * field is nulled, so a repeated call does nothing and handleFrameAvailable's eglCore check
     * sees the teardown; inputSurface is left to stopMediaCodec.
     */
    private void releaseEgl() {
        Logger.debug("releaseEql()");

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release(false);
            textureDrawer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        textureId = 0;
        eglContext = null;
    }

    /**
     * Copies the requested values into activeProfile in place and refreshes frameDurationUs;
     * configureCodec may then swap activeProfile for an adjusted profile.
     */
    private void applyProfile(EncodingProfile profile) {
        activeProfile.copyFrom(profile);
        frameDurationUs = activeProfile.getFrameInterval();
    }

    /**
     * Runs on the encoder thread once the codec's input surface exists. The window surface is made
     * current before the texture is created, so the texture belongs to this EGL context. Resetting
     * lastRenderTimeMs and pendingFrames lets the first frame after a restart render at once.
     */
    private void setupEgl() {
        Logger.debug("setupEgl()");

        // Whatever context is current on this thread is passed to EglCore.
        eglContext = EGL14.eglGetCurrentContext();
        // Flag 1: recordable surface
        eglCore = new EglCore(eglContext, 1);

        windowSurface = new WindowSurface(eglCore, inputSurface, false);
        windowSurface.makeCurrent();

        textureDrawer = new TextureDrawer(new TextureSource(TextureSource.TextureType.TEXTURE_EXT));
        textureId = textureDrawer.createTextureObject();

        surfaceTexture = new SurfaceTexture(textureId, false);
        surfaceTexture.setDefaultBufferSize(frameSize.getWidth(), frameSize.getHeight());
        surfaceTexture.setOnFrameAvailableListener(this);

        previewSurface = new Surface(surfaceTexture);
        lastRenderTimeMs = 0;
        pendingFrames.set(0);
    }

    private boolean startMediaCodec() {
        Logger.debug("startMediaCodec()");

        // createInputSurface must come after configure and before start. setupEgl wraps that
        // surface, so it must run after it is created.
        synchronized (lock) {
            try {
                inputSurface = mediaCodec.createInputSurface();
                mediaCodec.start();

                setupEgl();

                // Set only after setupEgl, so start never returns on success before
                // getInputSurface has a surface to give out.
                running = true;
                startTimeMs = System.currentTimeMillis();

                // Waiters in start wake on either outcome and then recheck running.
                lock.notifyAll();
                return running;
            } catch (IllegalStateException e) {
                Logger.debug("MediaCodec invalid state to start.", e);
                startFailed = true;
                lock.notifyAll();
                return false;
            }
        }
    }

    /**
     * Holding lock keeps isEncoderRunning and start from observing running while surfaces are half
     * released. EGL resources go first because windowSurface wraps inputSurface.
     */
    private void stopMediaCodec() {
        Logger.debug("stopMediaCodec()");

        synchronized (lock) {
            releaseEgl();

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            try {
                // The running check makes a second stop, or a stop after a failed start, skip the
                // codec calls; solid-colour output is turned off so a restart begins with texture
                // frames.
                if (running) {
                    running = false;
                    solidColorMode = false;
                    mediaCodec.stop();
                    // reset returns the codec to the Uninitialized state, so configureCodec can
                    // configure it again on the next start or update.
                    mediaCodec.reset();
                }
            } catch (IllegalStateException e) {
                Logger.error("MediaCodec invalid state to stop.", e);
            }
        }
    }

    /**
     * Reads the codec's video capabilities for the profile's MIME type and lets
     * VideoProfileAdjuster fit the profile to them before any key is written, so size, rate and
     * bitrate below come from the adjusted profile. A false result leaves the codec unconfigured,
     * so the following createInputSurface in startMediaCodec throws and startFailed is set.
     */
    private boolean configureCodec() {
        Logger.debug("configureCodec()");
        try {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodec.getCodecInfo().getCapabilitiesForType(

                    activeProfile.getMimeType());
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            activeProfile = VideoProfileAdjuster.adjustProfile(videoCapabilities, activeProfile);
            frameDurationUs = activeProfile.getFrameInterval();

            // Set the required format properties.
            Size profileSize = activeProfile.getSize();
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, profileSize.getWidth());
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, profileSize.getHeight());
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, activeProfile.getFrameRate());
            mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, activeProfile.getFrameRate());
            // COLOR_FormatSurface declares that input arrives through createInputSurface, not
            // input buffers, which is why onInputBufferAvailable is empty.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, activeProfile.getBitrate());

            // Repeat the previous frame after twice the frame interval (in microseconds).
            mediaFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,
                    frameDurationUs * 1_000 * 2);

            // The callback is set before configure, as MediaCodec requires for asynchronous mode.
            mediaCodec.setCallback(this);
            mediaCodec.configure(mediaFormat, /* surface= */ null, /* crypto= */null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            return true;
        } catch (IllegalArgumentException e) {
            Logger.error("Failed to configure codec.", e);
        } catch (IllegalStateException e) {
            Logger.error("Failed to configure codec. Not in uninitialized state.", e);
        } catch (MediaCodec.CryptoException e) {
            Logger.error("Failed to configure codec. Crypto error.", e);
        }
        return false;
    }

    /**
     * Builds mediaFormat from the active profile, which configureCodec later fills in, and uses
     * the encoder name MediaCodecList picks for it; if none matches, it logs the codec list and
     * falls back to the default encoder for the MIME type. On a caught exception mediaCodec keeps
     * its previous value and false is returned.
     */
    private boolean createMediaCodec() {
        Logger.debug("createMediaCodec()");

        try {
            Size profileSize = activeProfile.getSize();
            mediaFormat = MediaFormat.createVideoFormat(activeProfile.getMimeType(),
                    profileSize.getWidth(), profileSize.getHeight());

            final MediaCodecList mediaCodecList = new MediaCodecList(
                    MediaCodecList.REGULAR_CODECS);
            final String mediaCodecName = mediaCodecList.findEncoderForFormat(mediaFormat);
            if (mediaCodecName != null) {
                Logger.debug("MediaCodecName: " + mediaCodecName);
                mediaCodec = MediaCodec.createByCodecName(mediaCodecName);
            } else {
                Logger.debug("MediaCodec not found by format. Attempting to create by mime type:",
                        activeProfile.getMimeType());
                logSupportedCodecs(mediaCodecList);
                mediaCodec = MediaCodec.createEncoderByType(activeProfile.getMimeType());
            }

            return mediaCodec != null;
        } catch (IOException e) {
            Logger.error("Failed to create MediaCodec.", e);
        } catch (IllegalArgumentException e) {
            Logger.error("Failed to find or create MediaCodec: IllegalArgument.", e);
        } catch (NullPointerException e) {
            Logger.error("Failed to find or create MediaCodec: NullPointer.", e);
        }
        return false;
    }

    /**
     * Clears only the scissor rectangle, then disables the scissor test so later draws are not
     * clipped.
     */
    private void clearFrame(float[] color, int left, int top, int width, int height) {
        GLES20.glClearColor(color[0], color[1], color[2], color[3]);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(left, top, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * During the first second after start frames may render every 16 ms; after that
     * frameDurationUs is returned. For example, 500 ms after start a frame 10 ms after the
     * previous one is skipped and one 20 ms after is drawn.
     */
    private long getRedrawDelayMs() {
        long deltaSinceStart = System.currentTimeMillis() - startTimeMs;
        return (deltaSinceStart > 1000) ? frameDurationUs : 16;
    }

    /**
     * Only applies the profile and creates the codec; configuration and start follow with
     * MSG_START_ENCODER, which start queues right after.
     */
    private void handleCreateEncoder(EncodingProfile profile) {
        Logger.debug("handleCreateEncoder()");
        applyProfile(profile);
        if (createMediaCodec()) {
            Logger.info("MediaCodec is created", requestedProfile.getMimeType());
        }
    }

    /**
     * Runs on the encoder thread through MSG_ACK_FRAME, pairing with the increment in
     * onOutputBufferAvailable.
     */
    private void onFrameProcessed() {
        pendingFrames.decrementAndGet();
    }

    /**
     * Driven by MSG_FRAME_AVAILABLE for each frame produced into previewSurface.
     */
    private void handleFrameAvailable() {
        if (!running || eglCore == null) {
            return;
        }

        // Update the texture
        windowSurface.makeCurrent();
        // The frame is latched before any early return, so the texture and transformMatrix stay
        // current for handleRedraw even while paused or throttled.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);

        // Don't render frames unless running.
        if (state != ImageFrame.Running) {
            return;
        }

        // Throttle rendering by the redraw delay and the number of unacknowledged frames.
        long currentTime = System.currentTimeMillis();
        // With pendingFrames at 4, nothing is drawn until acknowledgeFrame lowers it, whatever the
        // elapsed time.
        if (currentTime - lastRenderTimeMs < getRedrawDelayMs() || pendingFrames.get() > 3) {
            return;
        }

        lastRenderTimeMs = currentTime;

        // Render the frame
        Size frameSize = activeProfile.getSize();
        GLES20.glViewport(0, 0, frameSize.getWidth(), frameSize.getHeight());
        if (solidColorMode) {
            clearFrame(solidColor, 0, 0, frameSize.getWidth(), frameSize.getHeight());
            if (frameCallback != null && firstTimestampUs.get() == 0) {
                // SurfaceTexture timestamps are nanoseconds; dividing by 1000 gives microseconds
                // comparable with presentationTimeUs. Only the first solid-colour frame after
                // arming is recorded.
                firstTimestampUs.set(surfaceTexture.getTimestamp() / 1000);
            }
        } else {
            textureDrawer.drawFrame(textureId, transformMatrix);
        }
        // The source frame's timestamp becomes the codec presentation time, so encoded timing
        // follows the producer.
        windowSurface.setPresentationTime(surfaceTexture.getTimestamp());
        windowSurface.swapBuffers();
    }

    /**
     * Stops the codec and its surfaces, then quits this thread's looper so run resets the
     * lifecycle flags.
     */
    private void handleQuit() {
        Logger.debug("handleQuit()");
        stopMediaCodec();
        Looper.myLooper().quit();
    }

    // Draws the current texture again with the current time as presentation time.
    private void handleRedraw() {
        // Repeats whatever the texture last held, or the solid colour, without latching a new
        // frame and without the throttle or pendingFrames check.
        Logger.debug("Handling redraw.");
        if (!running || eglCore == null) {
            return;
        }

        // Don't render frames unless running.
        if (state != ImageFrame.Running) {
            return;
        }

        // Draw
        Size frameSize = activeProfile.getSize();
        GLES20.glViewport(0, 0, frameSize.getWidth(), frameSize.getHeight());
        if (solidColorMode) {
            clearFrame(solidColor, 0, 0, frameSize.getWidth(), frameSize.getHeight());
        } else {
            textureDrawer.drawFrame(textureId, transformMatrix);
        }
        // System.nanoTime is used because a redraw has no new source frame and so no fresh
        // SurfaceTexture timestamp.
        windowSurface.setPresentationTime(System.nanoTime());
        windowSurface.swapBuffers();
    }

    /**
     * Queued by start after MSG_CREATE_MEDIACODEC, so mediaCodec exists; startMediaCodec wakes
     * start on success and on IllegalStateException.
     */
    private void handleStartEncoder(EncodingProfile profile) {
        Logger.debug("handleStartEncoder()");
        applyProfile(profile);
        configureCodec();
        startMediaCodec();
    }

    /**
     * Leaves the encoder thread and its looper running; only handleQuit ends them.
     */
    private void handleStopEncoder() {
        Logger.debug("handleStopEncoder()");
        stopMediaCodec();
    }

    /**
     * The codec is stopped and reset before the new profile is applied and the codec reconfigured.
     * Clearing updatePending, also after a failure, wakes updateConfiguration and getActiveProfile.
     */
    private void handleUpdateEncoder(EncodingProfile profile) {
        Logger.debug("handleUpdateEncoder()");
        try {
            stopMediaCodec();
            applyProfile(profile);
            configureCodec();
            startMediaCodec();
        } finally {
            // Cleared even when the restart fails, so the waiters don't wait forever.
            synchronized (lock) {
                updatePending = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Reads running under lock so the answer matches the handshake state that start and
     * stopMediaCodec publish.
     */
    public boolean isEncoderRunning() {
        Logger.debug("SurfaceVideoEncoder isEncoderRunning()");
        synchronized (lock) {
            return running;
        }
    }

    /**
     * handler exists only while the encoder thread runs, so this depends on start having returned.
     */
    public void requestRedraw() {
        Logger.debug("Sending request for a redraw");
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_REQUEST_DRAW));
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    /**
     * Clearing the callback also disarms firstTimestampUs; setting one does not arm it, a later
     * solid-colour render does.
     */
    public void setFrameCallback(TimestampListener callback) {
        this.frameCallback = callback;
        if (callback == null) {
            this.firstTimestampUs.set(0);
        }
    }

    /**
     * Splits an ARGB int into four channels and scales each to 0 to 1 through an unsigned view,
     * because the shifted bytes are signed. For example 0xFF336699 gives alpha 1.0, red 0.2, green
     * 0.4 and blue 0.6.
     */
    public void setSolidColorFrameOutput(int color) {
        byte alpha = (byte) ((color & 0xff000000) >> 24);
        byte red = (byte) ((color & 0x00ff0000) >> 16);
        byte green = (byte) ((color & 0x0000ff00) >> 8);
        byte blue = (byte) ((color & 0x000000ff));

        solidColor[0] = (red == 0) ? 0 : Byte.toUnsignedInt(red) / 255.0f;
        solidColor[1] = (green == 0) ? 0 : Byte.toUnsignedInt(green) / 255.0f;
        solidColor[2] = (blue == 0) ? 0 : Byte.toUnsignedInt(blue) / 255.0f;
        solidColor[3] = (alpha == 0) ? 0 : Byte.toUnsignedInt(alpha) / 255.0f;

        Logger.debug("SetSolidColorFrameOutput: ", Arrays.toString(solidColor));

        solidColorMode = true;
    }

    /**
     * The old state is compared before it is overwritten; the key frame request goes to MediaCodec
     * from the calling thread.
     */
    public void setState(ImageFrame state) {
        // Request a key frame when resuming from pause.
        if (this.state == ImageFrame.Paused && state == ImageFrame.Running) {
            forceKeyFrame();
        }
        this.state = state;
    }

    /**
     * Blocks the caller twice: first until run has created handler, then until the codec is
     * running or startFailed is set. A second call while the thread exists only logs a warning.
     */
    public void start() {
        Logger.debug("SurfaceVideoEncoder start()");
        synchronized (lock) {
            if (threadStarted) {
                Logger.warn("Encoder thread already running");
                return;
            }
            threadStarted = true;
            new Thread(this, "SurfaceVideoEncoder").start();
            while (!threadReady) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error("Thread interrupted: Waiting for encoder to be ready.", e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Send the encoding messages
        if (!handler.sendMessage(
                handler.obtainMessage(EncoderHandler.MSG_CREATE_MEDIACODEC, this.requestedProfile))
                || !handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_ENCODER,
                this.requestedProfile))) {
            // If either message cannot be queued, start returns without waiting for the codec.
            return;
        }

        synchronized (lock) {
            // This returns once running is true, or once the codec failed to start.
            startFailed = false;
            while (!running && !startFailed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error("Thread interrupted: Waiting for encoder to be running.", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.debug("Encoder: Encoder started! High Fives all around.");
    }

    /**
     * Blocks until the encoder thread has stopped, reconfigured and tried to restart the codec
     * with the new profile.
     */
    public void updateConfiguration(EncodingProfile profile, Size size) {
        Logger.debug("SurfaceVideoEncoder updateConfiguration()");

        // requestedProfile is updated in place and is the same object sent in the message.
        this.requestedProfile.copyFrom(profile);
        this.frameSize = size;

        // updatePending is set before the message is sent, so getActiveProfile blocks until the
        // encoder thread has applied the update. frameSize takes effect when setupEgl runs again
        // during that restart.
        synchronized (lock) {
            this.updatePending = true;
        }

        if (!handler.sendMessage(
                handler.obtainMessage(EncoderHandler.MSG_UPDATE_ENCODER, this.requestedProfile))) {
            return;
        }

        synchronized (lock) {
            while (updatePending) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error("Thread Interrupted: waiting for encoder configuration to be updated.", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Also disarms firstTimestampUs, so a pending timestamp callback from solid-colour output does
     * not fire.
     */
    public void clearSolidColorFrameOutput() {
        Logger.debug("ClearSolidColorFrameOutput");
        solidColorMode = false;
        firstTimestampUs.set(0);
    }

    /**
     * Skipped only before createMediaCodec has assigned mediaCodec.
     */
    public void forceKeyFrame() {
        Logger.debug("SurfaceVideoEncoder forceKeyFrame()");
        if (mediaCodec == null) {
            Logger.debug("SurfaceVideoEncoder forceKeyFrame() - Skipping, codec is not defined");
            return;
        }

        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mediaCodec.setParameters(params);
    }

    /**
     * The decrement runs on the encoder thread, after any messages already queued there.
     */
    public void acknowledgeFrame() {
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_ACK_FRAME));
    }

    // MEDIA CODEC CALLBACK
    @Override
    public void onError(MediaCodec mediaCodec,
                        MediaCodec.CodecException e) {
        Logger.error("MediaCodec Error", e);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The work is handed to the encoder thread, where the EGL surface can be made current.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, surfaceTexture));
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
    }

    /**
     * Runs on the codec callback thread. Bytes 0 to 3 of the new array hold the payload size and
     * bytes 4 to 11 the presentation time in microseconds, both little-endian, followed by the
     * payload; a 1000-byte buffer gives a 1012-byte array starting E8 03 00 00.
     */
    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int bufferIndex,
                                        MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.size <= 0) {
            Logger.debug("onOutputBufferAvailable() - EndOfStream");
            return;
        }

        // Buffers arriving after stopMediaCodec cleared running are dropped.
        if (!running) {
            Logger.debug("onOutputBufferAvailable() - Codec Has been stopped.");
            return;
        }

        ByteBuffer encodedData = this.mediaCodec.getOutputBuffer(bufferIndex);
        // The per-buffer output format gives the encoded width and height, which may differ from
        // the requested ones.
        MediaFormat mediaFormat = this.mediaCodec.getOutputFormat(bufferIndex);
        Size frameSize = new Size(mediaFormat.getInteger(MediaFormat.KEY_WIDTH),
                mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));

        final int headerSize = 12, sizeOffset = 0, timeOffset = 4, frameOffset = 12;
        byte[] result = new byte[bufferInfo.size + headerSize];

        // The copy must start at bufferInfo.offset, so the position is moved there first.
        if (encodedData.position() != bufferInfo.offset) {
            ((Buffer) encodedData).position(bufferInfo.offset);
        }

        writeIntLittleEndian(result, sizeOffset, bufferInfo.size);
        writeLongLittleEndian(result, timeOffset, bufferInfo.presentationTimeUs);
        encodedData.get(result, frameOffset, bufferInfo.size);

        // running is checked again because stopMediaCodec may have stopped the codec on the
        // encoder thread while the copy ran.
        if (running) {
            this.mediaCodec.releaseOutputBuffer(bufferIndex, false);
        }
        if (outputListener != null) {
            // Bit 0x01 is MediaCodec.BUFFER_FLAG_KEY_FRAME. The timestamp is truncated to
            // milliseconds, so 33366 microseconds becomes 33.
            boolean keyFrame = (bufferInfo.flags & 0x01) == 1;
            outputListener.onEncodedFrame(frameSize, keyFrame, bufferInfo.presentationTimeUs / 1000,
                    result);
            pendingFrames.incrementAndGet();
        }
        // Fires once when an output newer than the armed solid-colour timestamp appears, then
        // disarms by resetting it to 0.
        if (frameCallback != null) {
            long first = firstTimestampUs.get();
            if (first != 0 && first < bufferInfo.presentationTimeUs) {
                firstTimestampUs.set(0);
                frameCallback.onTimestamp(bufferInfo.presentationTimeUs);
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec,
                                      MediaFormat mediaFormat) {
        Logger.debug("onOutputFormatChanged() - Format: " + mediaFormat);
    }
    // MEDIA CODEC CALLBACK

    public EncodingProfile getActiveProfile() {
        // Waits out any pending update, then returns the activeProfile object itself, so later
        // updates can change what the caller holds.
        synchronized (lock) {
            while (updatePending) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error("Thread Interrupted: waiting for encoder configuration to be updated - "
                            + "getActiveProfile()", e);
                    Thread.currentThread().interrupt();
                }
            }

            return activeProfile;
        }
    }

    /**
     * Null until setupEgl has run and replaced by a new surface on each restart, so callers fetch
     * it again after updateConfiguration.
     */
    public Surface getInputSurface() {
        Logger.debug("SurfaceVideoEncoder getSurfaceEncoderInput()");
        return previewSurface;
    }

    // Thread.
    @Override
    public void run() {
        // Binds a looper to this thread before the handler is created, so handler messages run
        // here.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            threadReady = true;
            lock.notifyAll(); // signal start()
        }

        // Blocks, dispatching messages, until handleQuit quits the looper.
        Looper.loop();

        Logger.debug("Encoder thread exiting");
        // After the looper quits, the flags are reset so that start can start a new thread.
        synchronized (lock) {
            running = false;
            threadStarted = false;
            threadReady = false;
            handler = null;
            lock.notifyAll();
        }
    }

    // Handler for the encoder thread
    private static class EncoderHandler extends Handler {
        /**
         * MSG_CREATE_MEDIACODEC, MSG_START_ENCODER and MSG_UPDATE_ENCODER carry an EncodingProfile
         * in obj; the others carry nothing used.
         */
        public static final int MSG_CREATE_MEDIACODEC = 0;
        public static final int MSG_START_ENCODER = 1;
        public static final int MSG_STOP_ENCODER = 2;
        public static final int MSG_UPDATE_ENCODER = 3;
        public static final int MSG_FRAME_AVAILABLE = 4;
        public static final int MSG_ACK_FRAME = 5;
        public static final int MSG_REQUEST_DRAW = 6;
        public static final int MSG_QUIT = 99;
        /**
         * A weak reference, so queued messages do not keep the encoder reachable; messages
         * arriving after it is collected are logged and dropped.
         */
        private final WeakReference<SurfaceVideoEncoder> encoderRef;

        public EncoderHandler(SurfaceVideoEncoder encoder) {
            encoderRef = new WeakReference<>(encoder);
        }

        @Override  // runs on the encoder thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            SurfaceVideoEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Logger.warn("EncoderHandler.handleMessage: encoder is null");
                return;
            }

            // Exceptions from any handler are logged instead of thrown, so one failing message
            // does not end the looper thread.
            try {
                switch (what) {
                    case MSG_CREATE_MEDIACODEC:
                        encoder.handleCreateEncoder((EncodingProfile) obj);
                        break;
                    case MSG_START_ENCODER:
                        encoder.handleStartEncoder((EncodingProfile) obj);
                        break;
                    case MSG_STOP_ENCODER:
                        encoder.handleStopEncoder();
                        break;
                    case MSG_UPDATE_ENCODER:
                        encoder.handleUpdateEncoder((EncodingProfile) obj);
                        break;
                    case MSG_FRAME_AVAILABLE:
                        encoder.handleFrameAvailable();
                        break;
                    case MSG_ACK_FRAME:
                        encoder.onFrameProcessed();
                        break;
                    case MSG_REQUEST_DRAW:
                        encoder.handleRedraw();
                        break;
                    case MSG_QUIT:
                        encoder.handleQuit();
                        break;
                    default:
                        Logger.warn("Unhandled msg what=" + what);
                }
            } catch (Exception e) {
                Logger.error("Error handling encoder message:", e);
            }
        }
    }
}
