package streaming;

/** What the screen stream is doing: not started, sending frames, paused, masked (gray) or stopped. */
public enum ImageFrame {
    None,
    Running,
    Paused,
    Masked,
    Stopped
}
