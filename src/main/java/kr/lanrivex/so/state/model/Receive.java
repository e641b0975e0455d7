package kr.lanrivex.so.state.model;

/**
 * One received datagram: the sender's address, port and host name, and the decoded text.
 */
public class Receive {
	private String IP;
	private int Port;
	private String HostName;
	private String Data;

	public Receive(String iP, int port, String hostName, String data) {
		IP = iP;
		Port = port;
		HostName = hostName;
		Data = data;
	}

	public String getIP() {
		return IP;
	}

	public int getPort() {
		return Port;
	}

	public String getHostName() {
		return HostName;
	}

	public String getData() {
		return Data;
	}
}
