package app.screen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Size;
import android.view.Surface;

import app.messages.EventListener;
import app.packets.ImageFrameMessage;
import app.packets.IntCodec;
import app.support.ScreenUtils;
import capture.RemoteCaptureHelper;
import app.bearer.IncomingMessage;
import streaming.ImageFrame;
import logging.Logger;
import tool.service.MessageBus;

/**
 * Streams screen frames encoded by a MediaCodec video encoder.
 */
public class MediaCodecImageStreamAlgorithm implements EventListener, StreamController, SurfaceSource, SurfaceVideoEncoder.OutputListener {
    /**
     * Starting size only. The constructor's updateScreenSize call replaces it with the scaled
     * display size before the encoder is built.
     */
    private static final Size PORTRAIT_SIZE = new Size(480, 640);

    private final EncodingProfile profile;
    private SurfaceVideoEncoder codec;

    private Context context;
    private Size screenSize; // The screen display size
    private MessageBus messenger;
    /**
     * While true, the next getStatus call sends a gray frame and reconfigures the encoder.
     */
    private boolean sendFirstFrame = true;

    private SurfaceSource.SurfaceListener callback = null;

    private int cameraId = 0;
    /**
     * This is the requested percentage passed to ScreenUtils.scale. The reported percentage is
     * recomputed from the encoder's active size, which may differ.
     */
    private int resizeRequest = 50;  // Goal Resize Percent
    private int resizePercent = 50;  // Currently resized percent

    private int lastOrientation = -1;
    private short orientation = (short) 0; // rotation in degrees.

    private int imageId = 0;

    public MediaCodecImageStreamAlgorithm(Context context, MessageBus messenger) {
        this.context = context;
        this.messenger = messenger;

        // Message type 78 acknowledges a sent image frame.
        messenger.register((byte) 78, this);
        // Quality is a 0-1 fraction. changeParam divides by 100 and getParamActive multiplies
        // back.
        profile = new EncodingProfile("video/x-vnd.on2.vp8", PORTRAIT_SIZE, 10, 0.50f);
        // Must run before the encoder is created, because it sets both screenSize and the profile
        // size the encoder receives.
        updateScreenSize(this.context);
        codec = new SurfaceVideoEncoder(profile, screenSize);
        codec.setOutputListener(this);
        codec.start();

        RemoteCaptureHelper.setConfig(this.context, this);
    }

    @Override
    public void onClose() {
    }

    @Override
    public void setFrameListener(ImageFrame listener) {
        if (codec == null)
            return;

        codec.setState(listener);
    }

    private boolean isScreenSizeUnchanged() {
        final Point updatedSize = ScreenUtils.getDisplaySize(context, cameraId);
        return updatedSize.x == screenSize.getWidth() && updatedSize.y == screenSize.getHeight();
    }

    private void updateScreenSize(Context context) {
        final Point displaySize = ScreenUtils.getDisplaySize(context, cameraId);
        screenSize = new Size(displaySize.x, displaySize.y);
        profile.setSize(ScreenUtils.scale(screenSize, resizeRequest));
        Logger.debug("setScreenAndRequestedOutputSize() - ScreenSize:", screenSize, "OutputSize:", profile.getSize());
    }

    @Override
    public void setCallback(SurfaceSource.SurfaceListener listener) {
        callback = listener;
    }

    @Override
    public Surface getSurface() {
        // Returns null while the encoder is stopped, so callers have to handle a missing surface.
        if (!codec.isEncoderRunning()) {
            return null;
        }

        return codec.getInputSurface();
    }

    @Override
    public int getParamValue(final int param) {
        return 0;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public void onMessage(IncomingMessage message) {
        final byte type = message.getType();
        // Type 78 is the only type registered in the constructor. Each acknowledgement is
        // forwarded to the encoder.
        if (type == 78) {
            codec.acknowledgeFrame();
        } else {
            Logger.debug("Received a message not registered.", type);
        }
    }

    @Override
    public void changeParam(ImageStreamAlgorithm.ImageParameter param, int value, int cameraId) {
        Logger.debug("changeImageParam() - ParameterType: " + param + "Value: " + value);
        // The camera id is stored for every parameter, including unsupported ones.
        this.cameraId = cameraId;

        switch (param) {
            case IMAGE_QUALITY:
                profile.setQuality(value / 100.0f);
                break;
            case IMAGE_RESIZE:
                resizeRequest = value;
                break;
            default:
                Logger.info("MediaCodecImageStreamAlgorithm does not support IMAGE_FORMAT parameter.");
                break;
        }

        // Any parameter change, even an ignored one, forces a reconfigure at the next getStatus.
        sendFirstFrame = true;
    }

    @Override
    public int getStatus(boolean isPrivacyAppEnabled) {

        // In privacy mode the encoder outputs solid gray, 1 is returned, and the orientation and
        // reconfigure checks are skipped. Otherwise any solid color is cleared on every poll.
        if (isPrivacyAppEnabled) {
            Logger.debug("IsPrivacyApp: true");
            codec.setSolidColorFrameOutput(Color.GRAY);  // Gray
            return 1;
        } else {
            codec.clearSolidColorFrameOutput();
        }

        boolean parameterChanged = false;

        final int displayRotation = ScreenUtils.getDisplayRotation(context, cameraId);
        // lastOrientation starts at -1, so the first poll always sends the orientation and
        // reconfigures.
        if (lastOrientation != displayRotation) {
            lastOrientation = displayRotation;
            parameterChanged = true;

            // Update orientation field
            switch (lastOrientation) {
                case Surface.ROTATION_90:
                    orientation = 90;
                    break;
                case Surface.ROTATION_180:
                    orientation = 180;
                    break;
                case Surface.ROTATION_270:
                    orientation = 270;
                    break;
                case Surface.ROTATION_0:
                    orientation = 0;
                    break;
            }

            // Show the landscape or portrait orientation
            IntCodec.IntBlock image = new IntCodec.IntBlock();
            image.setValue(orientation);
            Logger.debug("Sending orientation ", orientation);
            messenger.send(image);
        }

        // The display size is queried only when orientation did not already trigger a reconfigure.
        if (!parameterChanged && !isScreenSizeUnchanged()) {
            Logger.debug("checkChangeInAlgParam() - Screen Size Changed.");
            parameterChanged = true;
        }

        // Order: gray placeholder frame, stopped notice, new size, encoder reconfigure, clear the
        // placeholder, recompute the percentage, ready notice.
        if (this.sendFirstFrame || parameterChanged) {
            Logger.debug("checkChangeInAlgParam() - sendFirstFrame:", this.sendFirstFrame, "parameterChanged:", parameterChanged);

            // Send first frame.
            sendFirstFrameImage(Color.GRAY);

            // Notify the listener before reconfiguring.
            notifyStopped();

            // Reconfigure the codec with the newly adjusted profile
            updateScreenSize(context);
            codec.updateConfiguration(profile, screenSize);
            codec.clearSolidColorFrameOutput();

            // Reset the resize Percent
            updateResizePercent();

            // Notify the listener that the codec is ready again
            notifyStarted();
        }
        return 0;
    }

    private void updateResizePercent() {
        // This is the percentage of the screen actually encoded after adjustment. Example: active
        // 540x960 on a 1080x1920 screen gives 50.
        resizePercent = (int) VideoProfileAdjuster.getScalePercent(codec.getActiveProfile().getSize(), screenSize);
    }

    private void notifyStarted() {
        if (callback == null) {
            return;
        }
        callback.onReady();
    }

    private void notifyStopped() {
        if (callback == null) {
            return;
        }
        callback.onError();
    }

    @Override
    public int getParamActive(ImageStreamAlgorithm.ImageParameter param) {
        switch (param) {
            case IMAGE_FORMAT:
                Logger.info("MediaCodecImageStreamAlgorithm does not support IMAGE_FORMAT parameter.");
                return 0;
            case IMAGE_RESIZE:
                return resizePercent;
            case IMAGE_QUALITY:
                // Rounds to the nearest whole percent, e.g. 0.555 gives 56.
                return (int) (profile.getQuality() * 100.0 + 0.5);
            default:
                break;
        }

        return 0;
    }

    public int sendFirstFrameImage(int color) {
        // Any color other than black is logged as Grey.
        Logger.debug("sendFirstFrame", "ImageID:", imageId, "IsCodecRunning:", codec.isEncoderRunning(), "Color:", color == Color.BLACK ? "Black" : "Grey");  // Grey

        sendFirstFrame = false;

        codec.setSolidColorFrameOutput(color);
        return 0;
    }

    @Override
    public void onEncodedFrame(Size size, boolean iFrame, long timestampMS, byte[] buffer) {
        ImageFrameMessage.ImageFrameMessageBuilder frame = new ImageFrameMessage.ImageFrameMessageBuilder();

        // Fill in other members of ImageFrameMessage.
        frame.setCameraId(cameraId);
        frame.setPacketType((byte) 5);
        frame.setWidth(size.getWidth());
        frame.setHeight(size.getHeight());
        frame.setKeyFrame(iFrame);
        // Pre-increment, so the first encoded frame carries id 1.
        frame.setImageId(++imageId);
        frame.setTimestamp(timestampMS);

        // Generate the buffer
        ImageFrameMessage.ImageBufferData imageBuffer = new ImageFrameMessage.ImageBufferData();
        imageBuffer.setX(0);  // top left corner (the x)
        imageBuffer.setY(0);  // top left corner (the y)
        imageBuffer.setWidth(size.getWidth());  // frame width (the width)
        imageBuffer.setHeight(size.getHeight());  // frame height (the height)
        imageBuffer.setData(buffer);

        frame.setBuffer(imageBuffer);

        messenger.send(frame);
    }

    @Override
    public void setListener(final StreamController.Callback callback) {
        if (callback != null) {
            // One-shot callback: after the first sent frame it calls onDone and removes itself.
            codec.setFrameCallback(t -> notifyFrameSent(callback, t));
        }
        sendFirstFrameImage(Color.GRAY);
        reset();
    }

    private void notifyFrameSent(StreamController.Callback callback, final long t) {
        callback.onDone();
        codec.setFrameCallback(null);
    }

    @Override
    public void reset() {
        // A key frame plus a redraw gives the receiver a complete image to start from.
        codec.forceKeyFrame();
        codec.requestRedraw();
    }

    @Override
    public void setStreaming(boolean streaming) {
        Logger.debug("setSendFirstFrame() - sendFirstFrame: " + streaming);
        this.sendFirstFrame = streaming;
    }

}
