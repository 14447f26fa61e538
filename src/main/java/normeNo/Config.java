/*
 * Hands the phone's current Wi-Fi SSID, its security type and a caller-given password to the
 * smartconfig library's FirstTimeConfig and starts its transmission. SendMeg builds that
 * FirstTimeConfig with this object as listener, and StopMeg halts the same instance, so SendMeg
 * has to run first. The manager, SSID and security type stay cached between calls.
 */
package normeNo;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

import java.util.ArrayList;
import java.util.List;

public class Config implements FirstTimeConfigListener {
	private CC3XWifiManager mCC3XWifiManager = null;
	private String ssid = null;
	private String w_security = null;
	private String w_passwd = null;
	private FirstTimeConfig firstConfig = null;

	/**
	 * Returns [ssid, security], or null when Wi-Fi is off or the FirstTimeConfig can't be built; a
	 * transmitSettings failure is only printed and the list is still returned.
	 */
	public ArrayList<String> SendMeg(Context context, String passwd) {
		ArrayList<String> list = new ArrayList<String>();
		mCC3XWifiManager = getWiFiManagerInstance(context);

		if (mCC3XWifiManager.isWifiConnected()) {
			// Scan data is read only while a cached field is still null.
			if (ssid == null || w_security == null) {
				this.initData(context);
			}
			w_passwd = passwd;
			try {
				firstConfig = getFirstTimeConfigInstance(this);
			} catch (Exception e) {
				return null;
			}
			try {
				firstConfig.transmitSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
			list.add(ssid);
			list.add(w_security);
			return list;
		}
		return null;
	}

	private FirstTimeConfig getFirstTimeConfigInstance(
			FirstTimeConfigListener apiListener) throws Exception {
		// Needs w_passwd to be set first; WLT3000 is always passed as a fixed name.
		return new FirstTimeConfig(apiListener, w_passwd, null,
				mCC3XWifiManager.getGatewayIpAddress(), ssid, "WLT3000");
	}

	public CC3XWifiManager getWiFiManagerInstance(Context context) {
		if (mCC3XWifiManager == null) {
			mCC3XWifiManager = new CC3XWifiManager(context);
		}
		return mCC3XWifiManager;
	}

	/**
	 * Returns null when Wi-Fi is off or the SSID is null or empty; otherwise caches ssid and sets
	 * w_security from the scan entry with the same SSID.
	 */
	public String initData(Context context) {
		if (mCC3XWifiManager == null) {
			mCC3XWifiManager = new CC3XWifiManager(context);

		}
		if (!mCC3XWifiManager.isWifiConnected()) {
			return null;
		} else {
			if (mCC3XWifiManager.getCurrentSSID() == null
					|| mCC3XWifiManager.getCurrentSSID().length() <= 0) {
				return null;
			} else {
				ssid = mCC3XWifiManager.getCurrentSSID();

				String cap = null;
				List<ScanResult> sr = mCC3XWifiManager.getSecurity();
				for (ScanResult result : sr) {
					String m_ssid = result.SSID;
					cap = result.capabilities;
					if (m_ssid.equals(ssid)) {

						if (cap.length() > 5) {
							// [WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS]
							for (int i = 0; i < cap.length(); i++) {
								if (cap.length() - i > 5) {
									String wpa_text = cap.substring(i, i + 5);
									if (wpa_text.equals("[WPA-")) {
										w_security = "WPA";
									}

								}
								if (cap.length() - i > 4) {
									String wep_text = cap.substring(i, i + 4);
									if (wep_text.equals("[WEP")) {
										w_security = "WEP";
									}

								}
							}
							// This pass runs last so WPA2 wins:
							// [WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS] is first set to WPA by
							// the loop above, then to WPA2 here.
							for (int j = 0; j < cap.length(); j++) {
								if (cap.length() - j > 5) {
									String wpa2_text = cap.substring(j, j + 5);
									if (wpa2_text.equals("[WPA2")) {
										w_security = "WPA2";
									}
								}
							}

						}
						if (w_security == null) {
							w_security = "OPEN";
						}

					}
				}
			}
		}
		return ssid;
	}

	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception e) {

	}

	/**
	 * Returns -1 when stopping throws, including when SendMeg never built firstConfig and the
	 * field is still null.
	 */
	public int StopMeg() {
		try {
			firstConfig.stopTransmitting();
			return 1;
		} catch (Exception e) {
			return -1;
		}

	}
}
