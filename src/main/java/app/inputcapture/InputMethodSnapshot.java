package app.inputcapture;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

/**
 * The editor the input method was last attached to, as an input method of this app reports it.
 * This app has none, so there is no snapshot and get gives null.
 */
public final class InputMethodSnapshot {

    private static volatile InputMethodSnapshot current;

    private final EditorInfo editorInfo;

    private InputMethodSnapshot(EditorInfo editorInfo) {
        this.editorInfo = editorInfo;
    }

    public static InputMethodSnapshot get(Context context) {
        return current;
    }

    public EditorInfo getEditorInfo() {
        return editorInfo;
    }
}
