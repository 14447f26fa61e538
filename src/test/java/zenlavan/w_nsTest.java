/*
 * Tests w_ns against one ModuleStandIn that the class starts once and every test shares; w_ns
 * reaches it over TCP at the loopback address and finds it by mDNS. Each test makes its own w_ns,
 * opens a socket with Start, drives sendPackage, getMeg or reset on that socket and ends with
 * Close. The return codes these tests pin down are 1 for success, -1 for a refused or unanswered
 * command and -2 for a null socket.
 */
package zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wlt3000.ModuleStandIn;

@RunWith(RobolectricTestRunner.class)
public class w_nsTest {
	private static ModuleStandIn module;
	/**
	 * Caps each test at 60 seconds, so a call that waits on a silent module fails instead of
	 * hanging the run.
	 */
	@Rule
	public Timeout hang = new Timeout(60, TimeUnit.SECONDS);

	@BeforeClass
	public static void startModule() throws Exception {
		module = new ModuleStandIn("00:11:22:33:44:55");
		module.start();
	}

	@AfterClass
	public static void stopModule() throws Exception {
		module.stop();
	}

	/**
	 * Only the security name varies; as TCP Client, the twelfth argument is null and the last two
	 * give the remote address and port.
	 */
	private static int send(w_ns ns, Socket socket, String ap) {
		return ns.sendPackage(socket, "115200", "静态", "192.0.2.20", "255.255.255.0",
				"192.0.2.1", "192.0.2.1", ap, "home", "secret", "TCP Client", null,
				"192.0.2.30", "8899");
	}

	@Test
	public void nsWltFindsTheModuleByMdns() throws Exception {
		w_ns ns = new w_ns();
		assertEquals(Arrays.asList("00:11:22:33:44:55", "127.0.0.1"),
				ns.ns_wlt(RuntimeEnvironment.getApplication()));
		assertEquals("WLT3000", ns.getName().get(0));
		assertEquals("00:11:22:33:44:55", ns.getMac().get(0));
		assertEquals("127.0.0.1", ns.getIP().get(0));
		// The module is stopped only for the empty search and started again in finally, since the
		// other tests share it and may run afterwards.
		module.stop();
		try {
			assertTrue("no module", new w_ns().ns_wlt(RuntimeEnvironment.getApplication()).isEmpty());
		} finally {
			module.start();
		}
	}

	@Test
	public void startConnectsAndCloseCloses() {
		w_ns ns = new w_ns();
		Socket socket = ns.Start("127.0.0.1");
		assertTrue(socket.isConnected());
		assertEquals(1, ns.Close(socket));
		assertTrue(socket.isClosed());
		assertNull("nothing listens there", ns.Start("127.0.0.2"));
		assertEquals(-1, ns.Close(null));
	}

	@Test
	public void sendPackageSettingsAreReadBackByGetMeg() {
		w_ns ns = new w_ns();
		// The socket comes from a different w_ns than the one that sends, so sendPackage is
		// expected to work on any connected socket.
		Socket socket = new w_ns().Start("127.0.0.1");
		assertEquals(1, send(ns, socket, "WPA2"));
		String meg = ns.getMeg(socket);
		assertTrue(meg, meg.contains("NDAUTO=0,192.0.2.20,255.255.255.0,192.0.2.1,192.0.2.1\r\n"));
		// WPA2 is stored as security code 3.
		assertTrue(meg, meg.contains("WAUTO=home,3,secret\r\n"));
		assertTrue(meg, meg.contains("NAUTO=0,0,192.0.2.30,8899\r\n"));
		ns.Close(socket);
	}

	@Test
	public void sendPackageAndGetMegReportFailures() throws Exception {
		w_ns ns = new w_ns();
		assertEquals(-2, send(ns, null, "WPA2"));
		Socket socket = ns.Start("127.0.0.1");
		assertEquals("no such dhcp", -1, ns.sendPackage(socket, "115200", "x", null, null, null,
				null, "WPA2", "home", "secret", "TCP Client", null, "192.0.2.30", "8899"));
		assertEquals("no such pattern", -1, ns.sendPackage(socket, "115200", "动态", null, null,
				null, null, "WPA2", "home", "secret", "x", null, null, null));
		// An unknown security name such as WPA3 is refused with -1.
		assertEquals(-1, send(ns, socket, "WPA3"));
		ns.Close(socket);
		assertEquals("closed", -1, send(ns, socket, "WPA2"));
		assertNull("closed", ns.getMeg(socket));
		// The connection is queued but nothing reads or answers it, so the test expects -1 from
		// sendPackage and null from getMeg rather than an endless wait.
		try (ServerSocket silent = new ServerSocket(30001, 50, InetAddress.getByName("127.0.0.2"))) {
			socket = ns.Start("127.0.0.2");
			assertEquals("no answer", -1, send(ns, socket, "WPA2"));
			assertNull("no answer", ns.getMeg(socket));
			ns.Close(socket);
		}
	}

	@Test
	public void resetRestartsTheModule() throws Exception {
		w_ns ns = new w_ns();
		Socket socket = ns.Start("127.0.0.1");
		assertEquals(1, ns.reset(socket));
		// A read of -1 is end of stream, so after reset the module side has closed the connection.
		assertEquals("the module closed the connection", -1, socket.getInputStream().read());
		ns.Close(socket);
	}
}
