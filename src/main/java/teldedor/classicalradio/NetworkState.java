package teldedor.classicalradio;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the cache can reach the network and its storage. It needs no Context: it asks the
 * network interfaces and the external storage, where the cache folder is.
 */
public final class NetworkState {
	private NetworkState() {
	}

	/**
	 * True when a network interface other than the loopback is up and has an address.
	 */
	public static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						if (!address.isLoopbackAddress()) {
							return true;
						}
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			// No interface list: counted as offline.
		}
		return false;
	}

	/**
	 * True when the cache folder's storage can be read, so that cached files can be checked.
	 */
	public static boolean isCacheCheckEnabled() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when a download can both fetch (connected) and write its file (storage mounted).
	 */
	public static boolean isDownloadAllowed() {
		return isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
