package auth;

/** What the user is asked: to allow a tool module, or to turn a feature on or off. */
public enum UserNotificationType {
    MODULE_REQUEST(1),
    FEATURE_REQUEST(2);

    private final int value;

    UserNotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isModuleRequest() {
        return this == MODULE_REQUEST;
    }

    public boolean isFeatureRequest() {
        return this == FEATURE_REQUEST;
    }

    /** The type with that value, or null. */
    public static UserNotificationType fromCode(int code) {
        for (UserNotificationType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        return null;
    }
}
