package ipworks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.StandardSocketOptions;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the commercial IPWorks multicast component, written for this project over
 * java.net.MulticastSocket with only the members that MulticastIpworks calls. It is not the
 * vendor's jar: the runtime licence is only kept, nothing is checked or unlocked.
 * Settings made before setActive(true) take effect when the socket is opened.
 */
public class Mcast {
	private final List<McastEventListener> listeners = new CopyOnWriteArrayList<McastEventListener>();
	private String runtimeLicense;
	private boolean loopback = false;
	private int timeToLive = 1;
	private boolean shareLocalPort = false;
	private int localPort = 0;
	private String remoteHost = "";
	private int remotePort = 0;
	private MulticastSocket socket;

	public void setRuntimeLicense(String license) {
		this.runtimeLicense = license;
	}

	public void setLoopback(boolean loopback) {
		this.loopback = loopback;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void addMcastEventListener(McastEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Takes "name=value". Only ShareLocalPort is known: it lets other sockets bind the same port.
	 */
	public void config(String setting) {
		String[] pair = setting.split("=", 2);
		if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("ShareLocalPort")) {
			shareLocalPort = Boolean.parseBoolean(pair[1].trim());
		}
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/**
	 * True opens the socket and starts a reader thread that fires dataIn; false closes the socket,
	 * which ends the reader.
	 */
	public synchronized void setActive(boolean active) throws IOException {
		if (active && socket == null) {
			MulticastSocket s = new MulticastSocket(null);
			s.setReuseAddress(shareLocalPort);
			s.bind(new InetSocketAddress(localPort));
			s.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, loopback);
			s.setTimeToLive(timeToLive);
			socket = s;
			Thread reader = new Thread(() -> read(s), "Mcast-" + localPort);
			reader.setDaemon(true);
			reader.start();
		} else if (!active && socket != null) {
			socket.close();
			socket = null;
		}
	}

	private void read(MulticastSocket s) {
		byte[] buf = new byte[65536];
		while (!s.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				s.receive(packet);
			} catch (IOException e) {
				continue;
			}
			McastDataInEvent event = new McastDataInEvent(Arrays.copyOf(packet.getData(), packet.getLength())
					, packet.getAddress().getHostAddress(), packet.getPort());
			for (McastEventListener listener : listeners) {
				listener.dataIn(event);
			}
		}
	}

	/**
	 * "+group" joins the group and "-group" leaves it. Does nothing while not active.
	 */
	public synchronized void setMulticastGroup(String group) throws IOException {
		if (socket == null || group.length() < 2) {
			return;
		}
		InetAddress address = InetAddress.getByName(group.substring(1));
		if (group.charAt(0) == '+') {
			socket.joinGroup(address);
		} else if (group.charAt(0) == '-') {
			socket.leaveGroup(address);
		}
	}

	/**
	 * Sends to the remote host and port.
	 */
	public void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
	}
}
