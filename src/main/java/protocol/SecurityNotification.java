package protocol;

/** What a security notification tells the console about the screen being shared. */
public final class SecurityNotification {

    private SecurityNotification() {
    }

    /** Sent as the notification's code byte. */
    public enum NotificationType {
        NONE((byte) 0),
        ACL((byte) 1),
        BLOCK((byte) 2),
        WHITE((byte) 3);

        private final byte code;

        NotificationType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
