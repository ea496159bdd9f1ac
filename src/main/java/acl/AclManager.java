package acl;

import android.view.accessibility.AccessibilityEvent;

import java.util.List;

import accessibilityservice.ScreenLayoutListener;
import tool.service.MessageBus;

/**
 * Decides, for the app on screen, whether it may be streamed: the access-control list names apps
 * (and optionally one of their views) as white, grey (ask the user), black or the app's own black.
 */
public class AclManager {

    public enum AclListType {
        ACTION_NONE,
        WHITE_LIST,
        GREY_LIST,
        BLACK_LIST,
        MY_APP_BLACK
    }

    /** One list entry: an app, or one view of it, and its list. */
    public static class AclEntry {
        public String appName;
        public String packageName;
        public String viewName = "";
        public boolean hasView;
        public AclListType listType = AclListType.ACTION_NONE;

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof AclEntry)) {
                return false;
            }
            AclEntry entry = (AclEntry) other;
            return listType == entry.listType && String.valueOf(packageName).equals(String.valueOf(entry.packageName))
                    && String.valueOf(viewName).equals(String.valueOf(entry.viewName));
        }

        @Override
        public int hashCode() {
            return String.valueOf(packageName).hashCode();
        }
    }

    private final List<AclEntry> entries;
    private volatile AclEntry current;

    AclManager(List<AclEntry> entries) {
        this.entries = entries;
    }

    /**
     * The entry for the window on screen: one naming this view first, then one for the whole app.
     * An app the list doesn't name gets an ACTION_NONE entry.
     */
    public AclEntry findEntry(String appName, String packageName, String className) {
        AclEntry appEntry = null;
        for (AclEntry entry : entries) {
            if (entry.packageName != null && entry.packageName.equals(packageName)) {
                if (entry.hasView && className != null && className.endsWith(entry.viewName)) {
                    current = entry;
                    return entry;
                }
                if (!entry.hasView && appEntry == null) {
                    appEntry = entry;
                }
            }
        }
        if (appEntry == null) {
            appEntry = new AclEntry();
            appEntry.appName = appName;
            appEntry.packageName = packageName;
        }
        current = appEntry;
        return appEntry;
    }

    /** Black-listed entries are never streamed. */
    public boolean isStreamBlocked(AclEntry entry) {
        return entry.listType == AclListType.BLACK_LIST || entry.listType == AclListType.MY_APP_BLACK;
    }

    /** Whether the app on screen may be streamed without asking. */
    public boolean isAccessAllowed() {
        AclEntry entry = current;
        return entry == null || entry.listType == AclListType.WHITE_LIST || entry.listType == AclListType.ACTION_NONE;
    }

    public String getStatusMessage() {
        AclEntry entry = current;
        return entry == null ? "" : entry.appName + ": " + entry.listType;
    }

    /** Keeps the current entry in step with the screen while the session's stream runs. */
    public ScreenLayoutListener getScreenListener(MessageBus session) {
        return screenListener;
    }

    private final ScreenLayoutListener screenListener = new ScreenLayoutListener() {
        @Override
        public void onScreenChanged(AccessibilityEvent event, String currentFocusName) {
            if (event.getPackageName() != null) {
                findEntry(null, event.getPackageName().toString(), currentFocusName);
            }
        }
    };
}
