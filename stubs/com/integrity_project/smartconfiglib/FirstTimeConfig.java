/*
 * Stand-in for the SmartConfig library's FirstTimeConfig, which no registry serves:
 * a small replacement written from its callers in this project, not the library's protocol.
 * transmitSettings() sends the SSID, the key and the device name in one UDP datagram
 * to the gateway's port PORT, every 100 ms until stopTransmitting(). The datagram holds
 * the three fields in that order, in UTF-8, each after one byte that gives its length.
 * The encryption key is taken and not used: this stand-in sends the key as it is.
 * A failure to send is reported to the listener as FTC_ERROR.
 */
package com.integrity_project.smartconfiglib;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class FirstTimeConfig {
	public static final int PORT = 15000;

	private final FirstTimeConfigListener listener;
	private final InetAddress gateway;
	private final byte[] datagram;
	private volatile boolean transmitting = false;
	private Thread sender;

	public FirstTimeConfig(FirstTimeConfigListener listener, String key,
			byte[] encryptionKey, String gatewayIp, String ssid,
			String deviceName) throws Exception {
		this.listener = listener;
		gateway = InetAddress.getByName(gatewayIp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String field : new String[] { ssid, key, deviceName }) {
			byte[] bytes = field == null ? new byte[0] : field.getBytes(StandardCharsets.UTF_8);
			out.write(bytes.length);
			out.write(bytes);
		}
		datagram = out.toByteArray();
	}

	public void transmitSettings() throws Exception {
		final DatagramSocket socket = new DatagramSocket();
		transmitting = true;
		sender = new Thread() {
			public void run() {
				try {
					while (transmitting) {
						socket.send(new DatagramPacket(datagram, datagram.length, gateway, PORT));
						Thread.sleep(100);
					}
				} catch (Exception e) {
					if (transmitting) {
						listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
					}
				} finally {
					socket.close();
				}
			}
		};
		sender.setDaemon(true);
		sender.start();
	}

	public void stopTransmitting() throws Exception {
		transmitting = false;
		sender.interrupt();
		sender.join();
	}
}
