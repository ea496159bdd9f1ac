package deeplink;

import android.content.Intent;

import callbacks.ResultCallback;

/** Finds the support link in the intent that opened the app. */
public final class DeepLinkResolver {

    private static final DeepLinkResolver INSTANCE = new DeepLinkResolver();

    /** A resolved link, handed to whoever subscribes. */
    public static final class Resolution {

        private final DeepLinkData data;

        Resolution(DeepLinkData data) {
            this.data = data;
        }

        /** The callback gets the link, or null when the app was opened without one. */
        public void subscribe(ResultCallback<DeepLinkData> callback) {
            callback.onResult(data);
        }
    }

    public static DeepLinkResolver getInstance() {
        return INSTANCE;
    }

    public Resolution resolve(Intent intent) {
        boolean link = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
        return new Resolution(link ? new DeepLinkData(intent.getData()) : null);
    }
}
