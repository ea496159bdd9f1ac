/*
 * Holds one video encoder setting and derives its bitrate and frame spacing from it. The first
 * constructor sets the codec and quality and leaves the bitrate to be derived. The second fixes
 * the bitrate and keeps the default VP8 type and quality 1.0. The copy constructor and copyFrom
 * both take all five fields, so a copy matches its source.
 */
package app.screen;

import android.util.Size;

/**
 * A video encoder setting: codec type, output size, frame rate and bitrate. The bitrate is either
 * set outright or follows from the quality, as bits per pixel per frame.
 */
public class EncodingProfile {

    private String mimeType = "video/x-vnd.on2.vp8";
    private Size size;
    private int frameRate;
    private float quality = 1.0f;
    /**
     * Zero or less means no override, and getBitrate then derives the rate.
     */
    private int bitrateOverride;

    public EncodingProfile(String mimeType, Size size, int frameRate, float quality) {
        this.mimeType = mimeType;
        this.size = size;
        this.frameRate = frameRate;
        this.quality = quality;
    }

    public EncodingProfile(Size size, int frameRate, int bitrate) {
        this.size = size;
        this.frameRate = frameRate;
        this.bitrateOverride = bitrate;
    }

    public EncodingProfile(EncodingProfile other) {
        copyFrom(other);
    }

    public void copyFrom(EncodingProfile other) {
        this.mimeType = other.mimeType;
        this.size = other.size;
        this.frameRate = other.frameRate;
        this.quality = other.quality;
        this.bitrateOverride = other.bitrateOverride;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    /**
     * The size must be set when there is no override.
     */
    public int getBitrate() {
        if (bitrateOverride > 0) {
            return bitrateOverride;
        }
        // Example: 1280x720 at 30 fps with quality 0.1 gives 1280*720*30*0.1 = 2,764,800 bps. The
        // height is widened to long so the pixel product can't overflow int before the float
        // multiply, and a result above the int range is clamped by the cast.
        return (int) (size.getWidth() * (long) size.getHeight() * frameRate * quality);
    }

    public void setBitrateOverride(int bitrate) {
        this.bitrateOverride = bitrate;
    }

    /** Milliseconds between frames at the frame rate. */
    public int getFrameInterval() {
        // Integer division, so 30 fps gives 33 ms. A rate of zero or less gives 0 instead of
        // dividing by zero, and a rate above 1000 also gives 0.
        return frameRate > 0 ? 1000 / frameRate : 0;
    }

    @Override
    public String toString() {
        return mimeType + " " + size + "@" + frameRate + " " + getBitrate() + "bps";
    }
}
