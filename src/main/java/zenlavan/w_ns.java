/*
 * Finds WLT3000 devices on the local network through mDNS, then talks to one of them over TCP with
 * text commands of the form RT+...\r\n. ns_wlt fills lists of names, MACs and IPs; Start(ip) opens
 * the socket on port 30001; sendPackage pushes four settings commands in a fixed order, and each
 * needs a +OK\r\n reply read by ThreadRecv; getMeg sends RT+RDFILE, reset sends RT+RESET and Close
 * ends the connection. Worker threads and the caller coordinate only through the volatile int
 * flags, which callers poll in busy loops, and through the shared clientSocket and stream fields.
 */
package zenlavan;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class w_ns {
	/**
	 * Parallel lists filled by ns_wlt: index i of m_name, m_mac and m_ip describes the same
	 * device. They are never cleared, so repeated scans append duplicates.
	 */
	private ArrayList<String> m_mac = new ArrayList<String>();
	private ArrayList<String> m_ip = new ArrayList<String>();
	private ArrayList<String> m_name = new ArrayList<String>();

	JmDNS jmdns = null;
	/**
	 * Result of Start's connection thread: 0 pending, 1 connected, 2 socket not connected, 3
	 * socket not created.
	 */
	volatile int ret = 0;
	/**
	 * State of sendPackage's loop: 1 to 4 select the next command to send, 0 waits for a reply, 6
	 * means all four commands were acknowledged and 9 means failure.
	 */
	volatile int send_ret=0;
	/**
	 * Tells ThreadRecv which command's reply to wait for (1 to 4); 0 leaves it idle.
	 */
	volatile int recv_ret=0;
	int pan=0;
	/**
	 * Handshake for getMeg: 0 while waiting, 1 when recv_text_rdfile holds data, -1 after a
	 * timeout or read error.
	 */
	volatile int getmeg_ret=0;
	int reset_ret=0;
	String recv_text_rdfile;
	private Socket clientSocket;
	private OutputStream outStream = null;
	private InputStream inputStream = null;
	/**
	 * Alternating MAC and IP entries, e.g. [mac0, ip0, mac1, ip1]; this is what ns_wlt returns,
	 * and it is never cleared either.
	 */
	private ArrayList<String> list = new ArrayList<String>();

	public ArrayList<String> getMac() {
		return m_mac;
	}

	public ArrayList<String> getIP() {
		return m_ip;
	}

	public ArrayList<String> getName() {
		return m_name;
	}

	/**
	 * Blocks the caller in join until the discovery thread finishes, then returns list.
	 */
	public ArrayList<String> ns_wlt(final Context context) {
		Thread t = new Thread() {
			@Override
			public void run() {
				final String type = "_device-info._udp.local.";
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// The multicast lock is held during discovery because Android Wi-Fi otherwise
				// filters out the multicast packets that mDNS relies on.
				WifiManager.MulticastLock lock = wifi
						.createMulticastLock("mylockthereturn");
				lock.setReferenceCounted(true);
				lock.acquire();

				try {
					jmdns = JmDNS.create();
					String g_name = "WLT3000";
					ServiceInfo[] si;
					int time = 0;
					// Makes at most two queries: after an empty first answer time goes from 0 to
					// 1, and the loop stops once ++time reaches 2.
					do {
						si = jmdns.list(type);
					} while (si.length <= 0 && ++time < 2);
					if (si.length > 0) {
						for (int i = 0; i < si.length; i++) {

							if (si[i].getInetAddresses() != null
									&& si[i].getInetAddresses().length > 0) {

								// Each qualified name must be at least 25 characters long:
								// characters 0 to 6 must equal WLT3000, and characters 8 to 24 are
								// kept as the MAC. A shorter name throws
								// StringIndexOutOfBoundsException.
								String wlt_name = si[i].getQualifiedName()
										.substring(0, 7);
								String wlt_mac = si[i].getQualifiedName()
										.substring(8, 25);
								// Only the first address of each service is kept.
								String wlt_ip = si[i].getInetAddresses()[0]
										.getHostAddress();
								if (wlt_name.equals(g_name)) {

									m_name.add(wlt_name);
									m_mac.add(wlt_mac);
									m_ip.add(wlt_ip);
									list.add(wlt_mac);
									list.add(wlt_ip);

								}
							}
						}
					}
					if (jmdns != null) {
						try {
							jmdns.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						jmdns = null;

					}
					if (lock != null) {
						lock.release();
					}
					Thread.currentThread().interrupt();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns the connected socket, or null when the host is unknown or the connection fails. The
	 * caller spins on ret until the worker writes 1, 2 or 3; ret being volatile is what makes that
	 * write visible to the spin loop.
	 */
	public Socket Start(final String ip) {
		Thread t = new Thread() {
			public void run() {
				clientSocket = null;
				try {
					InetAddress serverAddr = InetAddress.getByName(ip);
					// Any exception here leaves clientSocket null, which leads to ret 3.
					clientSocket = new Socket(serverAddr, 30001);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (clientSocket != null) {
					if (clientSocket.isConnected()) {
						ret = 1;
						Thread.currentThread().interrupt();
					} else {
						clientSocket = null;
						ret = 2;
						Thread.currentThread().interrupt();
					}
				} else {
					clientSocket = null;
					ret = 3;
					Thread.currentThread().interrupt();
				}
			}
		};
		t.start();
		while (ret == 0) {

		}
		// ret is cleared so the next Start call waits again instead of returning at once.
		ret = 0;
		return clientSocket;
	}

	/**
	 * Sends baud rate, address mode, access point credentials and network mode, in that order,
	 * each only after the previous reply was +OK\r\n. Returns 1 when all four are acknowledged.
	 * Returns -1 on a write error, an unknown option, or a wrong or late reply, and -2 for a null
	 * socket.
	 */
	public int sendPackage(Socket socket,String brate, String dhcp, String ip,
			String mask, String gateway, String dns, String ap,
			String cmd_ssid, String cmd_passwd, String pattern,
			String w_port, String m_ip, String m_port) {
		byte[] msgBuffer = null;
		send_ret = 1;
		if (socket == null) {
			return -2;
		}
		// The given socket is stored in clientSocket because ThreadRecv reads from that field.
		clientSocket = socket;
		ThreadRecv recv_thread = new ThreadRecv();
		recv_thread.start();
		// The caller thread spins here: send_ret 0 matches no case, so the loop only waits until
		// ThreadRecv moves it to the next step, 6 or 9.
		do {
			switch (send_ret) {
			case 1:
				String cmd_text = "RT+BRATE=" + brate + "\r\n";
				msgBuffer = cmd_text.getBytes();
				try {
					outStream = socket.getOutputStream();
					outStream.write(msgBuffer);
					// recv_ret is set after the write so that ThreadRecv starts waiting for this
					// step's reply; on +OK it sets send_ret to 2.
					recv_ret = 1;
					send_ret = 0;
				} catch (IOException e) {
					e.printStackTrace();
					send_ret = 9;

				}
				break;
			case 2:
				byte[] msgBuffer_dhcp = null;
				// Only the two Chinese labels are accepted. The first sends mode 1 with fixed
				// addresses; the second sends mode 0 with the caller's ip, mask, gateway and dns.
				// Any other value leaves msgBuffer_dhcp null and fails below.
				if (dhcp.equals("动态")) {
					String cmd_dhcp = "RT+NDAUTO=1,203.0.113.107,192.168.0.101,192.168.0.102,192.168.0.103\r\n";
					msgBuffer_dhcp = cmd_dhcp.getBytes();
					try {
						outStream = clientSocket.getOutputStream();
						outStream.write(msgBuffer_dhcp);
						recv_ret = 2;
						send_ret = 0;
					} catch (IOException e) {
						e.printStackTrace();
						send_ret = 9;
					}
				}
				if (dhcp.equals("静态")) {
					String cmd_dhcp = "RT+NDAUTO=0" + "," + ip + "," + mask
							+ "," + gateway + "," + dns + "\r\n";
					msgBuffer_dhcp = cmd_dhcp.getBytes();

					try {
						outStream = clientSocket.getOutputStream();
						outStream.write(msgBuffer_dhcp);
						recv_ret = 2;
						send_ret = 0;
					} catch (IOException e) {
						e.printStackTrace();
						send_ret = 9;
					}
				}
				if (msgBuffer_dhcp == null) {
					send_ret = 9;
				}

				break;
			case 3:
				String ap_pattern = null;
				byte[] msgBuffer_ap = null;
				// Maps the security names produced by Config.initData to codes 0 to 3; for
				// example, ap WPA2, ssid Home and password abc give RT+WAUTO=Home,3,abc\r\n.
				if (ap.equals("OPEN")) {
					ap_pattern = "0";
				}
				if (ap.equals("WEP")) {
					ap_pattern = "1";
				}
				if (ap.equals("WPA")) {
					ap_pattern = "2";
				}
				if (ap.equals("WPA2")) {
					ap_pattern = "3";
				}
				String cmd_ap = "RT+WAUTO=" + cmd_ssid + "," + ap_pattern + ","
						+ cmd_passwd + "\r\n";
				msgBuffer_ap = cmd_ap.getBytes();
				try {
					outStream = clientSocket.getOutputStream();
					outStream.write(msgBuffer_ap);
					recv_ret = 3;
					send_ret = 0;
				} catch (IOException e) {
					e.printStackTrace();
					send_ret = 9;
				}

				break;
			case 4:
				String cmd_auto = null;
				byte[] msgBuffer_auto = null;
				// The first two fields encode protocol (0 TCP, 1 UDP) and role (1 server, 0
				// client). Servers send a fixed address with w_port and clients send m_ip and
				// m_port, so UDP Client gives RT+NAUTO=1,0,<m_ip>,<m_port>\r\n.
				if (pattern.equals("TCP Server")) {
					String pattern_cmd = "0,1,";
					cmd_auto = "RT+NAUTO=" + pattern_cmd + "203.0.113.104,"
							+ w_port + "\r\n";
				}
				if (pattern.equals("TCP Client")) {
					String pattern_cmd = "0,0,";
					cmd_auto = "RT+NAUTO=" + pattern_cmd + m_ip + ","
							+ m_port + "\r\n";

				}
				if (pattern.equals("UDP Server")) {
					String pattern_cmd = "1,1,";
					cmd_auto = "RT+NAUTO=" + pattern_cmd + "203.0.113.104,"
							+ w_port + "\r\n";

				}
				if (pattern.equals("UDP Client")) {
					String pattern_cmd = "1,0,";
					cmd_auto = "RT+NAUTO=" + pattern_cmd + m_ip + ","
							+ m_port + "\r\n";

				}
				// An unrecognised pattern fails without writing anything.
				if (cmd_auto == null) {
					send_ret = 9;
					break;
				}

				msgBuffer_auto = cmd_auto.getBytes();
				try {
					outStream = clientSocket.getOutputStream();
					outStream.write(msgBuffer_auto);
					recv_ret = 4;
					send_ret = 0;
				} catch (IOException e) {
					e.printStackTrace();
					send_ret = 9;

				}
				break;

			// Only ThreadRecv sets 6, after the fourth +OK, and by then that thread has already
			// stopped itself.
			case 6:
				recv_ret = 0;
				send_ret = 0;
				return 1;
			case 9:
				// On failure the reply thread is interrupted so it stops polling.
				recv_thread.interrupt();
				recv_ret = 0;
				send_ret = 0;
				return -1;
			}
		} while (true);

	}

	/**
	 * Reply reader for sendPackage. Each case handles one step and clears recv_ret first so that
	 * step runs once, then polls every 100 ms for exactly the five bytes +OK\r\n. Any other five
	 * bytes, an IOException, or 11 polls without five bytes available set send_ret to 9; time
	 * counts 0 to 10 before each sleep, which is about 1.1 s.
	 */
	class ThreadRecv extends Thread {
		@Override
		public void run() {
			int read_len = -1;
			do {
				switch (recv_ret) {
				case 1:

					byte[] recvBuffer = new byte[5];
					try {
						recv_ret = 0;
						inputStream = clientSocket.getInputStream();
						int time = 0;
						do {

							// read is called only once five bytes are available, so it does not
							// block on an empty stream.
							if (inputStream.available() >= recvBuffer.length
									&& (read_len = inputStream.read(recvBuffer)) != -1) {
								String recv_text = new String(recvBuffer);
								String ok_text = "+OK\r\n";
								if (recv_text.equals(ok_text)) {
									System.out.println("+okok");
									// On success the inner loop is left, and the outer loop idles
									// with recv_ret 0 until sendPackage writes the next command.
									send_ret = 2;
									break;
								} else {
									send_ret = 9;
									Thread.currentThread().interrupt();
									return;
								}
							}
							if (time > 10) {
								send_ret = 9;
								Thread.currentThread().interrupt();
								return;
							}
							Thread.sleep(100);
							time++;
						} while (true);
					} catch (IOException e) {
						e.printStackTrace();
						send_ret = 9;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					break;
				case 2:
					byte[] recvBuffer_dhcp = new byte[5];
					String recv_text_dhcp;
					recv_ret = 0;
					try {
						inputStream = clientSocket.getInputStream();

						int time = 0;
						do {

							if (inputStream.available() >= recvBuffer_dhcp.length
									&& (read_len = inputStream.read(recvBuffer_dhcp)) != -1) {
								recv_text_dhcp = new String(recvBuffer_dhcp);
								String ok_text = "+OK\r\n";
								if (recv_text_dhcp.equals(ok_text)) {
									System.out.println("+okok");
									send_ret = 3;
									break;
								} else {

									send_ret = 9;
									Thread.currentThread().interrupt();
									return;

								}
							}
							if (time > 10) {
								send_ret = 9;
								Thread.currentThread().interrupt();
								return;
							}
							Thread.sleep(100);
							time++;

						} while (true);
					} catch (IOException e1) {
						e1.printStackTrace();
						send_ret = 9;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					byte[] recvBuffer_ap = new byte[5];
					String recv_text_ap;
					recv_ret = 0;
					try {
						inputStream = clientSocket.getInputStream();
						int time = 0;
						do {

							if (inputStream.available() >= recvBuffer_ap.length
									&& (read_len = inputStream.read(recvBuffer_ap)) != -1) {
								recv_text_ap = new String(recvBuffer_ap);
								String ok_text = "+OK\r\n";
								if (recv_text_ap.equals(ok_text)) {
									System.out.println("+okok");
									send_ret = 4;
									break;
								} else {

									send_ret = 9;
									Thread.currentThread().interrupt();
									return;

								}
							}
							if (time > 10) {
								send_ret = 9;
								Thread.currentThread().interrupt();
								return;
							}
							Thread.sleep(100);
							time++;

						} while (true);
					} catch (IOException e1) {
						e1.printStackTrace();
						send_ret = 9;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					byte[] recvBuffer_auto = new byte[5];
					String recv_text_auto;
					recv_ret = 0;
					try {
						inputStream = clientSocket.getInputStream();
						int time = 0;
						do {

							if (inputStream.available() >= recvBuffer_auto.length
									&& (read_len = inputStream.read(recvBuffer_auto)) != -1) {
								recv_text_auto = new String(recvBuffer_auto);
								String ok_text = "+OK\r\n";
								if (recv_text_auto.equals(ok_text)) {
									System.out.println("+okok");
									// The last acknowledgement ends this thread and lets
									// sendPackage return 1.
									send_ret = 6;
									Thread.currentThread().interrupt();
									return;
								} else {

									send_ret = 9;
									Thread.currentThread().interrupt();
									return;

								}

							}
							if (time > 10) {
								send_ret = 9;
								Thread.currentThread().interrupt();
								return;
							}
							Thread.sleep(100);
							time++;
						} while (true);
					} catch (IOException e1) {
						e1.printStackTrace();
						send_ret = 9;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}

			} while (!isInterrupted());
		}
	}

	/**
	 * Writes RT+RDFILE and returns up to 1024 bytes of the reply as text, or null after a timeout
	 * or read error. A failed write is only printed, and the wait still happens.
	 */
	public String getMeg(Socket socket) {
		String cmd_rdfile = "RT+RDFILE\r\n";
		System.out.println(cmd_rdfile);
		byte[] msgBuffer_rdfile = cmd_rdfile.getBytes();
		try {
			outStream = socket.getOutputStream();
			outStream.write(msgBuffer_rdfile);
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		Thread th = new Thread() {
			public void run() {
				int read_len = -1;
				int time = 0;
				byte[] recvBuffer_rdfile = new byte[1024];
				for (int a = 0; a < 1024; a++) {
					recvBuffer_rdfile[a] = 0;
				}
				try {
					inputStream = socket.getInputStream();
					do {
						// Each poll sleeps 2 s first; the text is decoded only up to read_len, so
						// the zero-filled tail is left out.
						Thread.sleep(2000);
						if (inputStream.available() > 0
								&& (read_len = inputStream.read(recvBuffer_rdfile)) != -1) {
							recv_text_rdfile = new String(recvBuffer_rdfile, 0,
									read_len);
							getmeg_ret = 1;
							Thread.currentThread().interrupt();
							return;
						}
						// After time passes 5 (the seventh poll, about 14 s) it reports -1 and
						// interrupts itself. The next sleep then throws InterruptedException,
						// which ends the thread.
						if (time > 5) {
							recv_text_rdfile = null;
							getmeg_ret = -1;
							Thread.currentThread().interrupt();
						}
						time++;

					} while (true);
				} catch (IOException e) {
					e.printStackTrace();
					recv_text_rdfile = null;
					getmeg_ret = -1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		th.start();
		// Busy-waits on the volatile flag, then clears it for the next call.
		while (getmeg_ret == 0) {

		}
		getmeg_ret = 0;
		return recv_text_rdfile;
	}

	/**
	 * Returns 1 as soon as the command is written, without reading any reply, and -1 if the write
	 * fails.
	 */
	public int reset(Socket socket) {

		String cmd_reset = "RT+RESET\r\n";
		byte[] s_Buffer = cmd_reset.getBytes();
		try {
			outStream = socket.getOutputStream();
			outStream.write(s_Buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 1;
	}

	/**
	 * Returns -1 only for a null socket; a close that throws is printed and still returns 1.
	 */
	public int Close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return 1;
		}
		return -1;

	}

}
