package app.screen;

import streaming.ImageFrame;

/** A screen-stream engine, as ScreenStreamer drives it. */
public interface StreamController {

    /** Told once the next frame has gone out. */
    interface Callback {
        void onDone();
    }

    /** Sends a frame if the screen changed; 0 when the stream can go on. */
    int getStatus(boolean isPrivacyAppEnabled);

    int getRotation();

    /** Handles a size or rotation change given as the status getStatus saw. */
    int getParamValue(int status);

    void changeParam(ImageStreamAlgorithm.ImageParameter param, int value, int index);

    int getParamActive(ImageStreamAlgorithm.ImageParameter param);

    void setFrameListener(ImageFrame state);

    void setListener(Callback callback);

    void reset();

    void setStreaming(boolean streaming);
}
