package permissions;

/** The app's own signature permission, which guards the broadcasts between its parts. */
public final class BroadcastPermissions {

    private BroadcastPermissions() {
    }

    public static String getPermission() {
        return "com.att.rs.permission.BROADCAST";
    }
}
