/*
 * Waits for network connectivity and reports the current connection kind. waitForConnection raises
 * the "on.wait.and.get.connection" flag in ConfigCache and then takes one of two paths. With a
 * "NetworkConfig" bundle it files a NetworkRequest and blocks until ConnectionCallback binds the
 * process to the granted network. Without one it polls the active network once a second. Both
 * paths clear the flag before returning, and the polling path also stops once cancel has been
 * called on this instance.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;

import logging.Logger;
import sync.ResultHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkUtils {

	/**
	 * Set only by cancel and read only by the polling loop, so it has no effect on the
	 * NetworkRequest path.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	public static String getConnectionType(Context c) {
		String n = "Not Available";
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				// Any active network that is not Wi-Fi is reported as "Mobile"; with no active
				// network the result stays "Not Available".
				n = (ni.getType() == ConnectivityManager.TYPE_WIFI) ? "WiFi"
						: "Mobile";
			}
		}
		return n;
	}

	/**
	 * This method return whether device is connected to WIFI or no. if device
	 * is not connected to either WIFI or Cellular network, this method returns
	 * false.
	 * 
	 * @param c
	 *            Context
	 * @return whether device is connected to WIFI or not.
	 */
	@SuppressLint("MissingPermission")
	public static boolean isWifiConnected(Context c) {
		boolean mobile = false;

		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (cm.getActiveNetworkInfo() != null) {
					mobile = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
				}
		}
		return mobile;
	}

	private boolean waitViaNetworkRequest(Bundle data, ConnectivityManager cm, Bundle netConfig) {
		Logger.log("NetUtils_waitAndGetConnectionState", "Connecting through NetworkConfig");
		// The bundle's "timeout" is in seconds, e.g. 30 gives 30000 ms; a missing key reads as 0,
		// and wait(0) waits with no limit until notified.
		long timeOut = data.getInt("timeout") * 1000L;
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		int[] capabilities = netConfig.getIntArray("NetworkCapability");
		if (capabilities != null && capabilities.length > 0) {
			for (int capability : capabilities) {
				builder.addCapability(capability);
			}
		}
		int[] transportTypes = netConfig.getIntArray("TransportType");
		if (transportTypes != null && transportTypes.length > 0) {
			for (int transportType : transportTypes) {
				builder.addTransportType(transportType);
			}
		}
		String specifier = netConfig.getString("NetworkSpecifier");
		if (StringUtils.isNotEmpty(specifier)) {
			builder.setNetworkSpecifier(specifier);
		}
		ConnectionCallback callback = new ConnectionCallback(cm) {
			@Override
			protected Object produceResult() {
				return true;
			}
		};
		Object boundNetwork = cm.getBoundNetworkForProcess();
		Logger.log("NetUtils_waitAndGetConnectionState", "current: ", boundNetwork == null ? "No Bound Network" : boundNetwork);
		ResultHolder<Object> result = callback.getResult();
		cm.requestNetwork(builder.build(), callback);
		try {
			// The null check and the wait hold the same monitor as the notify in onAvailable, so
			// that notify cannot fall between them.
			synchronized (result) {
				// A network that came up before this wait has already set the result.
				if (result.get() == null)
					result.wait(timeOut);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		ConfigCache.removeBoolean("on.wait.and.get.connection");
		// Null means no network became available within the timeout; the request then goes, so a
		// late network binds nothing.
		if (result.get() != null)
			return (Boolean) result.get();
		cm.unregisterNetworkCallback(callback);
		return false;
	}

	@SuppressLint("MissingPermission")
	private boolean pollActiveNetwork(Bundle data, ConnectivityManager cm, Bundle netConfig, long timeOut) {
		if (data == null || netConfig == null)
			Logger.log("NetUtils_waitAndGetConnectionState", "NetworkConfig is not available.");
		NetworkInfo networkInfo = null;
		int i = 0;
		do {
			Logger.log("waiting to get connectivity _loop = ", i);
			// Checked before each sleep, so the 180000 ms default allows at most 180 sleeps; i
			// counts finished polls, e.g. a network seen on the third poll leaves i at 3.
			if (i * 1000L >= timeOut)
				break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.logError(e.getMessage());
			}

			networkInfo = cm.getActiveNetworkInfo();
			i++;

		} while (networkInfo == null && !cancelled.get());
		ConfigCache.removeBoolean("on.wait.and.get.connection");
		if (networkInfo == null) {
			Logger.log("NO Connectivity _loop = ", i);
			return false;
		}
		Logger.log("Connectivity is UP _loop = ", i);
		return true;
	}

	public void cancel() {
		cancelled.set(true);
	}
	/**
	 * Wait for network connection
	 * 
	 * @param context
	 *            Context
	 * @param data
	 *            Bundle that has timeout values
	 * @return result true indicates success otherwise false
	 */
	public boolean waitForConnection(Context context, Bundle data) {

		// Used only by the polling path; the NetworkRequest path takes its limit from data.
		long timeOut = 180000;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ConfigCache.setBoolean("on.wait.and.get.connection", true);
		boolean isConnected = false;
		// A null data bundle falls through to polling, where the missing config is only logged.
		Bundle netConfig = data != null? data.getBundle("NetworkConfig"): null;
		if (netConfig != null) {
			isConnected = waitViaNetworkRequest(data, cm, netConfig);
		} else {
			isConnected = pollActiveNetwork(data, cm, netConfig, timeOut);
		}
		return isConnected;
	}

	/**
	 * When a network becomes available, this callback binds the whole process to it and publishes
	 * produceResult() through the ResultHolder it creates itself, waking a thread that waits on
	 * that holder. Callers fetch the holder with getResult before registering the callback.
	 */
	public static abstract class ConnectionCallback extends ConnectivityManager.NetworkCallback {
		ResultHolder<Object> result = new ResultHolder<>();
		ConnectivityManager manager;
        protected ConnectionCallback(ConnectivityManager manager){
            this.manager = manager;
        }
		public ResultHolder<Object> getResult() {
		    return result;
		}
		
		protected abstract Object produceResult();
		
		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			try {
				Logger.log("NetUtils ConnectivityCallback onAvailable called ");
				// Binding happens before the result is set, so a woken waiter finds the process
				// already on the new network; if binding throws, the result is never set and the
				// waiter runs to its timeout.
				manager.bindProcessToNetwork(network);
				result.set(produceResult());
				synchronized (result) {
				    result.notify();
                }
			}
			catch(Exception e) {
				Logger.logError("NetUtils onAvailable Exception: ", e.getMessage());
			}
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			super.onCapabilitiesChanged(network, networkCapabilities);

		}
	};	
	
}
