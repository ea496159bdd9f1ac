package deeplink;

import android.net.Uri;

/** A support link the app was opened with. */
public class DeepLinkData {

    private final Uri uri;

    public DeepLinkData(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
