/*
 * Tests Config and CCX300Utils under Robolectric, where each test sets what the shadowed
 * connectivity and Wi-Fi services report. joinHome makes them report a connected network named
 * home with the given security; without joinHome, no Wi-Fi is connected. The Config tests check
 * the SSID that initData reads and the SSID and security name that SendMeg returns. They also
 * check the datagram SendMeg repeats to the gateway and the codes StopMeg returns. The last test
 * checks the orientation CCX300Utils requests for each screen size.
 */
package normeNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.integrity_project.smartconfiglib.FirstTimeConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private Context context;
	private WifiManager wifi;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/** Connects the phone to "home", whose scan result has the given capabilities, behind gateway 127.0.0.1. */
	private void joinHome(String capabilities) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(wifi).setConnectionInfo(info);
		// The other network comes first and carries WEP, so these tests pass only if the security
		// is taken from the entry whose SSID matches, not from the first entry.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("other", "00:00:00:00:00:01", "[WEP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("home", "00:00:00:00:00:02", capabilities, -40, 2437)));
		// A loopback gateway lets the datagrams SendMeg sends reach the socket that the transmit
		// test binds on that address.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, as Android packs it
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@Test
	public void initDataReadsTheCurrentSsid() {
		joinHome("[WPA2-PSK-CCMP][ESS]");
		assertEquals("home", new Config().initData(context));
	}

	@Test
	public void securityComesFromTheScanResultsCapabilities() throws Exception {
		// When both WPA and WPA2 appear, the expected answer is WPA2; with neither a WPA nor a WEP
		// tag, it is OPEN.
		String[][] cases = { { "[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS]", "WPA2" },
				{ "[WPA-PSK-TKIP][ESS]", "WPA" }, { "[WEP][ESS]", "WEP" }, { "[ESS]", "OPEN" } };
		for (String[] c : cases) {
			joinHome(c[0]);
			Config config = new Config();
			assertEquals(c[0], Arrays.asList("home", c[1]), config.SendMeg(context, "pw"));
			// Stopping after each case ends the sending before joinHome and a new Config start the
			// next case.
			config.StopMeg();
		}
	}

	@Test
	public void nothingWithoutWifi() {
		assertNull(new Config().initData(context));
		assertNull(new Config().SendMeg(context, "pw"));
		// A Config that never started sending answers StopMeg with -1.
		assertEquals(-1, new Config().StopMeg());
	}

	@Test
	public void sendMegTransmitsSsidAndPasswordToTheGatewayUntilStopped() throws Exception {
		joinHome("[WPA2-PSK-CCMP][ESS]");
		try (DatagramSocket gateway = new DatagramSocket(FirstTimeConfig.PORT,
				InetAddress.getByName("127.0.0.1"))) {
			// Without this timeout, a datagram that never came would leave receive blocked
			// forever.
			gateway.setSoTimeout(5000);
			Config config = new Config();
			assertEquals(Arrays.asList("home", "WPA2"), config.SendMeg(context, "secret"));
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			gateway.receive(packet);
			// Each field follows one byte that gives its length: 4 for home, 6 for secret and 7
			// for the device name WLT3000 that Config supplies.
			byte[] expected = "\4home\6secret\7WLT3000".getBytes("UTF-8");
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
			assertEquals(1, config.StopMeg());
		}
	}

	@Test
	public void portraitOnlyOnNormalScreens() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CCX300Utils.setProtraitOrientationEnabled(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// The activity is built again after the qualifier change so that its configuration reports
		// an extra-large screen.
		RuntimeEnvironment.setQualifiers("xlarge");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CCX300Utils.setProtraitOrientationEnabled(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
