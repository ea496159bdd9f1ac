package accessibilityservice;

import android.view.accessibility.AccessibilityEvent;

/**
 * Implemented by classes that are interested in the screen layout changed events
 */
public interface ScreenLayoutListener {
    /**
     * @param event            The Accessibility event that triggered the call
     * @param currentFocusName the flattened component name of the current activity
     */
    void onScreenChanged(AccessibilityEvent event, String currentFocusName);

}
