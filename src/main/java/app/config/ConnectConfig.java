package app.config;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

/**
 * How a session connects: the network wait's timeout in seconds and, optionally, the network to
 * request. Kept as JSON between starts; as a Bundle it has the keys NetworkUtils reads.
 */
public class ConnectConfig {

    @SerializedName("timeout")
    public int timeout;

    @SerializedName("NetworkConfig")
    public NetworkConfig networkConfig;

    public static class NetworkConfig {

        @SerializedName("NetworkCapability")
        public int[] networkCapability;

        @SerializedName("TransportType")
        public int[] transportType;

        @SerializedName("NetworkSpecifier")
        public String networkSpecifier;
    }

    /** A null bundle, or one without a timeout, takes defaultTimeoutSec. */
    public static ConnectConfig fromBundle(Bundle bundle, int defaultTimeoutSec) {
        ConnectConfig config = new ConnectConfig();
        config.timeout = bundle != null ? bundle.getInt("timeout", defaultTimeoutSec) : defaultTimeoutSec;
        Bundle network = bundle != null ? bundle.getBundle("NetworkConfig") : null;
        if (network != null) {
            config.networkConfig = new NetworkConfig();
            config.networkConfig.networkCapability = network.getIntArray("NetworkCapability");
            config.networkConfig.transportType = network.getIntArray("TransportType");
            config.networkConfig.networkSpecifier = network.getString("NetworkSpecifier");
        }
        return config;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("timeout", timeout);
        if (networkConfig != null) {
            Bundle network = new Bundle();
            network.putIntArray("NetworkCapability", networkConfig.networkCapability);
            network.putIntArray("TransportType", networkConfig.transportType);
            network.putString("NetworkSpecifier", networkConfig.networkSpecifier);
            bundle.putBundle("NetworkConfig", network);
        }
        return bundle;
    }
}
