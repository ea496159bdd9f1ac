package app.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import app.input.DisplayUtils;
import app.packets.ExtendedCodec;
import app.packets.FirstFrameMessage;
import app.packets.IntCodec;
import app.support.ScreenUtils;
import capture.RemoteCaptureHelper;
import com.lannotia.core.ApNative;
import streaming.ImageFrame;
import logging.Logger;
import tool.service.MessageBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provides support for encoding image frames to Jpg/Png Frames.
 */
public class BitmapCompareStreamAlgorithm implements StreamController {
    /**
     * Set by getStatus. Rounded up to a multiple of rowAlignment unless capped to the screen
     * height.
     */
    int reqWidth;
    int reqHeight;

    private byte[] previousFrame = null;
    /**
     * Filled by ApNative.compare with the indices of changed row bands. Each band is rowAlignment
     * pixel lines tall.
     */
    private int[] changedRows = null;

    private int requestedResize = 60; // Requested percentage of the screen size to transmit
    private int quality = 60; // Requested compression quality
    /**
     * getStatus overwrites this with reqHeight / rowAlignment, the number of bands per frame.
     */
    private int rowsPerChunk = 10; // No. of rows to compare & transmit.
    private int bitsPerPixel = 3; // RGB
    private byte imageFormat = 1;
    byte imageId = 0; // ID of the image being transmitted.

    private int resizePercent = 0; // Currently resized percent
    private int compressQuality = 0;
    private int orientationType = 0;
    private int rowCount = 0;
    private int pendingFrames = 0;
    private boolean paramsChanged = true; // the first frame goes out when streaming starts
    private int displayIndex = 0;

    private byte compressFormat = 1;

    MessageBus messenger;
    private long lastTime;
    private Context context = null;

    private int screenWidth = 0; // The activity display width
    private int screenHeight = 0; // The activity display height
    private int sampleSize = 1; // The scaling factor for the bitmap.
    /**
     * Four bytes per pixel matches ARGB_8888. The band offsets and buffer sizes below depend on
     * it.
     */
    private int bytesPerPixel = 4;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    // image - for compressed image.
    static ByteBuffer screenBuffer = ByteBuffer.allocate(1024);

    int maxStride = 16384;
    int rowAlignment = 10;

    public BitmapCompareStreamAlgorithm(Context context, MessageBus messenger) {
        this.context = context;
        this.messenger = messenger;
        lastTime = -32767;

        screenWidth = DisplayUtils.getWidthFor(context, 0);
        screenHeight = DisplayUtils.getHeightFor(this.context, 0);
    }

    /**
     * Type 2 selects PNG. Type 1 and any other value fall back to JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat(byte compressType) {
        Bitmap.CompressFormat format;
        switch (compressType) {
            case 1:
                format = Bitmap.CompressFormat.JPEG;
                break;

            case 2:
                format = Bitmap.CompressFormat.PNG;
                break;

            default:
                format = Bitmap.CompressFormat.JPEG;
                break;
        }
        return format;
    }

    /**
     * Sends a full frame of one solid color with the current image id. Example size: a 1080x2340
     * screen at 60% gives 648x1404, rounded up to 1410. Returns -1 while resizePercent is still 0,
     * since the size stays 0.
     */
    public int sendFirstFrame(int color) {
        Bitmap screenBitmap = null;
        Logger.debug("FrameLog", "1- WxH:", reqWidth, reqHeight, "ImageID:", imageId, "Color:", color == Color.BLACK ? "Black" : "Grey");
        if (reqWidth <= 0 || reqHeight <= 0) {
            reqWidth = (screenWidth * resizePercent) / 100;
            reqHeight = (screenHeight * resizePercent) / 100;
            if (reqHeight % rowAlignment != 0) // Round up to a multiple of rowAlignment
                reqHeight += (rowAlignment - (reqHeight % rowAlignment));
        }

        Logger.debug("ReqWidth ", reqWidth, "ReqHeight ", reqHeight);
        if (reqHeight <= 0 || reqWidth <= 0)
            return -1; // Incorrect no of rows.

        try {
            // Creation failures are only logged. The frame is then still sent, with empty image
            // data.
            screenBitmap = Bitmap.createBitmap(new int[reqWidth * reqHeight], 0, reqWidth, reqWidth, reqHeight, bitmapConfig);
        } catch (IllegalArgumentException e) {
            Logger.error("Error in abs(stride) must be >= width");
        } catch (ArrayIndexOutOfBoundsException ex) {
            Logger.error("Error in ArrayIndexOutOfBoundsException");
        }

        Bitmap mutBitmap = null;
        if (screenBitmap != null) {
            mutBitmap = screenBitmap.copy(bitmapConfig, true);
            mutBitmap.eraseColor(color);
        }

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        if (mutBitmap != null && !mutBitmap.compress(getCompressFormat(compressFormat), compressQuality, byteArray)) {
            Logger.error("Error in compression for first frame");
            return -1;
        }

        FirstFrameMessage.FirstFrameMessageBuilder firstFrame = new FirstFrameMessage.FirstFrameMessageBuilder();
        firstFrame.setWidth(reqWidth); // frame width.
        firstFrame.setHeight(reqHeight); // frame height.
        firstFrame.setImageId(imageId);
        firstFrame.setFormat(compressFormat);
        firstFrame.setQuality((byte) compressQuality);
        firstFrame.setImageData(byteArray.toByteArray());

        try {
            byteArray.close();
        } catch (IOException e) {
            Logger.error("Exception while closing stream");
        }

        Logger.debug("FrameLog", "WxH", reqWidth, reqHeight, "ImageID:", imageId, "Color:", color == Color.BLACK ? "Black" : "Grey");

        messenger.send(firstFrame);

        return 0;
    }

    @Override
    public int getParamValue(final int status) {
        // status is the changed-band count from getRotation. Bands go out in batches of at most
        // 20, e.g. 45 changes send 20, 20 and 5. A full batch with rowAlignment 10 is 200 lines of
        // reqWidth * 4 bytes.
        for (int requestIndex = 0; requestIndex < status; ) {
            ExtendedCodec.ExtendedRequest request = new ExtendedCodec.ExtendedRequest();

            // More no of rows to set yet.
            int noOfRows = status - requestIndex;
            if (noOfRows >= 20)
                noOfRows = 20; // Max of rows.

            // Each changed row covers rowAlignment pixel lines.
            int chunkHeight = noOfRows * rowAlignment;
            int totalSize = reqWidth * bytesPerPixel * chunkHeight;
            byte[] currentChunk = new byte[totalSize]; // bpp = 4.
            byte[] toChange = new byte[rowCount];

            for (int i = 0; i < 20 && requestIndex < status; i++, requestIndex++) {
                // The offset assumes previousFrame rows are exactly reqWidth * 4 bytes with no
                // padding.
                System.arraycopy(previousFrame, (changedRows[requestIndex] * rowAlignment * reqWidth * bytesPerPixel), currentChunk, (i * rowAlignment * reqWidth * bytesPerPixel), (rowAlignment * reqWidth * bytesPerPixel));
                // Flags are indexed from the bottom: band 0 sets the last entry of toChange.
                toChange[(rowCount - changedRows[requestIndex] - 1)] = 1;
            }

            ByteArrayOutputStream byteArray = null;
            byte[] imageData = null;
            try {
                Bitmap tempBitmap = Bitmap.createBitmap(reqWidth, chunkHeight, Bitmap.Config.ARGB_8888);
                tempBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(currentChunk, 0, totalSize));

                byteArray = new ByteArrayOutputStream();
                tempBitmap.compress(getCompressFormat(imageFormat), compressQuality, byteArray);

                imageData = byteArray.toByteArray();
                byteArray.close();
                tempBitmap.recycle();
            } catch (IOException ex) {
                Logger.logException(ex);
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // If encoding fails, this batch is skipped but its bands still count as handled.
            if (imageData != null) {
                request.setImageData(imageData); // image data.
                request.setWidth(reqWidth); // frame width.
                request.setHeight(chunkHeight); // frame height.
                request.setImageId(imageId); // image id.
                request.setImageFormat(imageFormat); // image format.
                request.setRowCount(rowCount); // no of rows.
                request.setChangedRows(toChange); // change byte.
                request.setRowAlignment(rowAlignment); // row alignment.

                Logger.debug("Resume FrameLog", "WxH:", reqWidth, reqHeight, "ImageID:", imageId);

                messenger.send(request);
            }
        }

        return 0;
    }

    @Override
    public int getRotation() {
        int stride = 0;
        byte[] buffer;

        // Despite its name, this captures the screen, diffs it against previousFrame and returns
        // the number of changed bands.
        Bitmap screenBitmap = RemoteCaptureHelper.capture(context, reqWidth, reqHeight);
        if (screenBitmap != null) {
            // Stride is converted from bytes to pixels.
            stride = screenBitmap.getRowBytes() / bytesPerPixel;
            int capacity = screenBitmap.getAllocationByteCount();
            if (screenBuffer.capacity() != capacity)
                screenBuffer = ByteBuffer.allocate(capacity);

            ((Buffer) screenBuffer).clear();
            if (!screenBitmap.isRecycled()) {
                screenBitmap.copyPixelsToBuffer(screenBuffer);
                screenBitmap.recycle();
            }
            buffer = screenBuffer.array();
        } else {
            buffer = null;
            Logger.debug("Screen not captured");
        }

        int changeSet = 0;
        if (buffer != null && buffer.length > 0) {
            // Bytes per band: 4 bytes times stride pixels times rowAlignment lines.
            int strideOffset = 4 * (stride * rowAlignment);
            try {
                // Before getStatus first allocates previousFrame it is null. The exception is then
                // logged and 0 changes are reported.
                if (previousFrame.length == buffer.length)
                    changeSet = ApNative.compare(previousFrame, buffer, strideOffset, changedRows);
                else {
                    Logger.error("Buffer lengths are different");
                    // After a size change, a zeroed buffer of the new length replaces the old one
                    // before comparing.
                    previousFrame = new byte[buffer.length];
                    changeSet = ApNative.compare(previousFrame, buffer, strideOffset, changedRows);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        return changeSet;
    }

    @Override
    public void changeParam(ImageStreamAlgorithm.ImageParameter param, int value, int displayIndex) {
        // Every call forces a reconfigure and a black first frame, even if the value is unchanged.
        paramsChanged = true;
        this.displayIndex = displayIndex;
        this.screenWidth = DisplayUtils.getWidthFor(context, displayIndex);
        this.screenHeight = DisplayUtils.getHeightFor(this.context, displayIndex);

        switch (param) {
            case IMAGE_FORMAT:
                imageFormat = (byte) value;
                break;

            case IMAGE_QUALITY:
                this.quality = value;
                break;

            case IMAGE_RESIZE:
                requestedResize = value;
                break;
        }
    }

    @Override
    public void setFrameListener(ImageFrame listener) {

    }

    @Override
    public void setListener(final StreamController.Callback callback) {
        sendFirstFrame(Color.GRAY);

        if (callback != null)
            callback.onDone();
    }

    @Override
    public void reset() {
        sendFirstFrame(Color.BLACK);
    }

    @Override
    public void setStreaming(boolean streaming) {
        this.paramsChanged = streaming;
    }

    @Override
    public int getStatus(boolean isPrivacyAppEnabled) {
        if (isPrivacyAppEnabled) {
            return 0;
        }

        // Reconfigure when any parameter changes
        if (resizePercent != requestedResize || compressQuality != quality || compressFormat != imageFormat || rowCount != rowsPerChunk || paramsChanged) {
            resizePercent = requestedResize;
            compressQuality = quality;
            compressFormat = imageFormat;
            orientationType = ScreenUtils.getDisplayRotation(context, displayIndex);
            rowCount = rowsPerChunk;
            previousFrame = null;
            imageId++;
            reqWidth = (screenWidth * resizePercent) / 100;
            reqHeight = (screenHeight * resizePercent) / 100;
            if (reqHeight % rowAlignment != 0) // Round up to a multiple of rowAlignment
                reqHeight += (rowAlignment - (reqHeight % rowAlignment));

            // The cap applies after rounding up, so a capped height may not be a multiple of
            // rowAlignment. Example: 2345 rounds to 2350, then is capped to 2345.
            if (reqHeight > screenHeight)
                reqHeight = screenHeight;

            // Integer division drops any partial band at the bottom.
            rowsPerChunk = reqHeight / rowAlignment;
            rowCount = rowsPerChunk;

            IntCodec.IntBlock image = new IntCodec.IntBlock();

            // Show the landscape or portrait orientation
            int orientation = 0;
            switch (orientationType) {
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
            image.setValue(orientation);
            Logger.debug("Sending orientation ", orientation);
            messenger.send(image);

            // imageId was already incremented, so the first frame carries the new id.
            if (paramsChanged)
                sendFirstFrame(Color.BLACK);
            paramsChanged = false;

            try {
                // Blocks the calling thread for half a second after the reconfigure.
                Thread.sleep(500);
            } catch (Exception ex) {
                Logger.error("Exception while sleeping after first frame sent");
            }

            // A zeroed reference frame, so the first capture is compared against black.
            previousFrame = new byte[reqWidth * reqHeight * 4]; // bpp = 4.
            changedRows = new int[rowCount];
            Arrays.fill(previousFrame, (byte) 0x00);
        } else if (orientationType != ScreenUtils.getDisplayRotation(context, displayIndex)) {
            orientationType = ScreenUtils.getDisplayRotation(context, displayIndex);

            IntCodec.IntBlock image = new IntCodec.IntBlock();

            // Show the landscape or portrait orientation
            int orientation = 0;
            switch (orientationType) {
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
            image.setValue(orientation);
            Logger.debug("Sending orientation ", orientation);
            messenger.send(image);
        }
        return 0;
    }

    @Override
    public int getParamActive(ImageStreamAlgorithm.ImageParameter param) {
        switch (param) {
            case IMAGE_FORMAT:
                return imageFormat;
            case IMAGE_RESIZE:
                // Returns the requested values, not those active since the last reconfigure.
                return requestedResize;
            case IMAGE_QUALITY:
                return quality;
            default:
                break;
        }
        // Default
        return 0;
    }
}
