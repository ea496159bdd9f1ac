package app.screen;

import android.media.MediaCodecInfo;
import android.util.Range;
import android.util.Size;

import logging.Logger;

/**
 * Provides utility to adjust an EncodingProfile based on the capabilities reported by a VideoCapabilities.
 *
 */
public class VideoProfileAdjuster {
    /**
     * Preset 16:9 profiles at 30 fps. Bitrates are compared against getBitrateRange(), so they are
     * in bits per second.
     */
    public static final EncodingProfile QVGA_PROFILE = new EncodingProfile(new Size(320, 180), 30, 800_000);
    public static final EncodingProfile NHD_PROFILE = new EncodingProfile(new Size(640, 360), 30, 2_000_000);
    public static final EncodingProfile HD_PROFILE = new EncodingProfile(new Size(1280, 720), 30, 4_000_000);
    public static final EncodingProfile FULL_HD_PROFILE = new EncodingProfile(new Size(1920, 1080), 30, 10_000_000);

    /**
     * Determines whether the given EncodingProfile is valid based on the supported capabilities
     * of the given VideoCapabilities.  If it is not, the resolution is adjusted first, then the framerate
     * is clamped to the range supported for the resolution, and finally the bitrate is clamped to the
     * supported bitrate range.
     *
     * @param videoCapabilities - The VideoCapabilities of the codec being used
     * @param profile        - The expected EncodingProfile
     * @return The given profile, adjusted to what the capabilities support.
     */
    public static EncodingProfile adjustProfile(final MediaCodecInfo.VideoCapabilities videoCapabilities,
                                                final EncodingProfile profile) {
        // Both arguments are required. Every helper below reads the capabilities and changes the
        // profile.
        if (videoCapabilities == null)
            throw new IllegalArgumentException("videoCapabilities is undefined.");
        if (profile == null)
            throw new IllegalArgumentException("profile is undefined.");

        // Validate the requested resolution and framerate is supported
        final boolean areSizeAndRateSupported = videoCapabilities.areSizeAndRateSupported(profile.getSize().getWidth(),
                profile.getSize().getHeight(),
                profile.getFrameRate());
        // Range.contains is inclusive at both ends, so a bitrate equal to a limit counts as
        // supported.
        final boolean isBitrateSupported = videoCapabilities.getBitrateRange().contains(profile.getBitrate());

        // Nothing to adjust when resolution, framerate and bitrate are all supported.
        if (areSizeAndRateSupported && isBitrateSupported)
            return profile;  // Supported

        // Adjust the resolution first to something that is supported.
        clampResolution(videoCapabilities, profile);

        // Adjust framerate if need be
        clampFrameRate(videoCapabilities, profile);

        // Adjust bitrate if need be
        clampBitrate(videoCapabilities, profile);
        // This returns the same instance the caller passed in. The clamps above change it in place
        // rather than copying it.
        return profile;
    }

    /**
     * Runs before the framerate and bitrate clamps because the supported framerate range depends
     * on the final size. It tries alignment alone first. If that fails, it scales to the largest
     * supported box keeping the aspect ratio, then aligns down. Example: 1920x1080 with a limit of
     * 1280 wide and 720 high at that width gives r = min(720/1080, 1280/1920) = 0.667, so
     * 1280x720.
     */
    private static void clampResolution(final MediaCodecInfo.VideoCapabilities videoCapabilities,
                                        EncodingProfile profile)
    {
        // Validate Resolution
        final Size profileSize = profile.getSize();
        if (videoCapabilities.isSizeSupported(profileSize.getWidth(), profileSize.getHeight()))
            return; // Supported

        // First Check encoder alignment
        Size size = alignToEncoder(videoCapabilities, profileSize);

        // Verify the new aligned size
        if (videoCapabilities.isSizeSupported(size.getWidth(), size.getHeight())) {
            profile.setSize(size);
            return; // Supported
        } else {
            // Determine which is the max supported width and height
            final int maxWidth = videoCapabilities.getSupportedWidths().getUpper();
            final int maxHeight = videoCapabilities.getSupportedHeights().getUpper();

            // Attempt to reduce by either max width or max height as close to this ratio as possible
            Logger.debug("Max Supported encoder dimensions:", maxWidth, "x", maxHeight);
            // The larger maximum dimension is the anchor, and the other dimension's limit is asked
            // for at that exact value.
            if (maxWidth >= maxHeight)
                size = fitWithin(profileSize.getWidth(), profileSize.getHeight(), maxWidth, videoCapabilities.getSupportedHeightsFor(maxWidth).getUpper());
            else
                size = fitWithin(profileSize.getWidth(), profileSize.getHeight(), videoCapabilities.getSupportedWidthsFor(maxHeight).getUpper(), maxHeight);

            // Ensure the new size is aligned
            size = alignToEncoder(videoCapabilities, size);
            profile.setSize(size);
            Logger.debug("Adjusting MediaCodecEncodingProfile VideoResolution to be supported by encoder.",
                    "VideoResolution:", profileSize, "to", size);
        }
    }

    /**
     * Must run after clampResolution, since the supported rates are looked up for the size already
     * stored in the profile.
     */
    private static void clampFrameRate(final MediaCodecInfo.VideoCapabilities videoCapabilities,
                                       EncodingProfile profile)
    {
        final Size size = profile.getSize();
        final double frameRate = profile.getFrameRate();
        final Range<Double> capabilityFrameRateRange = videoCapabilities.getSupportedFrameRatesFor(size.getWidth(), size.getHeight());
        if (!capabilityFrameRateRange.contains(frameRate)) {
            // intValue() truncates a fractional bound, e.g. a clamp to 29.97 stores 29.
            final int updatedFrameRate = capabilityFrameRateRange.clamp(frameRate).intValue();
            profile.setFrameRate(updatedFrameRate);
            Logger.debug("Adjusting MediaCodecEncodingProfile FrameRate to be supported by encoder.",
                    "Rate:", frameRate, "to", profile.getFrameRate());
        }
    }

    /**
     * The bitrate range does not depend on size, so this step can run last.
     */
    private static void clampBitrate(final MediaCodecInfo.VideoCapabilities videoCapabilities,
                                     EncodingProfile profile)
    {
        final int bitRate = profile.getBitrate();
        final Range<Integer> capabilityBitrateRange = videoCapabilities.getBitrateRange();
        if (!capabilityBitrateRange.contains(bitRate)) {
            final int updatedBitrate = capabilityBitrateRange.clamp(bitRate);
            profile.setBitrateOverride(updatedBitrate);
            Logger.debug("Adjusting MediaCodecEncodingProfile Bitrate to be supported by encoder.",
                    "Bitrate:", bitRate, "to", profile.getBitrate());
        }
    }

    /**
     * Aligns a position number down.
     *
     * @param position  The position in any units (usually pixels).
     * @param alignment The alignment in any units (usually pixels).
     * @return The aligned position.
     */
    public static int alignDown(int position, int alignment) {
        // A negative alignment acts as its magnitude, and 0 returns the position unchanged. Java's
        // % keeps the dividend's sign, so this rounds toward zero. Examples: alignDown(1085, 16) =
        // 1072, alignDown(-5, 4) = -4.
        alignment = Math.abs(alignment);
        if (alignment != 0) {
            int pad = position % alignment;
            if (pad != 0) {
                position -= pad;
            }
        }
        return position;
    }

    /**
     * Rounds each dimension down, never up, so the result is never larger than newSize.
     */
    private static Size alignToEncoder(final MediaCodecInfo.VideoCapabilities videoCapabilities, final Size newSize) {
        // Encoder - alignment for W x H
        int alignmentWidth = videoCapabilities.getWidthAlignment();
        int alignmentHeight = videoCapabilities.getHeightAlignment();
        Logger.info("Encoder alignment WxH:", alignmentWidth, "x", alignmentHeight);

        // Enforce encoder alignment
        Logger.debug("Enforcing alignment on newSize:", newSize);
        return new Size(
                alignDown(newSize.getWidth(), alignmentWidth),
                alignDown(newSize.getHeight(), alignmentHeight));
    }

    /**
     * Returns the smaller axis ratio as a percentage. Example: source 540x960 against requested
     * 1080x1920 gives 50. Float division by a zero requested dimension yields Infinity or NaN
     * rather than throwing.
     */
    public static float getScalePercent(Size sourceSize, Size requestedSize) {
        // Determine the smallest scale between sourceSize and requestedSize
        final float wratio = sourceSize.getWidth() / (float) requestedSize.getWidth() * 100;
        final float hratio = sourceSize.getHeight() / (float) requestedSize.getHeight() * 100;
        return Math.min(wratio, hratio);
    }

    /**
     * Keeps the aspect ratio and truncates toward zero, so both results stay within the targets.
     */
    private static Size fitWithin(int width, int height, int targetWidth, int targetHeight) {
        float hr = targetHeight / (float) height;
        float wr = targetWidth / (float) width;
        float r = Math.min(hr, wr); // use smallest scaling request to ensure both w and h fit
        return new Size(
                (int) (r * width),
                (int) (r * height));
    }
}
