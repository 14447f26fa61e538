/*
 * Stand-in for a WLT3000 Wi-Fi module, a device that is not here: a plain program that lets
 * the library's code run. It announces itself by mDNS as WLT3000-<MAC> of type
 * _device-info._udp.local. (JmDNS takes its interface from the system property
 * net.mdns.interface), listens on TCP port 30001 of that address, answers +OK to each
 * RT+BRATE, RT+NDAUTO, RT+WAUTO and RT+NAUTO it can read and keeps those settings,
 * answers RT+RDFILE with the settings it holds and +OK, anything else with +ERROR, and on
 * RT+RESET closes the connection as a restarting module would.
 */
package wlt3000;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ModuleStandIn {
	public static final int PORT = 30001;
	private static final Map<String, String> COMMANDS = new LinkedHashMap<String, String>();
	static {
		COMMANDS.put("BRATE", "\\d+");
		COMMANDS.put("NDAUTO", "[01](,[^,]*){4}");
		COMMANDS.put("WAUTO", ".*,[0-3],.*");
		COMMANDS.put("NAUTO", "[01],[01],[^,]*,\\d+");
	}

	private final String mac;
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private JmDNS jmdns;
	private ServerSocket server;

	public ModuleStandIn(String mac) {
		this.mac = mac;
	}

	public void start() throws IOException {
		jmdns = JmDNS.create();
		server = new ServerSocket(PORT, 50, jmdns.getInetAddress());
		jmdns.registerService(ServiceInfo.create("_device-info._udp.local.",
				"WLT3000-" + mac, PORT, "WLT3000 module stand-in"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (IOException e) {
					// the server socket was closed by stop()
				}
			}
		}.start();
	}

	private void serve(final Socket socket) {
		Thread connection = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(
							socket.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = socket.getOutputStream();
					String line;
					while ((line = in.readLine()) != null && !line.equals("RT+RESET")) {
						out.write(answer(line).getBytes(StandardCharsets.UTF_8));
					}
					socket.close();
				} catch (IOException e) {
					// the phone went away
				}
			}
		};
		connection.setDaemon(true);
		connection.start();
	}

	synchronized String answer(String line) {
		if (line.equals("RT+RDFILE")) {
			StringBuilder file = new StringBuilder();
			for (Map.Entry<String, String> setting : settings.entrySet()) {
				file.append(setting.getKey()).append('=').append(setting.getValue()).append("\r\n");
			}
			return file.append("+OK\r\n").toString();
		}
		int equals = line.indexOf('=');
		if (line.startsWith("RT+") && equals > 0) {
			String command = line.substring(3, equals);
			String value = line.substring(equals + 1);
			if (COMMANDS.containsKey(command) && value.matches(COMMANDS.get(command))) {
				settings.put(command, value);
				return "+OK\r\n";
			}
		}
		return "+ERROR\r\n";
	}

	public void stop() throws IOException {
		server.close();
		jmdns.close();
	}

	public static void main(String[] args) throws IOException {
		ModuleStandIn module = new ModuleStandIn(args.length > 0 ? args[0] : "00:11:22:33:44:55");
		module.start();
		System.out.println("WLT3000-" + module.mac + " on " + module.server.getLocalSocketAddress());
	}
}
