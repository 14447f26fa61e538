/*
 * What an app does with a WLT3000 module through w_ns: connect, send settings,
 * read them back, reset, close. See README.md for the command that runs it.
 */
import java.net.Socket;

import zenlavan.w_ns;

public class ModuleExample {
	public static void main(String[] args) {
		// The module address is the first argument, or the loopback address when none is given.
		String ip = args.length > 0 ? args[0] : "127.0.0.1";
		w_ns ns = new w_ns();
		Socket socket = ns.Start(ip);
		System.out.println("Start: " + socket);
		// For TCP Server the twelfth argument is the port; the last two, which carry the remote
		// address and port for TCP Client, stay null.
		System.out.println("sendPackage: " + ns.sendPackage(socket, "115200", "静态",
				"192.0.2.20", "255.255.255.0", "192.0.2.1", "192.0.2.1", "WPA2",
				"home", "secret", "TCP Server", "8899", null, null));
		System.out.println("getMeg: " + ns.getMeg(socket));
		System.out.println("reset: " + ns.reset(socket));
		System.out.println("Close: " + ns.Close(socket));
	}
}
