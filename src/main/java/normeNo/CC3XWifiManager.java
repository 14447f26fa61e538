/*
 * Reads the phone's Wi-Fi state through the WifiManager and ConnectivityManager that the
 * constructor looks up once. It reports whether Wi-Fi is connected, the current SSID, the latest
 * scan results and the DHCP gateway as text.
 */
package normeNo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class CC3XWifiManager {
	private WifiManager mWifiManager = null;
	private ConnectivityManager mConnectivityManager = null;

	public CC3XWifiManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWifiConnected() {
		NetworkInfo info = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo gives null on a device without Wi-Fi, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * @return the SSID without the quotes Android puts around it, or null when there is none
	 */
	public String getCurrentSSID() {
		String ssid = mWifiManager.getConnectionInfo().getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		// The length check leaves a lone quote character as it is, since cutting it would ask for
		// an empty range that ends before it starts; a quoted "home" becomes home.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public List<ScanResult> getSecurity() {
		return mWifiManager.getScanResults();
	}

	/**
	 * @return the gateway that DHCP gave, as a dotted address
	 */
	public String getGatewayIpAddress() {
		int gateway = mWifiManager.getDhcpInfo().gateway;
		// DhcpInfo packs the address low byte first, so 0x0100007f gives 127, 0, 0, then 1, which
		// reads 127.0.0.1.
		return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
				+ ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
	}
}
