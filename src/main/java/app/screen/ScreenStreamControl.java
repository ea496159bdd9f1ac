package app.screen;

/** How the screen is streamed. */
public final class ScreenStreamControl {

    private ScreenStreamControl() {
    }

    /** The image format the technician asks for; code 5 is video, the others still images. */
    public enum ImageFormat {
        JPEG(1),
        PNG(2),
        VIDEO(5);

        private final int code;

        ImageFormat(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** The format with that code, or JPEG. */
        public static ImageFormat fromCode(int code) {
            for (ImageFormat format : values()) {
                if (format.code == code) {
                    return format;
                }
            }
            return JPEG;
        }
    }
}
