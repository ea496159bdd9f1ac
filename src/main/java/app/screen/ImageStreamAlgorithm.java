package app.screen;

import android.content.Context;

import app.packets.FlagCodec;

/**
 * Base for screen streaming. ImageParameter selects which setting changeImageParam and
 * getImageParamActive address.
 */
public abstract class ImageStreamAlgorithm implements Runnable {
    public enum ImageParameter {
        IMAGE_RESIZE, IMAGE_QUALITY, IMAGE_FORMAT
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void mask();

    public abstract void unmask();

    public abstract void requestImageFrame();

    public abstract boolean isStreamingControlEnabled();

    /**
     * The meaning of reqParam depends on reqType.
     */
    public abstract void changeImageParam(ImageParameter reqType, int reqParam, int reqCamera);

    public abstract int getImageParamActive(ImageParameter paramType);

    public abstract void launchUserPermission(Context context, FlagCodec.FlagRequest flagRequest);

    public abstract void setRefreshRate(int rate);

    public abstract void resetStreaming();
}
